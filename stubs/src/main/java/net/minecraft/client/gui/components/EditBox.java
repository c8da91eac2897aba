// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** A one-line text field: typed text goes in while it has focus, Backspace (259) takes the last character off. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private Component hint;
    private Consumer<String> responder = s -> {};

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; responder.accept(value); }
    public void setHint(Component hint) { this.hint = hint; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    /**
     * Text always goes on the end with no length limit; the game inserts at the cursor, replaces
     * any selection and stops at the box's maximum length, 32 by default.
     */
    public void insertText(String text) { setValue(value + text); }

    @Override public boolean keyPressed(KeyEvent event) {
        if (!isFocused() || event.key() != 259 || value.isEmpty()) return false;
        setValue(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
        return true;
    }

    @Override protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xFF000000);
        boolean empty = value.isEmpty() && hint != null;
        g.text(font, empty ? hint.getString() : value + (isFocused() ? "_" : ""), getX() + 4, getY() + (height - 8) / 2, empty ? 0xFF707070 : 0xFFE0E0E0);
    }
}
