// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A slider with a value from 0 to 1: a click sets the value from where it lands. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();
    protected abstract void applyValue();

    @Override public void onClick(MouseButtonEvent event, boolean doubleClick) {
        value = Math.clamp((event.x() - (getX() + 4)) / (double) (width - 8), 0.0, 1.0);
        applyValue();
        updateMessage();
    }

    @Override protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractContents(g, mouseX, mouseY, partialTick);
        int handle = getX() + (int) (value * (width - 8));
        g.fill(handle, getY(), handle + 8, getY() + height, 0xFFC0C0C0);
    }
}
