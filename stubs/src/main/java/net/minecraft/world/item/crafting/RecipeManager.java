// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;

/** Recipes from data/<namespace>/recipe/*.json; one that names no type or no result is logged and skipped. */
public final class RecipeManager implements PreparableReloadListener {
    private final Map<ResourceKey<Recipe>, RecipeHolder> recipes = new HashMap<>();

    @Override public void reload(ResourceManager manager) {
        recipes.clear();
        manager.listResources("recipe", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            try (var reader = resource.openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // Demanding a result key drops recipes vanilla keeps, such as special crafting
                // types that have no result; vanilla decodes each file with its type's codec
                // instead of checking for keys.
                if (!json.has("type") || !json.has("result")) throw new IllegalArgumentException("no type or result");
                String path = file.getPath().substring("recipe/".length(), file.getPath().length() - ".json".length());
                ResourceKey<Recipe> key = ResourceKey.create(Registries.RECIPE, Identifier.fromNamespaceAndPath(file.getNamespace(), path));
                recipes.put(key, new RecipeHolder(key, new Recipe(json.get("type").getAsString(), json)));
            } catch (Exception e) {
                org.slf4j.LoggerFactory.getLogger(RecipeManager.class).error("Couldn't parse recipe {}: {}", file, e.toString());
            }
        });
    }

    public Optional<RecipeHolder> byKey(ResourceKey<Recipe> key) { return Optional.ofNullable(recipes.get(key)); }
    public int size() { return recipes.size(); }
}
