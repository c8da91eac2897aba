// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.world.level.chunk.ChunkAccess;

/** Sends chunk data to players; biome resends are counted, since clients read the same chunks. */
public final class ChunkMap {
    private int biomeResends;
    public void resendBiomesForChunks(List<ChunkAccess> chunks) { biomeResends += chunks.size(); }
    public int biomeResends() { return biomeResends; }
}
