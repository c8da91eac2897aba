// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A widget holding other widgets: clicks inside it go to them, and only the parts inside it are drawn. */
public abstract class AbstractContainerWidget extends AbstractWidget implements ContainerEventHandler {
    protected AbstractContainerWidget(int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

    @Override public abstract List<? extends AbstractWidget> children();

    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!isMouseOver(event.x(), event.y())) return false;
        for (AbstractWidget child : List.copyOf(children())) if (child.mouseClicked(event, doubleClick)) return true;
        return false;
    }

    @Override public boolean keyPressed(KeyEvent event) { return children().stream().anyMatch(c -> c.isFocused() && c.keyPressed(event)); }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        for (AbstractWidget child : children())
            if (child.getY() >= getY() && child.getY() + child.getHeight() <= getY() + getHeight()) child.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
