// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A full-window screen with widgets. Clicks go to the first widget under the mouse, which then has
 * the focus; keys go to the focused widget; Escape (256) closes the screen.
 */
public abstract class Screen implements ContainerEventHandler {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {}

    protected void rebuildWidgets() {
        widgets.clear();
        setFocused(null);
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) { widgets.add(widget); return widget; }

    @Override public List<? extends GuiEventListener> children() { return widgets; }
    public GuiEventListener getFocused() { return focused; }
    public void setFocused(GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    public void onClose() { minecraft.gui.setScreen(null); }
    public boolean shouldCloseOnEsc() { return true; }
    public boolean isPauseScreen() { return true; }
    public void tick() {}

    /**
     * Only Escape and the focused widget take keys here; the game's screen also moves the focus
     * with Tab and the arrow keys.
     */
    @Override public boolean keyPressed(KeyEvent event) {
        if (event.key() == 256 && shouldCloseOnEsc()) { onClose(); return true; }
        return focused != null && focused.keyPressed(event);
    }

    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.mouseClicked(event, doubleClick)) {
                // No drag is started here, whereas the game's screen marks a left click on a
                // widget as the start of a drag.
                if (widgets.contains(widget)) setFocused(widget);
                return true;
            }
        }
        return false;
    }

    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        for (AbstractWidget widget : List.copyOf(widgets)) if (widget.isMouseOver(x, y) && widget.mouseScrolled(x, y, horizontal, vertical)) return true;
        return false;
    }

    /** Draws the background, then every widget. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        extractBackground(g, mouseX, mouseY, partialTick);
        for (AbstractWidget widget : List.copyOf(widgets)) widget.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /** Darkens the world behind the screen. */
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) { g.fill(0, 0, width, height, 0xA0101010); }
}
