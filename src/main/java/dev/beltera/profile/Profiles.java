/*
 * Reload listener that gathers the biome profiles. prepare reads every .json resource under
 * biome_profiles, parses it with Gson, validates it and keys it by biome id. It logs and skips any
 * file that fails. apply then publishes the finished map through the volatile field, so readers
 * see either the old map or the new one.
 */
package dev.beltera.profile;

import com.google.gson.Gson;

import dev.beltera.BelteRa;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public final class Profiles extends SimplePreparableReloadListener<Map<String, Profile>> {
    public static final Gson JSON = new Gson();
    public static volatile Map<String, Profile> all = Map.of();
    @Override protected Map<String, Profile> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<String, Profile> result = new TreeMap<>();
        manager.listResources("biome_profiles", id -> id.getPath().endsWith(".json")).forEach((id, resource) -> {
            try (var reader = resource.openAsReader()) {
                // validate runs before put, so a failing profile never enters the map; a later
                // file for the same biome replaces the earlier entry.
                var p = JSON.fromJson(reader, Profile.class); p.validate(); result.put(p.biome, p);
            } catch (Exception e) { BelteRa.LOG.error("Invalid biome profile {}: {}", id, e.toString()); }
        });
        // Publishes an unmodifiable copy so the shared map cannot be changed by callers.
        return Map.copyOf(result);
    }
    @Override protected void apply(Map<String, Profile> data, ResourceManager manager, ProfilerFiller profiler) {
        all = data; BelteRa.LOG.info("Loaded {} biome profiles", data.size());
    }
    /**
     * Copies by serialising to JSON and reading back, so nested lists and criteria are new
     * objects; transient fields are not carried over.
     */
    public static <T> T copy(T value, Class<T> type) { return JSON.fromJson(JSON.toJson(value), type); }
}
