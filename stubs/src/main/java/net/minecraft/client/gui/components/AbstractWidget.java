// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A rectangle on a screen with a message: it takes left clicks while active and visible, and draws itself. */
public abstract class AbstractWidget implements GuiEventListener {
    private int x, y;
    protected int width, height;
    private Component message;
    private Tooltip tooltip;
    private boolean focused, hovered;
    public boolean active = true, visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public Tooltip getTooltip() { return tooltip; }
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
    @Override public boolean isFocused() { return focused; }
    @Override public void setFocused(boolean focused) { this.focused = focused; }
    public boolean isHoveredOrFocused() { return hovered || focused; }
    @Override public boolean isMouseOver(double mx, double my) { return visible && mx >= x && my >= y && mx < x + width && my < y + height; }

    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A successful click only calls onClick here; the game's widget also plays the button
        // click sound before it.
        if (!active || !visible || event.button() != 0 || !isMouseOver(event.x(), event.y())) return false;
        onClick(event, doubleClick);
        return true;
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {}

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        hovered = isMouseOver(mouseX, mouseY);
        g.recordTexts = false;
        extractContents(g, mouseX, mouseY, partialTick);
        g.recordTexts = true;
        if (hovered && tooltip != null) g.setTooltipForNextFrame(tooltip.message(), mouseX, mouseY);
    }

    /** A plain button face: grey (darker when inactive, lighter when hovered) with the message centred. */
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // This draws a flat face of filled rectangles, where the game draws textured button
        // sprites.
        g.fill(x, y, x + width, y + height, 0xFF000000);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, !active ? 0xFF303030 : isHoveredOrFocused() ? 0xFF8080A0 : 0xFF6F6F6F);
        g.centeredText(net.minecraft.client.Minecraft.getInstance().font, message, x + width / 2, y + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
