// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/** English text for translation keys, read from every assets/<namespace>/lang/en_us.json the launcher names. */
public final class Language {
    private static final Map<String, String> TEXT = new HashMap<>();

    private Language() {}

    /** Loads the lang files of the given namespaces from the class path. */
    public static synchronized void load(ClassLoader loader, Iterable<String> namespaces) {
        for (String namespace : namespaces) {
            try {
                Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (var reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        json.entrySet().forEach(e -> TEXT.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Could not read lang file of " + namespace, e);
            }
        }
    }

    public static boolean has(String key) { return TEXT.containsKey(key); }
    public static String get(String key) { return TEXT.getOrDefault(key, key); }
}
