// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER, LOWER;
    @Override public String toString() { return name().toLowerCase(java.util.Locale.ROOT); }
}
