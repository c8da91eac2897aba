// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.attribute;

/** A value a biome may set for its area, with the value that holds where none is set. */
public record EnvironmentAttribute<T>(String name, T defaultValue) {}
