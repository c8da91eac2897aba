// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/**
 * A feature with where it goes in a chunk: count tries, each kept with chance 1 in rarity, at a
 * random column of the chunk on top of the given heightmap, where the biome lists this feature.
 */
public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature, int count, int rarity, Heightmap.Types heightmap) {
    public Stream<ConfiguredFeature<?, ?>> getFeatures() { return Stream.of(feature.value()); }
}
