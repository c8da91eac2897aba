// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** Runs a placed feature's placement in the chunk whose corner is the origin. */
public final class FeaturePlacer {
    private final ServerLevel level;
    private final ChunkGenerator generator;

    public FeaturePlacer(ServerLevel level, ChunkGenerator generator) { this.level = level; this.generator = generator; }

    /**
     * Placement here is fixed to count, rarity, a random column and a heightmap, where Minecraft's
     * PlacedFeature runs its list of placement modifiers.
     */
    public boolean placeWithBiomeCheck(PlacedFeature feature, RandomSource random, BlockPos origin) {
        boolean placed = false;
        for (int i = 0; i < feature.count(); i++) {
            if (feature.rarity() > 1 && random.nextInt(feature.rarity()) != 0) continue;
            int x = origin.getX() + random.nextInt(16), z = origin.getZ() + random.nextInt(16);
            BlockPos pos = new BlockPos(x, level.getHeight(feature.heightmap(), x, z), z);
            if (!listedAt(feature, pos)) continue;
            placed |= feature.feature().value().place(level, generator, random, pos);
        }
        return placed;
    }

    private boolean listedAt(PlacedFeature feature, BlockPos pos) {
        for (HolderSet<PlacedFeature> step : level.getBiome(pos).value().getGenerationSettings().features())
            for (var holder : step) if (holder.value() == feature) return true;
        return false;
    }
}
