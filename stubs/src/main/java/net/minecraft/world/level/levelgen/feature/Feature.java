// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A world-generation feature: places its blocks at an origin, true when it placed any. */
public abstract class Feature<C> {
    public abstract boolean place(ServerLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin);

    /** Air or a block that gives way (grass, water plants, snow). */
    protected static boolean replaceable(BlockState state) { return state.isAir() || state.canBeReplaced(); }
}
