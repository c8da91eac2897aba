// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Draws the GUI of a frame into the window's image: fills and text (in GUI units, under the pose);
 * textures and item icons are plain coloured rectangles. The texts drawn are kept in order.
 */
public class GuiGraphicsExtractor {
    private final Graphics2D g;
    private final AffineTransform base;
    private final Pose pose = new Pose();
    public final List<String> texts = new ArrayList<>();
    /** Widgets turn this off while they draw their own labels, so texts holds the screen's texts. */
    public boolean recordTexts = true;
    private Component tooltip;
    private int tooltipX, tooltipY;

    public GuiGraphicsExtractor(Graphics2D g) {
        this.g = g;
        base = g.getTransform();
        g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10));
    }

    public Pose pose() { return pose; }

    private Graphics2D paint(int color) {
        g.setTransform(base);
        g.transform(pose.stack.peek());
        g.setColor(new Color(color, true));
        return g;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) { paint(color).fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)); }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (recordTexts) texts.add(text);
        paint(color).drawString(text, x, y + 8);
    }
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { text(font, text.getString(), x, y, color, shadow); }
    public void text(Font font, String text, int x, int y, int color) { text(font, text, x, y, color, true); }
    public void text(Font font, Component text, int x, int y, int color) { text(font, text.getString(), x, y, color, true); }
    public void centeredText(Font font, String text, int x, int y, int color) { text(font, text, x - font.width(text) / 2, y, color, true); }
    public void centeredText(Font font, Component text, int x, int y, int color) { centeredText(font, text.getString(), x, y, color); }

    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int color, boolean shadow) {
        List<String> lines = font.split(text, width);
        for (int i = 0; i < lines.size(); i++) text(font, lines.get(i), x, y + i * font.lineHeight, color, shadow);
    }

    /** An item icon: a 12 px square in a colour of the item's id. */
    public void item(ItemStack stack, int x, int y) {
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        fill(x + 2, y + 2, x + 14, y + 14, 0xFF000000 | (id == null ? 0x808080 : id.hashCode() & 0xFFFFFF));
    }

    /** A texture's region: a plain parchment-coloured rectangle. */
    public void blit(String pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        fill(x, y, x + width, y + height, 0xFFE9DDB8);
    }

    public void setTooltipForNextFrame(Component text, int x, int y) { tooltip = text; tooltipX = x; tooltipY = y; }

    /** Draws the tooltip asked for during the frame, over the rest. */
    public void extractDeferredElements(Font font) {
        if (tooltip == null) return;
        List<String> lines = font.split(tooltip, 200);
        int w = lines.stream().mapToInt(font::width).max().orElse(0);
        fill(tooltipX + 10, tooltipY - 14, tooltipX + 16 + w, tooltipY - 10 + lines.size() * 9, 0xF0100010);
        for (int i = 0; i < lines.size(); i++) text(font, lines.get(i), tooltipX + 13, tooltipY - 12 + i * 9, 0xFFFFFFFF, false);
        tooltip = null;
    }

    /** The 2D transform stack of the GUI. */
    public static final class Pose {
        private final Deque<AffineTransform> stack = new ArrayDeque<>(List.of(new AffineTransform()));
        public Pose pushMatrix() { stack.push(new AffineTransform(stack.peek())); return this; }
        public Pose popMatrix() { stack.pop(); return this; }
        public Pose translate(float x, float y) { stack.peek().translate(x, y); return this; }
        public Pose scale(float x, float y) { stack.peek().scale(x, y); return this; }
    }
}
