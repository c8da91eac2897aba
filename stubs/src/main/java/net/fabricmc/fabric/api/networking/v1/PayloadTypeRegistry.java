// Stand-in of Fabric API for the launcher: plain code written from the mod's calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The codec of each payload type, one registry per direction. */
public final class PayloadTypeRegistry {
    /**
     * One codec map per direction; senders encode and receivers decode through it.
     */
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry(), CLIENTBOUND = new PayloadTypeRegistry();
    private final Map<CustomPacketPayload.Type<?>, StreamCodec<RegistryFriendlyByteBuf, ?>> codecs = new HashMap<>();

    public static PayloadTypeRegistry serverboundPlay() { return SERVERBOUND; }
    public static PayloadTypeRegistry clientboundPlay() { return CLIENTBOUND; }

    /**
     * Returns nothing in this stub, unlike Fabric API, which returns the type paired with its
     * codec.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        if (codecs.containsKey(type)) throw new IllegalArgumentException("Packet type " + type.id() + " is already registered");
        @SuppressWarnings("unchecked") StreamCodec<RegistryFriendlyByteBuf, T> cast = (StreamCodec<RegistryFriendlyByteBuf, T>) codec;
        codecs.put(type, cast);
    }

    public boolean has(CustomPacketPayload.Type<?> type) { return codecs.containsKey(type); }

    /** Encodes the payload with its type's codec. */
    @SuppressWarnings("unchecked")
    public byte[] encode(CustomPacketPayload payload) {
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) codecs.get(payload.type());
        if (codec == null) throw new IllegalArgumentException("Unregistered payload type " + payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        return buf.toByteArray();
    }

    public CustomPacketPayload decode(CustomPacketPayload.Type<?> type, byte[] bytes) {
        return (CustomPacketPayload) codecs.get(type).decode(new RegistryFriendlyByteBuf(bytes));
    }
}
