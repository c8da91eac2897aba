// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

/** Where mobs may appear: water mobs in water, the rest on solid ground with room to stand. */
public final class SpawnPlacements {
    private SpawnPlacements() {}

    public static boolean isSpawnPositionOk(EntityType<?> type, ServerLevel level, BlockPos pos) {
        if (type.getCategory().aquatic()) return !level.getFluidState(pos).isEmpty();
        return !level.getBlockState(pos).isSolid() && level.getFluidState(pos).isEmpty()
                && !level.getBlockState(pos.above()).isSolid() && level.getBlockState(pos.below()).isSolid();
    }

    public static boolean checkSpawnRules(EntityType<?> type, ServerLevel level, EntitySpawnReason reason, BlockPos pos, RandomSource random) { return true; }
}
