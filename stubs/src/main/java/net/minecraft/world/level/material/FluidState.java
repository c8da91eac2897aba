// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.material;

/** The fluid in a block: none, or a still source of water or lava (fluids do not flow here). */
public record FluidState(String fluid, boolean source) {
    public static final FluidState EMPTY = new FluidState("empty", false);
    public static final FluidState WATER = new FluidState("water", true);
    public static final FluidState LAVA = new FluidState("lava", true);
    public boolean isEmpty() { return this == EMPTY; }
    public boolean isSource() { return source; }
}
