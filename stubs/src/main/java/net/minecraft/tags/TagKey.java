// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record TagKey<T>(Identifier registry, Identifier location) {
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) { return new TagKey<>(registry.identifier(), id); }
    @Override public String toString() { return "TagKey[" + registry + " / " + location + "]"; }
}
