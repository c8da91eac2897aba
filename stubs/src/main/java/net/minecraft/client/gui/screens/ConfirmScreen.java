// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Asks a yes/no question: the title, the message, and a yes and a no button that answer the callback. */
public class ConfirmScreen extends Screen {
    @FunctionalInterface public interface BooleanConsumer { void accept(boolean value); }

    private final BooleanConsumer callback;
    private final Component message, yes, no;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yes, Component no) {
        super(title);
        this.callback = callback; this.message = message; this.yes = yes; this.no = no;
    }

    @Override protected void init() {
        addRenderableWidget(Button.builder(yes, b -> callback.accept(true)).bounds(width / 2 - 155, height / 6 + 96, 150, 20).build());
        addRenderableWidget(Button.builder(no, b -> callback.accept(false)).bounds(width / 2 + 5, height / 6 + 96, 150, 20).build());
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.centeredText(font, title, width / 2, 70, 0xFFFFFFFF);
        var lines = font.split(message, width - 50);
        for (int i = 0; i < lines.size(); i++) g.centeredText(font, lines.get(i), width / 2, 90 + i * font.lineHeight, 0xFFFFFFFF);
    }
}
