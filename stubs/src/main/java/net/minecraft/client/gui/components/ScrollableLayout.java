// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.network.chat.Component;

/**
 * A layout shown in a viewport no higher than the maximum height; the mouse wheel scrolls it
 * (10 units a step). Its widget is one container holding the layout's widgets.
 */
public class ScrollableLayout {
    public enum ReserveStrategy { RIGHT }
    private static final int SCROLLBAR = 10;

    private final LinearLayout content;
    private final Viewport viewport = new Viewport();
    private int minWidth, maxHeight;
    private double scroll;

    public ScrollableLayout(Minecraft minecraft, LinearLayout content, int maxHeight, ReserveStrategy reserve) {
        this.content = content;
        this.maxHeight = maxHeight;
    }

    public void setMinWidth(int minWidth) { this.minWidth = minWidth; }
    public void setMaxHeight(int maxHeight) { this.maxHeight = maxHeight; arrangeElements(); }
    public void setX(int x) { viewport.setX(x); arrangeElements(); }
    public void setY(int y) { viewport.setY(y); arrangeElements(); }
    public void visitWidgets(Consumer<AbstractWidget> visitor) { visitor.accept(viewport); }

    public void arrangeElements() {
        content.arrangeElements();
        viewport.width = Math.max(minWidth, content.getWidth()) + SCROLLBAR;
        viewport.height = Math.min(maxHeight, content.getHeight());
        scroll = Math.clamp(scroll, 0, Math.max(0, content.getHeight() - viewport.height));
        content.setPosition(viewport.getX(), viewport.getY() - (int) scroll);
    }

    private final class Viewport extends AbstractContainerWidget {
        Viewport() { super(0, 0, 0, 0, Component.empty()); }

        @Override public List<AbstractWidget> children() { return content.widgets(); }

        @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
            scroll -= vertical * 10;
            arrangeElements();
            return true;
        }

        @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            super.extractRenderState(g, mouseX, mouseY, partialTick);
            int overflow = content.getHeight() - height;
            if (overflow <= 0) return;
            int bar = Math.max(12, height * height / content.getHeight()), top = getY() + (int) ((height - bar) * scroll / overflow);
            g.fill(getX() + width - 6, top, getX() + width, top + bar, 0xFF808080);
        }
    }
}
