// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/** Something on a screen that takes mouse and key input. */
public interface GuiEventListener {
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return false; }
    default boolean mouseScrolled(double x, double y, double horizontal, double vertical) { return false; }
    default boolean keyPressed(KeyEvent event) { return false; }
    default boolean isMouseOver(double x, double y) { return false; }
    default void setFocused(boolean focused) {}
    default boolean isFocused() { return false; }
}
