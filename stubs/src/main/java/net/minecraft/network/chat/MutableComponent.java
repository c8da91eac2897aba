// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public final class MutableComponent implements Component {
    private final String literal, key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final Set<ChatFormatting> style = EnumSet.noneOf(ChatFormatting.class);

    MutableComponent(String literal, String key, Object[] args) { this.literal = literal; this.key = key; this.args = args; }

    public String key() { return key; }
    public Object[] args() { return args; }
    /**
     * The game keeps a Style object reached through getStyle(); this stub keeps only the
     * ChatFormatting values added, with no colours or other style fields.
     */
    public Set<ChatFormatting> style() { return style; }
    public MutableComponent withStyle(ChatFormatting... formats) { style.addAll(List.of(formats)); return this; }
    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent append(String text) { return append(Component.literal(text)); }

    /** The text as shown: translated through the loaded lang files, arguments filled in. */
    @Override public String getString() {
        StringBuilder text = new StringBuilder();
        if (literal != null) text.append(literal);
        else {
            Object[] shown = new Object[args.length];
            for (int i = 0; i < args.length; i++) shown[i] = args[i] instanceof Component c ? c.getString() : args[i];
            try {
                // The game fills in only %s and %n$s in translations and fails on other
                // conversions such as %d, while String.format here also accepts them.
                text.append(String.format(Language.get(key), shown));
            } catch (IllegalFormatException e) {
                text.append(Language.get(key));
            }
        }
        siblings.forEach(s -> text.append(s.getString()));
        return text.toString();
    }

    @Override public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(literal, key, args);
        copy.siblings.addAll(siblings);
        copy.style.addAll(style);
        return copy;
    }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent c && java.util.Objects.equals(literal, c.literal) && java.util.Objects.equals(key, c.key)
                && java.util.Arrays.deepEquals(args, c.args) && siblings.equals(c.siblings) && style.equals(c.style);
    }
    @Override public int hashCode() { return java.util.Objects.hash(literal, key, java.util.Arrays.deepHashCode(args), siblings, style); }
    @Override public String toString() { return getString(); }
}
