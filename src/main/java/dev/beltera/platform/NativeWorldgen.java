/*
 * Runs vanilla world generation and spawn data against a live ServerLevel. It can tell whether a
 * placed feature grows trees or huge fungi, place placed features with the biome check, and place
 * configured features by registry id with a seeded random. It also reads a biome's natural spawn
 * group size for an entity type and applies bonemeal as a player interaction.
 */
package dev.beltera.platform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.Weighted;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.HugeFungusFeature;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.placement.FeaturePlacer;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class NativeWorldgen {
	private NativeWorldgen() {}

	public record SpawnRule(MobCategory category, int min, int max) {}

	public static boolean treeFeature(PlacedFeature feature) {
		// Returns true if any configured feature in the placed feature's chain is a TreeFeature or
		// a HugeFungusFeature.
		return feature.getFeatures().anyMatch(configured -> configured.feature() instanceof TreeFeature || configured.feature() instanceof HugeFungusFeature);
	}

	public static boolean placeNative(PlacedFeature feature, ServerLevel level, RandomSource random, BlockPos origin) {
		return new FeaturePlacer(level, level.getChunkSource().getGenerator()).placeWithBiomeCheck(feature, random, origin);
	}

	/**
	 * The key's identifier must name a configured feature, because lookup happens in that registry
	 * only.
	 */
	public static boolean placeTree(ServerLevel level, ResourceKey<?> key, BlockPos origin, long seed) {
		return placeTreeById(level, key.identifier().toString(), origin, seed);
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public static boolean placeTreeById(ServerLevel level, String id, BlockPos origin, long seed) {
		// orElseThrow throws when the id is missing from the configured-feature registry.
		Holder.Reference<ConfiguredFeature<?, ?>> holder = level.registryAccess().lookupOrThrow(Registries.CONFIGURED_FEATURE).get(Identifier.parse(id)).orElseThrow();
		// A fresh RandomSource built from the seed gives the same random sequence for the same
		// seed.
		return holder.value().place(level, level.getChunkSource().getGenerator(), RandomSource.create(seed), origin);
	}

	public static SpawnRule spawnRule(Biome biome, EntityType<?> target) {
		EnvironmentAttribute<MobSpawnSettings> attribute = EnvironmentAttributes.NATURAL_MOB_SPAWNS;
		// Applies the biome's attribute modifiers to the attribute's default to get its effective
		// spawn settings.
		MobSpawnSettings settings = biome.getAttributes().applyModifier(attribute, attribute.defaultValue());
		// Scans categories in enum order and returns the first entry matching the target, with its
		// inclusive group size range; it returns null when the biome lists no entry for the
		// target.
		for (MobCategory category : MobCategory.values()) {
			for (Weighted<MobSpawnSettings.SpawnerData> weighted : settings.getMobsToSpawn(category).unwrap()) {
				MobSpawnSettings.SpawnerData data = weighted.value();
				if (data.type() == target) return new SpawnRule(category, data.count().minInclusive(), data.count().maxInclusive());
			}
		}
		return null;
	}

	public static boolean bonemealTarget(BonemealableBlock block, ServerLevel level, BlockPos pos, BlockState state) {
		// The check and bonemeal below both use the INTERACTION source, so validity and growth are
		// judged the same way.
		return block.isValidBonemealTarget(level, pos, state, BonemealSource.INTERACTION);
	}

	public static void bonemeal(BonemealableBlock block, ServerLevel level, BlockPos pos, BlockState state) {
		// Uses the level's own random, so repeated calls are not reproducible.
		block.performBonemeal(level, level.getRandom(), pos, state, BonemealSource.INTERACTION);
	}
}
