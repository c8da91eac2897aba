// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A huge nether fungus: a stem on its nylium under a cap of wart blocks with shroomlights. */
public class HugeFungusFeature extends Feature<Void> {
    private final Block stem, hat, ground;

    public HugeFungusFeature(Block stem, Block hat, Block ground) { this.stem = stem; this.hat = hat; this.ground = ground; }

    /**
     * Height is 4 to 9 with no vines here; Minecraft reads its blocks from a configuration, draws
     * height from 4 to 13 and can hang vines from the cap.
     */
    @Override public boolean place(ServerLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        if (!level.getBlockState(origin.below()).is(ground)) return false;
        int height = 4 + random.nextInt(6);
        if (origin.getY() + height + 2 > level.getMaxY()) return false;
        for (int y = 0; y < height; y++) if (!replaceable(level.getBlockState(origin.above(y)))) return false;
        for (int y = 0; y < height; y++) level.setBlock(origin.above(y), stem.defaultBlockState(), 19);
        for (int dy = -2; dy <= 0; dy++) {
            int radius = dy == 0 ? 1 : 2;
            for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
                BlockPos pos = origin.offset(dx, height + dy, dz);
                if (dy < 0 && Math.abs(dx) < 2 && Math.abs(dz) < 2) continue;
                if (replaceable(level.getBlockState(pos))) level.setBlock(pos, (random.nextInt(9) == 0 ? Blocks.SHROOMLIGHT : hat).defaultBlockState(), 19);
            }
        }
        level.setBlock(origin.above(height), hat.defaultBlockState(), 19);
        return true;
    }
}
