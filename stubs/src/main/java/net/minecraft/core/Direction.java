// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.core;

import java.util.List;

import net.minecraft.util.RandomSource;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int x, y, z;
    Direction(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
    public int getStepX() { return x; }
    public int getStepY() { return y; }
    public int getStepZ() { return z; }
    public Direction getOpposite() { return values()[ordinal() ^ 1]; }
    public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
    @Override public String toString() { return getSerializedName(); }

    public enum Plane {
        HORIZONTAL;
        private static final List<Direction> SIDES = List.of(NORTH, EAST, SOUTH, WEST);
        public Direction getRandomDirection(RandomSource random) { return SIDES.get(random.nextInt(4)); }
    }
}
