// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.levelgen.feature;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A small reef under water: a mound of one coral block with corals and sea pickles on it. */
public class CoralFeature extends Feature<Void> {
    private static final List<Block> BLOCKS = List.of(Blocks.TUBE_CORAL_BLOCK, Blocks.BRAIN_CORAL_BLOCK, Blocks.BUBBLE_CORAL_BLOCK, Blocks.FIRE_CORAL_BLOCK, Blocks.HORN_CORAL_BLOCK);
    private static final List<Block> CORALS = List.of(Blocks.TUBE_CORAL, Blocks.BRAIN_CORAL, Blocks.BUBBLE_CORAL, Blocks.FIRE_CORAL, Blocks.HORN_CORAL);

    /**
     * Builds one flat diamond of a single coral block kind, unlike Minecraft, where CoralFeature
     * is abstract, its tree, claw and mushroom subclasses build the shapes, and wall fans grow on
     * the sides.
     */
    @Override public boolean place(ServerLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        if (!level.getBlockState(origin).is(Blocks.WATER) || !level.getBlockState(origin.below()).isSolid()) return false;
        int kind = random.nextInt(BLOCKS.size());
        int size = 1 + random.nextInt(2);
        boolean placed = false;
        for (int dx = -size; dx <= size; dx++) for (int dz = -size; dz <= size; dz++) {
            if (Math.abs(dx) + Math.abs(dz) > size) continue;
            BlockPos pos = origin.offset(dx, 0, dz);
            if (!level.getBlockState(pos).is(Blocks.WATER) || !level.getBlockState(pos.below()).isSolid()) continue;
            level.setBlock(pos, BLOCKS.get(kind).defaultBlockState(), 2);
            placed = true;
            BlockPos above = pos.above();
            if (level.getBlockState(above).is(Blocks.WATER) && random.nextInt(3) == 0)
                level.setBlock(above, random.nextInt(4) == 0 ? Blocks.SEA_PICKLE.defaultBlockState() : CORALS.get(random.nextInt(CORALS.size())).defaultBlockState(), 2);
        }
        return placed;
    }
}
