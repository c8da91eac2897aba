// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.server.level;

/** A finished chunk request. */
public record ChunkResult<T>(T value) {
    public static <T> ChunkResult<T> of(T value) { return new ChunkResult<>(value); }
}
