// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.block;

/** Who applies bone meal: a player's use, or a dispenser. */
public enum BonemealSource { INTERACTION, DISPENSER }
