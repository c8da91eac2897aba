// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;

/**
 * A dimension: chunks of block states, block entities and a list of entities. Light is "sees the
 * sky" plus light-emitting blocks; fluids do not flow; plants break when their support goes.
 */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

    /** A sound played in the level, kept so tests and the launcher can see it. */
    public record PlayedSound(SoundEvent sound, SoundSource source, double x, double y, double z, float volume, float pitch) {}

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    private final WorldBorder worldBorder = new WorldBorder();
    private final RandomSource random = RandomSource.create();
    protected final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    public final List<PlayedSound> sounds = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, DimensionType type, RegistryAccess registryAccess) {
        this.dimension = dimension;
        this.dimensionType = type;
        this.registryAccess = registryAccess;
    }

    public abstract boolean isClientSide();
    public abstract LevelData getLevelData();
    /** Makes the chunk when it is not loaded yet. */
    protected abstract LevelChunk loadChunk(int x, int z);

    public ResourceKey<Level> dimension() { return dimension; }
    public DimensionType dimensionType() { return dimensionType; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public RandomSource getRandom() { return random; }
    public long getGameTime() { return getLevelData().getGameTime(); }
    public int getMinY() { return dimensionType.minY(); }
    public int getHeight() { return dimensionType.height(); }
    /** The highest Y a block may take. */
    public int getMaxY() { return getMinY() + getHeight() - 1; }
    public boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }
    public boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }

    public boolean hasChunk(int x, int z) { return chunks.containsKey(ChunkPos.pack(x, z)); }
    public boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public LevelChunk getChunkIfLoaded(int x, int z) { return chunks.get(ChunkPos.pack(x, z)); }
    public LevelChunk getChunk(int x, int z) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(x, z));
        if (chunk == null) { chunk = loadChunk(x, z); chunks.put(ChunkPos.pack(x, z), chunk); }
        return chunk;
    }
    public net.minecraft.world.level.chunk.ChunkAccess getChunk(int x, int z, net.minecraft.world.level.chunk.status.ChunkStatus status, boolean load) { return load ? getChunk(x, z) : getChunkIfLoaded(x, z); }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return getChunkAt(pos).getBlockState(pos);
    }
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /**
     * Sets the state; returns false when it is outside the world or already there. Flag 1 tells the
     * neighbours, and unless flag 16 is set, neighbours that can no longer stand break.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.setBlockState(pos, state, flags);
        if (old == null) return false;
        BlockPos at = pos.immutable();
        if (!old.is(state.getBlock()) && old.hasBlockEntity()) removeBlockEntity(at);
        state.onPlace(this, at, old, false);
        sendBlockUpdated(at, old, state, flags);
        if ((flags & 16) == 0) state.updateNeighbourShapes(this, at, flags & ~1, 512);
        return true;
    }

    /** A neighbour changed: the block at pos breaks if it can no longer stand. */
    public void updateShape(BlockPos pos, int flags, int limit) {
        if (isOutsideBuildHeight(pos) || !hasChunkAt(pos)) return;
        BlockState state = getBlockState(pos);
        BlockState updated = state.getBlock().updateShape(state, this, pos);
        if (updated != state) setBlock(pos, updated, 3);
    }

    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {}
    public void setBlocksDirty(BlockPos pos, BlockState old, BlockState now) {}
    public void updateNeighborsAt(BlockPos pos, Block source) {}
    public void updateNeighbourForOutputSignal(BlockPos pos, Block source) {}

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos.immutable()); }
    public void setBlockEntity(BlockEntity entity) { entity.setLevel(this); blockEntities.put(entity.getBlockPos(), entity); }
    public void removeBlockEntity(BlockPos pos) { blockEntities.remove(pos.immutable()); }

    public int getHeight(Heightmap.Types type, int x, int z) { return getChunk(x >> 4, z >> 4).getHeight(type, x, z); }

    public Holder<Biome> getBiome(BlockPos pos) { return getChunkAt(pos).getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2); }

    /** True when no block that stops motion or holds fluid stands above pos. */
    public boolean canSeeSky(BlockPos pos) { return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()); }

    /** Sky light (15 under open sky in skylit dimensions) or block light falling off by one per block. */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        int light = dimensionType.hasSkyLight() && canSeeSky(pos) ? 15 : 0;
        for (int dx = -14; dx <= 14 && light < 15; dx++) for (int dy = -14; dy <= 14; dy++) for (int dz = -14; dz <= 14; dz++) {
            int distance = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
            if (distance > 14) continue;
            BlockPos at = pos.offset(dx, dy, dz);
            if (!hasChunkAt(at) || isOutsideBuildHeight(at)) continue;
            light = Math.max(light, getBlockState(at).getLightEmission() - distance);
        }
        return Math.max(0, light);
    }

    public boolean addFreshEntity(Entity entity) {
        if (!hasChunkAt(entity.blockPosition())) return false;
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }
    public List<Entity> getAllEntities() { return entities.stream().filter(e -> !e.isRemoved()).toList(); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity e : entities) if (!e.isRemoved() && type.isInstance(e) && box.intersects(e.getBoundingBox()) && filter.test(type.cast(e))) found.add(type.cast(e));
        return found;
    }
    /** Ticks every entity once and drops the removed ones. */
    public void tickEntities() {
        for (Entity e : List.copyOf(entities)) if (!e.isRemoved()) e.tick();
        entities.removeIf(Entity::isRemoved);
    }

    /** Particles show on clients only; the server's level ignores them. */
    public void addParticle(net.minecraft.core.particles.ParticleOptions type, double x, double y, double z, double dx, double dy, double dz) {}

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(new PlayedSound(sound, source, x, y, z, volume, pitch));
    }
}
