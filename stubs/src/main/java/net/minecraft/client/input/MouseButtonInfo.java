// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.input;

/** Which mouse button (GLFW's numbers: 0 is the left button, 1 the right) and the modifier keys held. */
public record MouseButtonInfo(int button, int modifiers) {}
