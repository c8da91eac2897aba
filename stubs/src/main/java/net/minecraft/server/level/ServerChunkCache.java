// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** The server level's chunks. Chunks generate at once, so futures are complete when returned. */
public final class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    public final ChunkMap chunkMap = new ChunkMap();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) { this.level = level; this.generator = generator; }

    public ChunkGenerator getGenerator() { return generator; }
    public ChunkAccess getChunkNow(int x, int z) { return level.getChunkIfLoaded(x, z); }
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) { return load ? level.getChunk(x, z) : level.getChunkIfLoaded(x, z); }
    public CompletableFuture<ChunkResult<ChunkAccess>> getChunkFuture(int x, int z, ChunkStatus status, boolean load) {
        return CompletableFuture.completedFuture(ChunkResult.of(getChunk(x, z, status, load)));
    }
}
