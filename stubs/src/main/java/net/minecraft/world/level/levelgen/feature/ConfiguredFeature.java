// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A feature with its settings, as the configured-feature registry holds it (here the stand-in's features carry their own settings). */
public record ConfiguredFeature<FC, F extends Feature<FC>>(F feature, FC config) {
    public boolean place(ServerLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) { return feature.place(level, generator, random, origin); }
}
