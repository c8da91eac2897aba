// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** The GUI font: every character is 6 wide, lines are 9 high. */
public class Font {
    public final int lineHeight = 9;

    public int width(String text) { return text.codePointCount(0, text.length()) * 6; }
    public int width(Component text) { return width(text.getString()); }

    public Component substrByWidth(Component text, int width) {
        String s = text.getString();
        return Component.literal(s.substring(0, s.offsetByCodePoints(0, Math.min(s.codePointCount(0, s.length()), Math.max(0, width / 6)))));
    }

    /** Breaks the text into lines no wider than width, at spaces where it can. */
    public List<String> split(Component text, int width) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (width(next) <= width || line.isEmpty()) line = next;
                else { lines.add(line); line = word; }
            }
            lines.add(line);
        }
        return lines;
    }
}
