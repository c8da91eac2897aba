// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A book's page arrow (23 by 13); its message is ">" forward and "<" back. */
public class PageButton extends Button {
    public PageButton(int x, int y, boolean forward, Button.OnPress onPress, boolean playSound) {
        super(x, y, 23, 13, Component.literal(forward ? ">" : "<"), onPress, DEFAULT_NARRATION);
    }

    @Override protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.centeredText(net.minecraft.client.Minecraft.getInstance().font, getMessage(), getX() + 11, getY() + 2, isHoveredOrFocused() ? 0xFFB04020 : 0xFF5A4020);
    }
}
