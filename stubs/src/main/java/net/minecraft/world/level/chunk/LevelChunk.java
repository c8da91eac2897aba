// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk extends ChunkAccess {
    private final ChunkPos pos;
    private final int minY, height;
    /** State numbers per 16x16x16 section; null sections are all air. */
    private final short[][] sections;
    @SuppressWarnings("unchecked")
    private final Holder<Biome>[] biomes;
    private final int[][] heights = new int[Heightmap.Types.values().length][256];

    @SuppressWarnings("unchecked")
    public LevelChunk(Level level, ChunkPos pos) {
        this.pos = pos;
        this.minY = level.getMinY();
        this.height = level.getHeight();
        this.sections = new short[height / 16][];
        this.biomes = new Holder[16 * (height / 4)];
        for (int[] h : heights) java.util.Arrays.fill(h, minY);
    }

    @Override public ChunkPos getPos() { return pos; }

    @Override public BlockState getBlockState(BlockPos pos) { return getBlockState(pos.getX(), pos.getY(), pos.getZ()); }
    public BlockState getBlockState(int x, int y, int z) {
        if (y < minY || y >= minY + height) return Blocks.AIR.defaultBlockState();
        short[] section = sections[(y - minY) >> 4];
        return section == null ? Blocks.AIR.defaultBlockState() : BlockState.BY_ID.get(section[index(x, y, z)]);
    }

    private int index(int x, int y, int z) { return ((y - minY) & 15) << 8 | (z & 15) << 4 | (x & 15); }

    /**
     * Only the section and heightmaps change here; Minecraft's LevelChunk also calls onPlace and
     * creates or removes block entities when the level is not client-side.
     */
    @Override public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        if (y < minY || y >= minY + height) return null;
        BlockState old = getBlockState(x, y, z);
        if (old == state) return null;
        int s = (y - minY) >> 4;
        if (sections[s] == null) sections[s] = new short[4096];
        sections[s][index(x, y, z)] = (short) state.id();
        for (Heightmap.Types type : Heightmap.Types.values()) {
            int[] h = heights[type.ordinal()];
            int column = (z & 15) << 4 | (x & 15);
            if (type.counts(state)) { if (y + 1 > h[column]) h[column] = y + 1; }
            else if (y + 1 == h[column]) {
                int top = y - 1;
                while (top >= minY && !type.counts(getBlockState(x, top, z))) top--;
                h[column] = top + 1;
            }
        }
        return old;
    }

    /** One above the highest block of the type in the column, or the bottom of the world. */
    public int getHeight(Heightmap.Types type, int x, int z) { return heights[type.ordinal()][(z & 15) << 4 | (x & 15)]; }

    private int biomeIndex(int qx, int qy, int qz) {
        int y = Math.clamp(qy - (minY >> 2), 0, height / 4 - 1);
        return (y << 4) | (qz & 3) << 2 | (qx & 3);
    }
    @Override public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) { return biomes[biomeIndex(qx, qy, qz)]; }
    /**
     * Takes only a resolver here; Minecraft's version also takes a climate sampler and hands it to
     * the resolver.
     */
    @Override public void fillBiomesFromNoise(BiomeResolver resolver) {
        int baseX = pos.x() << 2, baseZ = pos.z() << 2, baseY = minY >> 2;
        for (int qy = 0; qy < height / 4; qy++) for (int qz = 0; qz < 4; qz++) for (int qx = 0; qx < 4; qx++)
            biomes[qy << 4 | qz << 2 | qx] = resolver.getNoiseBiome(baseX + qx, baseY + qy, baseZ + qz);
    }
    /** Chunks are made anew from flat ground on each start, so nothing is saved. */
    @Override public void markUnsaved() {}
}
