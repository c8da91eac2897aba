// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.storage;

/** Entity data being saved; entities are not saved by the stand-in. */
public interface ValueOutput {}
