// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.network.codec;

/** Writes a value to a buffer and reads it back. */
public interface StreamCodec<B, V> {
    @FunctionalInterface interface Encoder<B, V> { void encode(B buf, V value); }
    @FunctionalInterface interface Decoder<B, V> { V decode(B buf); }

    void encode(B buf, V value);
    V decode(B buf);

    static <B, V> StreamCodec<B, V> of(Encoder<B, V> encoder, Decoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override public void encode(B buf, V value) { encoder.encode(buf, value); }
            @Override public V decode(B buf) { return decoder.decode(buf); }
        };
    }
}
