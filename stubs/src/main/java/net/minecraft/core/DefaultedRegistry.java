// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.core;

/** A registry that answers its default value (air) for an unknown id. */
public interface DefaultedRegistry<T> extends Registry<T> {}
