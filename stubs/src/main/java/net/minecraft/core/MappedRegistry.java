// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Identifiers to values in registration order; one Holder.Reference per key. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byNumber = new ArrayList<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public Holder.Reference<T> add(Identifier id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.identifier());
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
        byNumber.add(value);
        return ref;
    }

    /** Binds values to a tag, as the game's tag files do. */
    @SafeVarargs public final void bind(TagKey<T> tag, T... values) { for (T v : values) wrapAsHolder(v).tags.add(tag); }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override public T getValue(Identifier id) { Holder.Reference<T> ref = byId.get(id); return ref == null ? null : ref.value(); }
    @Override public Identifier getKey(T value) { Holder.Reference<T> ref = byValue.get(value); return ref == null ? null : ref.key().identifier(); }
    @Override public int getId(T value) { return byNumber.indexOf(value); }
    @Override public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byId.get(id)); }
    @Override public boolean containsKey(Identifier id) { return byId.containsKey(id); }
    /**
     * An unregistered value throws here. Minecraft's mapped registry instead answers a direct
     * holder for such a value.
     */
    @Override public Holder.Reference<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        if (ref == null) throw new IllegalStateException("Unregistered value in " + key.identifier() + ": " + value);
        return ref;
    }
    @Override public Set<Identifier> keySet() { return byId.keySet(); }
    @Override public Stream<T> stream() { return byNumber.stream(); }
    @Override public Iterator<T> iterator() { return byNumber.iterator(); }
    @Override public boolean isIn(TagKey<T> tag, T value) { Holder.Reference<T> ref = byValue.get(value); return ref != null && ref.is(tag); }
}
