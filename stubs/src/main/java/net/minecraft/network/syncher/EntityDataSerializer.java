// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;

/** Writes and reads one kind of synched value. */
public interface EntityDataSerializer<T> {
    void write(FriendlyByteBuf buf, T value);
    T read(FriendlyByteBuf buf);
}
