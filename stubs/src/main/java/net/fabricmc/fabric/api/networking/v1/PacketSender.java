// Stand-in of Fabric API for the launcher: plain code written from the mod's calls.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sends payloads to the other side of one connection. */
public interface PacketSender { void sendPacket(CustomPacketPayload payload); }
