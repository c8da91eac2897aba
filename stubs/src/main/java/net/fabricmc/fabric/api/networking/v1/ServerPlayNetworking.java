// Stand-in of Fabric API for the launcher: plain code written from the mod's calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Payloads between the server and each player's client, encoded by their own codecs. */
public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    @FunctionalInterface public interface PlayPayloadHandler<T extends CustomPacketPayload> { void receive(T payload, Context context); }
    public interface Context { ServerPlayer player(); default MinecraftServer server() { return player().level().getServer(); } }

    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** True when the player's client listens on this payload type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection != null && PayloadTypeRegistry.clientboundPlay().has(type) && player.connection.link().accepts(type);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.link().deliver(payload.type(), PayloadTypeRegistry.clientboundPlay().encode(payload));
    }

    /** Bytes that arrived from a player's client: decoded and handed to the receiver of their type. */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, CustomPacketPayload.Type<?> type, byte[] bytes) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(type);
        if (handler == null) return;
        handler.receive(PayloadTypeRegistry.serverboundPlay().decode(type, bytes), () -> player);
    }
}
