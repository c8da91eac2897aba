// Stand-in of the host (Fabric API) for the launcher: plain code written from the mod's calls.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Payloads between the client and its server, encoded by their own codecs; the launcher joins the connection. */
public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    @FunctionalInterface public interface PlayPayloadHandler<T extends CustomPacketPayload> { void receive(T payload, Context context); }
    public interface Context { Minecraft client(); default LocalPlayer player() { return client().player; } }

    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
    /** Where the bytes of sent payloads go: the launcher hands them to the server. */
    public static BiConsumer<CustomPacketPayload.Type<?>, byte[]> connection = (type, bytes) -> {};

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static boolean accepts(CustomPacketPayload.Type<?> type) { return RECEIVERS.containsKey(type); }

    public static void send(CustomPacketPayload payload) { connection.accept(payload.type(), PayloadTypeRegistry.serverboundPlay().encode(payload)); }

    /** Bytes that arrived from the server: decoded and handed to the receiver of their type. */
    @SuppressWarnings("unchecked")
    public static void receive(CustomPacketPayload.Type<?> type, byte[] bytes) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(type);
        if (handler != null) handler.receive(PayloadTypeRegistry.clientboundPlay().decode(type, bytes), Minecraft::getInstance);
    }
}
