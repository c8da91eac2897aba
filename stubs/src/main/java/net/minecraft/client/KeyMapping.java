// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * A named action bound to a key. Key numbers are GLFW's key codes: Space 32, 0 ... 9 are 48 ... 57,
 * A is 65 ... Z 90, Escape 256, Return 257, Tab 258, Backspace 259, the arrows 262 to 265, keypad
 * Enter 335. Each press of the key while no screen is open counts one click.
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
            if (code >= 65 && code <= 90) return String.valueOf((char) ('a' + code - 65));
            if (code >= 48 && code <= 57) return String.valueOf(code - 48);
            return switch (code) {
                case 257 -> "enter"; case 256 -> "escape"; case 259 -> "backspace"; case 258 -> "tab"; case 32 -> "space";
                case 262 -> "right"; case 263 -> "left"; case 264 -> "down"; case 265 -> "up"; case 335 -> "keypad.enter";
                default -> "unknown";
            };
        }

        /** The code of a key name ("b", "enter", "keypad.enter", ...); -1 when there is none. */
        public static int code(String name) {
            for (int code = 0; code <= 348; code++) if (name(code).equalsIgnoreCase(name)) return code;
            return -1;
        }
    }
}
