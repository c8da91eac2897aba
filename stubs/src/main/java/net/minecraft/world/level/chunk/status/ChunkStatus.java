// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.chunk.status;

/** Chunks here are generated whole at once, so FULL is the only status. */
public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus();
    private ChunkStatus() {}
}
