// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.world.level.chunk.ChunkAccess;

/** Sends chunk data to players; clients here read the server's own chunks, so a resend has nothing to do. */
public final class ChunkMap {
    public void resendBiomesForChunks(List<ChunkAccess> chunks) {}
}
