// Stand-in of Fabric API for the launcher: plain code written from the mod's calls.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayConnectionEvents {
    private ServerPlayConnectionEvents() {}
    @FunctionalInterface public interface Join { void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server); }

    public static final Event<Join> JOIN = Event.create(list -> (handler, sender, server) -> list.forEach(l -> l.onPlayReady(handler, sender, server)));
}
