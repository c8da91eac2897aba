// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.input;

/** A key press; key numbers are GLFW's key codes (A is 65, B is 66, Escape 256, Return 257, Backspace 259, keypad Enter 335). */
public record KeyEvent(int key, int scancode, int modifiers) {}
