// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Bamboo stands on ground or bamboo; bone meal adds one or two stalks on top, up to 16. */
public class BambooStalkBlock extends VegetationBlock implements BonemealableBlock {
    public BambooStalkBlock(Properties properties) {
        super(properties, (s, level, pos) -> {
            BlockState ground = level.getBlockState(pos.below());
            return ground.is(s.getBlock()) || onDirt(ground) || ground.is(BlockTags.SAND) || ground.is(Blocks.GRAVEL);
        });
    }

    private int height(Level level, BlockPos pos) {
        int up = 0, down = 0;
        while (up < 16 && level.getBlockState(pos.above(up + 1)).is(this)) up++;
        while (down < 16 && level.getBlockState(pos.below(down + 1)).is(this)) down++;
        return up + down + 1;
    }

    private BlockPos top(Level level, BlockPos pos) {
        BlockPos at = pos;
        while (level.getBlockState(at.above()).is(this)) at = at.above();
        return at;
    }

    @Override public boolean isValidBonemealTarget(Level level, BlockPos pos, BlockState state, BonemealSource source) {
        return height(level, pos) < 16 && level.getBlockState(top(level, pos).above()).isAir();
    }

    @Override public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        BlockPos at = top(level, pos);
        int grow = 1 + random.nextInt(2);
        for (int i = 0; i < grow && height(level, pos) < 16 && level.getBlockState(at.above()).isAir(); i++) {
            at = at.above();
            // Each new stalk is the plain default state; vanilla's growth also sets leaf, age and
            // stage values on the stalks.
            level.setBlock(at, defaultBlockState(), 3);
        }
    }
}
