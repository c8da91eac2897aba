// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

/** Widgets in a column, one under the other, with spacing and per-child padding and alignment. */
public class LinearLayout {
    /** How one child sits in the layout. */
    public static final class Settings {
        int top, bottom;
        boolean center;
        public Settings paddingTop(int padding) { top = padding; return this; }
        public Settings paddingBottom(int padding) { bottom = padding; return this; }
        public Settings alignHorizontallyCenter() { center = true; return this; }
    }

    private final List<AbstractWidget> children = new ArrayList<>();
    private final List<Settings> settings = new ArrayList<>();
    private int spacing, x, y, width, height;

    public static LinearLayout vertical() { return new LinearLayout(); }
    public LinearLayout spacing(int spacing) { this.spacing = spacing; return this; }

    public <T extends AbstractWidget> T addChild(T child) { return addChild(child, s -> {}); }
    public <T extends AbstractWidget> T addChild(T child, Consumer<Settings> configure) {
        Settings s = new Settings();
        configure.accept(s);
        children.add(child);
        settings.add(s);
        return child;
    }

    public List<AbstractWidget> widgets() { return children; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setPosition(int x, int y) { this.x = x; this.y = y; arrangeElements(); }

    /** Places the children from the top: each at its top padding, then its height, bottom padding and the spacing. */
    public void arrangeElements() {
        width = children.stream().mapToInt(AbstractWidget::getWidth).max().orElse(0);
        int at = y;
        for (int i = 0; i < children.size(); i++) {
            AbstractWidget child = children.get(i);
            Settings s = settings.get(i);
            at += s.top;
            child.setX(s.center ? x + (width - child.getWidth()) / 2 : x);
            child.setY(at);
            at += child.getHeight() + s.bottom + (i + 1 < children.size() ? spacing : 0);
        }
        height = at - y;
    }
}
