// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;

/** Advancements from data/<namespace>/advancement/**.json; one without criteria is logged and skipped. */
public final class ServerAdvancementManager implements PreparableReloadListener {
    private final Map<Identifier, AdvancementHolder> advancements = new HashMap<>();

    @Override public void reload(ResourceManager manager) {
        advancements.clear();
        manager.listResources("advancement", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            try (var reader = resource.openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (!json.has("criteria")) throw new IllegalArgumentException("no criteria");
                String path = file.getPath().substring("advancement/".length(), file.getPath().length() - ".json".length());
                Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(), path);
                // Only the presence of criteria is checked and the raw JSON is kept, unlike
                // Minecraft, which decodes the whole advancement and fails it on any invalid
                // field.
                advancements.put(id, new AdvancementHolder(id, json));
            } catch (Exception e) {
                org.slf4j.LoggerFactory.getLogger(ServerAdvancementManager.class).error("Couldn't parse advancement {}: {}", file, e.toString());
            }
        });
    }

    public AdvancementHolder get(Identifier id) { return advancements.get(id); }
}
