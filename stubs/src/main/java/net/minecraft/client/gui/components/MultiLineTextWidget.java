// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Text wrapped to a maximum width, optionally centred; as high as its lines. */
public class MultiLineTextWidget extends AbstractWidget {
    private final Font font;
    private int maxWidth = Integer.MAX_VALUE;
    private boolean centered;

    public MultiLineTextWidget(Component message, Font font) {
        super(0, 0, 0, 0, message);
        this.font = font;
        active = false;
        resize();
    }

    public MultiLineTextWidget setMaxWidth(int maxWidth) { this.maxWidth = maxWidth; resize(); return this; }
    public MultiLineTextWidget setCentered(boolean centered) { this.centered = centered; return this; }

    private List<String> lines() { return font.split(getMessage(), maxWidth); }
    private void resize() {
        width = lines().stream().mapToInt(font::width).max().orElse(0);
        height = lines().size() * font.lineHeight;
    }

    @Override protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        List<String> lines = lines();
        for (int i = 0; i < lines.size(); i++) {
            int y = getY() + i * font.lineHeight;
            if (centered) g.centeredText(font, lines.get(i), getX() + width / 2, y, 0xFFFFFFFF);
            else g.text(font, lines.get(i), getX(), y, 0xFFFFFFFF);
        }
    }
}
