// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;

public final class EntityDataSerializers {
    private EntityDataSerializers() {}
    /**
     * The game's class also defines serializers for bytes, strings, components, items and more;
     * only these four are here.
     */
    public static final EntityDataSerializer<Long> LONG = of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);
    public static final EntityDataSerializer<Boolean> BOOLEAN = of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
    public static final EntityDataSerializer<Float> FLOAT = of(FriendlyByteBuf::writeFloat, FriendlyByteBuf::readFloat);
    public static final EntityDataSerializer<Integer> INT = of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);

    private static <T> EntityDataSerializer<T> of(java.util.function.BiConsumer<FriendlyByteBuf, T> writer, java.util.function.Function<FriendlyByteBuf, T> reader) {
        return new EntityDataSerializer<>() {
            @Override public void write(FriendlyByteBuf buf, T value) { writer.accept(buf, value); }
            @Override public T read(FriendlyByteBuf buf) { return reader.apply(buf); }
        };
    }
}
