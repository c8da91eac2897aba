// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16 column of the world: blocks by section, biomes per 4x4x4 quart, heightmaps. */
public abstract class ChunkAccess {
    /** Answers the biome for one quart, in quart coordinates. */
    @FunctionalInterface
    public interface BiomeResolver { Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ); }

    public abstract ChunkPos getPos();
    public abstract BlockState getBlockState(BlockPos pos);
    /** Writes the state without any update; returns the old state, or null when nothing changed. */
    public abstract BlockState setBlockState(BlockPos pos, BlockState state, int flags);
    public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
    public abstract void fillBiomesFromNoise(BiomeResolver resolver);
    public abstract void markUnsaved();
}
