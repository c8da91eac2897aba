// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A growable byte buffer with the game's encodings: var-ints and length-prefixed UTF-8 strings. */
public class FriendlyByteBuf {
    private byte[] data;
    private int writeIndex, readIndex;

    public FriendlyByteBuf() { data = new byte[64]; }
    /**
     * The game's buffer wraps a Netty ByteBuf handed to its constructor, whereas this stub copies
     * the given bytes, so later changes to the array are not seen.
     */
    public FriendlyByteBuf(byte[] bytes) { data = bytes.clone(); writeIndex = bytes.length; }

    public byte[] toByteArray() { return Arrays.copyOf(data, writeIndex); }
    public int readableBytes() { return writeIndex - readIndex; }

    public FriendlyByteBuf writeByte(int b) {
        if (writeIndex == data.length) data = Arrays.copyOf(data, data.length * 2);
        data[writeIndex++] = (byte) b;
        return this;
    }
    public byte readByte() {
        if (readIndex >= writeIndex) throw new IndexOutOfBoundsException("Read past the end of the buffer");
        return data[readIndex++];
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) { writeByte(value & 0x7F | 0x80); value >>>= 7; }
        return writeByte(value);
    }
    public int readVarInt() {
        int value = 0, shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new DecoderException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }
    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) { writeByte((int) (value & 0x7F) | 0x80); value >>>= 7; }
        return writeByte((int) value);
    }
    public long readVarLong() {
        long value = 0;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
            if (shift > 70) throw new DecoderException("VarLong too big");
        } while ((b & 0x80) != 0);
        return value;
    }
    public FriendlyByteBuf writeBoolean(boolean value) { return writeByte(value ? 1 : 0); }
    public boolean readBoolean() { return readByte() != 0; }
    public FriendlyByteBuf writeInt(int value) { for (int i = 3; i >= 0; i--) writeByte(value >>> (i * 8)); return this; }
    public int readInt() { int v = 0; for (int i = 0; i < 4; i++) v = v << 8 | (readByte() & 0xFF); return v; }
    public FriendlyByteBuf writeFloat(float value) { return writeInt(Float.floatToIntBits(value)); }
    public float readFloat() { return Float.intBitsToFloat(readInt()); }

    /** A string of at most maxLength characters; a longer one fails to encode. */
    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) throw new EncoderException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        for (byte b : bytes) writeByte(b);
        return this;
    }
    public FriendlyByteBuf writeUtf(String value) { return writeUtf(value, 32767); }
    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length > maxLength * 3 || length < 0 || length > readableBytes()) throw new DecoderException("The received encoded string buffer length is invalid: " + length);
        String value = new String(data, readIndex, length, StandardCharsets.UTF_8);
        readIndex += length;
        if (value.length() > maxLength) throw new DecoderException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        return value;
    }
    public String readUtf() { return readUtf(32767); }

    /**
     * The game throws Netty's EncoderException and DecoderException from io.netty.handler.codec;
     * these nested classes only imitate them, so code catching Netty's types will not catch these.
     */
    public static class EncoderException extends RuntimeException { public EncoderException(String m) { super(m); } }
    public static class DecoderException extends RuntimeException { public DecoderException(String m) { super(m); } }
}
