// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * A named action bound to a key. Key numbers follow the keyboard usage codes: A is 4 ... Z 29,
 * 1 ... 9 are 30 ... 38 and 0 is 39, Return 40, Escape 41, Backspace 42, Tab 43, Space 44, the
 * arrows 79 to 82, keypad Enter 88. Each press of the key while no screen is open counts one click.
 */
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final Key key;
    private int clicks;

    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = new Key(key);
        ALL.put(name, this);
    }

    public static List<KeyMapping> all() { return new ArrayList<>(ALL.values()); }
    /** A press of the key: every mapping bound to it counts a click. */
    public static void click(int key) { for (KeyMapping m : ALL.values()) if (m.key.value == key) m.clicks++; }

    public String getName() { return name; }
    public Key getDefaultKey() { return key; }
    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) { return new Category(id); }
    }

    public record Key(int value) {
        public int getValue() { return value; }
        public String getName() { return "key.keyboard." + name(value); }

        private static String name(int code) {
            if (code >= 4 && code <= 29) return String.valueOf((char) ('a' + code - 4));
            if (code >= 30 && code <= 39) return String.valueOf((code - 29) % 10);
            return switch (code) {
                case 40 -> "enter"; case 41 -> "escape"; case 42 -> "backspace"; case 43 -> "tab"; case 44 -> "space";
                case 79 -> "right"; case 80 -> "left"; case 81 -> "down"; case 82 -> "up"; case 88 -> "keypad.enter";
                default -> "unknown";
            };
        }

        /** The code of a key name ("b", "enter", "keypad.enter", ...); -1 when there is none. */
        public static int code(String name) {
            for (int code = 0; code < 256; code++) if (name(code).equalsIgnoreCase(name)) return code;
            return -1;
        }
    }
}
