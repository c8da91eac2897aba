// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public final class WorldBorder {
    private final double half = 29_999_984;
    public boolean isWithinBounds(BlockPos pos) { return Math.abs(pos.getX() + .5) < half && Math.abs(pos.getZ() + .5) < half; }
}
