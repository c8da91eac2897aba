// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.input;

/** Which mouse button (1 is the left button) and the modifier keys held. */
public record MouseButtonInfo(int button, int modifiers) {}
