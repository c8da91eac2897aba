// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.ServerLevelData;

public class ServerLevel extends Level {
    /** Particles sent to one player (or to all when player is null), kept for the launcher and tests. */
    public record SentParticles(ServerPlayer player, ParticleOptions type, double x, double y, double z, int count) {}

    private final MinecraftServer server;
    private final ServerLevelData levelData;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final long seed;
    public final List<SentParticles> particles = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, ServerLevelData levelData, ChunkGenerator generator,
            DimensionDataStorage dataStorage, long seed) {
        super(dimension, type, server.registryAccess());
        this.server = server;
        this.levelData = levelData;
        this.chunkSource = new ServerChunkCache(this, generator);
        this.dataStorage = dataStorage;
        this.seed = seed;
    }

    @Override public boolean isClientSide() { return false; }
    @Override public ServerLevelData getLevelData() { return levelData; }
    @Override protected LevelChunk loadChunk(int x, int z) {
        LevelChunk chunk = new LevelChunk(this, new net.minecraft.world.level.ChunkPos(x, z));
        chunkSource.getGenerator().generate(chunk, getMinY());
        return chunk;
    }

    public MinecraftServer getServer() { return server; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public long getSeed() { return seed; }
    public List<ServerPlayer> players() { return server.getPlayerList().getPlayers().stream().filter(p -> p.level() == this).toList(); }

    /**
     * This stub only records the call and always returns true, ignoring the flags, spread and
     * speed, unlike Minecraft, which sends a packet and returns false when the player is in
     * another level or out of range.
     */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean overrideLimiter, boolean alwaysShow,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        particles.add(new SentParticles(player, type, x, y, z, count));
        return true;
    }

    /**
     * Returns the particle count, unlike Minecraft, which returns how many players the particles
     * were sent to.
     */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        particles.add(new SentParticles(null, type, x, y, z, count));
        return count;
    }

    /** One server tick of this level: the clock, then the entities. */
    public void tick() {
        // Only game time and entities advance here, unlike Minecraft, whose level tick also runs
        // weather, day time, chunks and scheduled block ticks.
        levelData.setGameTime(levelData.getGameTime() + 1);
        tickEntities();
    }
}
