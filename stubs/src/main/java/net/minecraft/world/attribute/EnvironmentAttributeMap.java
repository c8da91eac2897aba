// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.attribute;

import java.util.Map;

/** The attributes a biome sets; applyModifier answers the biome's value, or the base where it sets none. */
public record EnvironmentAttributeMap(Map<EnvironmentAttribute<?>, Object> values) {
    @SuppressWarnings("unchecked")
    public <T> T applyModifier(EnvironmentAttribute<T> attribute, T base) { return values.containsKey(attribute) ? (T) values.get(attribute) : base; }
}
