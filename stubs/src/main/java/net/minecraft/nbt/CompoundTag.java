// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Named values saved from a block entity: strings, numbers and nested tags. */
public final class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putString(String key, String value) { values.put(key, value); }
    public void putInt(String key, int value) { values.put(key, value); }
    public void put(String key, CompoundTag value) { values.put(key, value); }
    public String getStringOr(String key, String fallback) { return values.get(key) instanceof String s ? s : fallback; }
    public int getIntOr(String key, int fallback) { return values.get(key) instanceof Integer i ? i : fallback; }
    public CompoundTag getCompoundOrEmpty(String key) { return values.get(key) instanceof CompoundTag t ? t : new CompoundTag(); }
    public Set<String> keySet() { return values.keySet(); }
    @Override public String toString() { return values.toString(); }
}
