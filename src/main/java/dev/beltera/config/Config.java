/*
 * Registers typed options in a static ordered map as the fields initialise, then syncs them with
 * beltera.json in `load`. `load` reads the file if it exists, overwrites each registered value
 * present in it, and writes the whole object back pretty-printed. Keys it does not know are kept
 * in the output. Any exception is logged and leaves the file unwritten; values read before the
 * failure keep their new contents.
 */
package dev.beltera.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.beltera.BelteRa;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Options stored in beltera.json in the loader's config directory. Numeric options are
 * clamped to their bounds when read.
 */
public final class Config {
    /**
     * Must be declared before the option fields: static initialisers run in textual order, and
     * `value` puts into this map. Insertion order also sets the key order for registered options
     * that are new to the file.
     */
    private static final Map<String, Value<?>> VALUES = new LinkedHashMap<>();
    public static final Value<Integer> RADIUS = value("maximumProjectRadius", 96, 16, 128);
    public static final Value<Integer> CELLS_PER_TICK = value("scanCellsPerTick", 128, 8, 512);
    public static final Value<Integer> RECONCILE = value("reconciliationIntervalTicks", 60, 20, 12000);
    public static final Value<Integer> MAX_PROJECTS = value("maximumActiveProjects", 12, 1, 128);
    public static final Value<Integer> STABILIZE = value("stabilizationTicks", 60, 40, 200);
    public static final Value<Boolean> NATURALIZE = value("naturalizationEnabled", true);
    public static final Value<Boolean> BOUNDARY = value("boundaryVisualization", true);
    public static final Value<Boolean> ANIMALS = value("animalsAsRequirements", false);
    public static final Value<Boolean> ARRIVAL_EFFECTS = value("biomeArrivalEffects", true);
    public static final Value<Double> DENSITY = value("naturalizationDensityMultiplier", 1.0, 0.0, 3.0);
    public static final Value<Double> REQUIREMENT_SCALE = value("requirementDifficulty", 0.80, 0.5, 1.5);
    public static final Value<Double> AREA_SCALE = value("areaDifficulty", 0.85, 0.5, 1.5);

    /**
     * Bounds of 0 are never used for booleans, because `read` picks the boolean branch from the
     * current value's type.
     */
    private static <T> Value<T> value(String name, T defaultValue) { return value(name, defaultValue, 0, 0); }
    private static <T> Value<T> value(String name, T defaultValue, double min, double max) {
        Value<T> v = new Value<>(defaultValue, min, max);
        VALUES.put(name, v);
        return v;
    }

    public static void load() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("beltera.json");
        try {
            // A file whose top level is not a JSON object makes `getAsJsonObject` throw, which is
            // caught below, so nothing is rewritten.
            JsonObject json = Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
            // Read each known value if present, then write all values back so the file lists every option.
            VALUES.forEach((name, value) -> {
                // Writing the parsed value back normalises the file. For example,
                // maximumProjectRadius 500 is clamped to 128 and saved as 128; a missing key is
                // added with its default.
                if (json.has(name)) value.read(json.get(name));
                json.add(name, new Gson().toJsonTree(value.get()));
            });
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json));
        } catch (Exception e) {
            BelteRa.LOG.error("Could not read Biome Creator configuration", e);
        }
    }

    public static final class Value<T> {
        private T value;
        private final double min, max;
        Value(T value, double min, double max) { this.value = value; this.min = min; this.max = max; }
        public T get() { return value; }
        /**
         * Unlike `read`, `set` applies no clamping.
         */
        public void set(T value) { this.value = value; }
        @SuppressWarnings("unchecked")
        private void read(JsonElement raw) {
            try {
                T parsed = value instanceof Boolean
                    ? (T) Boolean.valueOf(raw.getAsBoolean())
                    : value instanceof Integer
                        ? (T) Integer.valueOf((int) Math.clamp(raw.getAsDouble(), min, max))
                        : (T) Double.valueOf(Math.clamp(raw.getAsDouble(), min, max));
                value = parsed;
            } catch (RuntimeException ignored) {}
        }
    }
}
