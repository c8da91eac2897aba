// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
