// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.levelgen.feature;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.material.FluidState;

/**
 * A scatter of plants around the origin: each try picks a nearby spot and one of the blocks, which
 * goes there when the spot is free (air, or water for water plants) and the plant can stand.
 * Stacking plants (kelp, bamboo, cane, cactus) grow up to maxHeight.
 */
public class PatchFeature extends Feature<Void> {
    private final List<Block> blocks;
    private final int tries, spread, maxHeight;

    public PatchFeature(List<Block> blocks, int tries, int spread, int maxHeight) { this.blocks = blocks; this.tries = tries; this.spread = spread; this.maxHeight = maxHeight; }

    @Override public boolean place(ServerLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        boolean placed = false;
        for (int i = 0; i < tries; i++) {
            BlockPos pos = origin.offset(random.nextInt(spread + 1) - random.nextInt(spread + 1), random.nextInt(3) - random.nextInt(3),
                    random.nextInt(spread + 1) - random.nextInt(spread + 1));
            Block block = blocks.get(random.nextInt(blocks.size()));
            BlockState state = block.defaultBlockState();
            BlockState there = level.getBlockState(pos);
            boolean watery = state.getFluidState() == FluidState.WATER;
            if (watery ? there.getBlock() != net.minecraft.world.level.block.Blocks.WATER : !there.isAir()) continue;
            if (!state.canSurvive(level, pos)) continue;
            if (block instanceof DoublePlantBlock) {
                if (!(watery ? level.getBlockState(pos.above()).is(net.minecraft.world.level.block.Blocks.WATER) : level.getBlockState(pos.above()).isAir())) continue;
                DoublePlantBlock.placeAt(level, state, pos, 2);
            } else {
                level.setBlock(pos, state, 2);
                int height = 1 + random.nextInt(maxHeight);
                for (int up = 1; up < height; up++) {
                    BlockPos above = pos.above(up);
                    BlockState next = (block == net.minecraft.world.level.block.Blocks.KELP ? net.minecraft.world.level.block.Blocks.KELP : block).defaultBlockState();
                    if (!(watery ? level.getBlockState(above).is(net.minecraft.world.level.block.Blocks.WATER) : level.getBlockState(above).isAir()) || !next.canSurvive(level, above)) break;
                    if (block == net.minecraft.world.level.block.Blocks.KELP) level.setBlock(above.below(), net.minecraft.world.level.block.Blocks.KELP_PLANT.defaultBlockState(), 2);
                    level.setBlock(above, next, 2);
                }
            }
            placed = true;
        }
        return placed;
    }
}
