// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.input;

/** A key press; key numbers follow the keyboard usage codes (A is 4, B is 5, Return 40, Escape 41, Backspace 42, keypad Enter 88). */
public record KeyEvent(int key, int scancode, int modifiers) {}
