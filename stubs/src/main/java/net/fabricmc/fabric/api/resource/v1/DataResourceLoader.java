// Stand-in of Fabric API for the launcher: plain code written from the mod's calls.
package net.fabricmc.fabric.api.resource.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/** Mods' listeners that run whenever the server loads its data. */
public final class DataResourceLoader {
    private static final DataResourceLoader INSTANCE = new DataResourceLoader();
    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();

    public static DataResourceLoader get() { return INSTANCE; }
    public void registerReloadListener(Identifier id, PreparableReloadListener listener) {
        if (listeners.putIfAbsent(id, listener) != null) throw new IllegalStateException("Duplicate reload listener " + id);
    }
    public Map<Identifier, PreparableReloadListener> listeners() { return listeners; }
}
