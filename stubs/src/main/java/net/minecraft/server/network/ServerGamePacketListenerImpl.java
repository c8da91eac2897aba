// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** A connected player's side of the connection; the launcher supplies what lies at the other end. */
public class ServerGamePacketListenerImpl {
    /** The client end: which payloads it listens on, and delivery of payload bytes and chat. */
    public interface ClientLink {
        boolean accepts(CustomPacketPayload.Type<?> type);
        void deliver(CustomPacketPayload.Type<?> type, byte[] bytes);
        void chat(Component message);
    }

    public final ServerPlayer player;
    private final ClientLink link;

    public ServerGamePacketListenerImpl(ServerPlayer player, ClientLink link) { this.player = player; this.link = link; }
    public ClientLink link() { return link; }
}
