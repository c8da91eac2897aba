// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    /**
     * A registry that is not this stub's MappedRegistry fails this cast; the game casts to
     * WritableRegistry.
     */
    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        ((MappedRegistry<V>) registry).add(id, value);
        return value;
    }

    ResourceKey<? extends Registry<T>> key();
    T getValue(Identifier id);
    Identifier getKey(T value);
    int getId(T value);
    Optional<Holder.Reference<T>> get(Identifier id);
    default Optional<Holder.Reference<T>> get(ResourceKey<T> key) { return get(key.identifier()); }
    boolean containsKey(Identifier id);
    Holder.Reference<T> wrapAsHolder(T value);
    Set<Identifier> keySet();
    Stream<T> stream();
    boolean isIn(TagKey<T> tag, T value);
}
