// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final Identifier defaultId;
    public DefaultedMappedRegistry(String defaultId, ResourceKey<? extends Registry<T>> key) { super(key); this.defaultId = Identifier.parse(defaultId); }
    @Override public T getValue(Identifier id) { T value = super.getValue(id); return value != null ? value : super.getValue(defaultId); }
}
