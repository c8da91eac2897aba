// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.data.worldgen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.CoralFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.HugeFungusFeature;
import net.minecraft.world.level.levelgen.feature.PatchFeature;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.feature.TreeFeature.Shape;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import static net.minecraft.world.level.block.Blocks.*;

/**
 * The server's world-generation content in plain form: tree and plant features, where each goes,
 * and the vanilla biomes with their plants and natural mob spawns.
 */
public final class VanillaWorldgen {
    private VanillaWorldgen() {}

    private static final String ANIMALS = "sheep 12 4-4, pig 10 4-4, chicken 10 4-4, cow 8 4-4";
    /**
     * Minecraft's default monster list also has zombie villagers (weight 5, group 1-1), which this
     * list leaves out.
     */
    private static final String MONSTERS = "spider 100 4-4, zombie 95 4-4, skeleton 100 4-4, creeper 100 4-4, slime 100 4-4, enderman 10 1-4, witch 5 1-1";
    private static final String PLAIN_FLOWERS = "dandelion poppy azure_bluet oxeye_daisy cornflower red_tulip orange_tulip white_tulip pink_tulip";

    /** The surface biomes in the order of the overworld's bands, starting at x 0. */
    private static final List<String> SURFACE = List.of("plains", "forest", "savanna", "desert", "jungle", "bamboo_jungle", "cherry_grove", "taiga",
            "birch_forest", "dark_forest", "flower_forest", "meadow", "sunflower_plains", "swamp", "mangrove_swamp", "river", "beach", "ocean",
            "lukewarm_ocean", "warm_ocean", "cold_ocean", "deep_ocean", "deep_lukewarm_ocean", "deep_cold_ocean", "frozen_ocean", "deep_frozen_ocean",
            "frozen_river", "snowy_beach", "stony_shore", "snowy_plains", "ice_spikes", "snowy_taiga", "grove", "snowy_slopes", "frozen_peaks",
            "jagged_peaks", "stony_peaks", "windswept_hills", "windswept_gravelly_hills", "windswept_forest", "windswept_savanna", "savanna_plateau",
            "sparse_jungle", "badlands", "eroded_badlands", "wooded_badlands", "old_growth_birch_forest", "old_growth_pine_taiga",
            "old_growth_spruce_taiga", "pale_garden", "mushroom_fields");
    /** The cave biomes, in bands under y 0. */
    public static final List<String> CAVES = List.of("lush_caves", "dripstone_caves", "deep_dark");

    /** Adds the configured-feature, placed-feature and biome registries; returns the overworld's surface and cave bands. */
    public static List<List<Holder<Biome>>> addTo(RegistryAccess access) {
        // These worldgen registries are built in code here. Minecraft's server loads its biome and
        // feature registries from data-pack files instead.
        MappedRegistry<ConfiguredFeature<?, ?>> features = new MappedRegistry<>(Registries.CONFIGURED_FEATURE);
        MappedRegistry<PlacedFeature> placed = new MappedRegistry<>(Registries.PLACED_FEATURE);
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);

        tree(features, "oak", OAK_LOG, OAK_LEAVES, Shape.BLOB, 4, 2);
        tree(features, "birch", BIRCH_LOG, BIRCH_LEAVES, Shape.BIRCH, 5, 2);
        tree(features, "spruce", SPRUCE_LOG, SPRUCE_LEAVES, Shape.SPRUCE, 6, 3);
        tree(features, "pine", SPRUCE_LOG, SPRUCE_LEAVES, Shape.PINE, 7, 4);
        tree(features, "mega_spruce", SPRUCE_LOG, SPRUCE_LEAVES, Shape.MEGA_SPRUCE, 13, 6);
        tree(features, "jungle_tree", JUNGLE_LOG, JUNGLE_LEAVES, Shape.JUNGLE, 4, 6);
        tree(features, "mega_jungle_tree", JUNGLE_LOG, JUNGLE_LEAVES, Shape.MEGA_JUNGLE, 10, 10);
        tree(features, "acacia", ACACIA_LOG, ACACIA_LEAVES, Shape.ACACIA, 5, 2);
        tree(features, "dark_oak", DARK_OAK_LOG, DARK_OAK_LEAVES, Shape.DARK_OAK, 6, 2);
        tree(features, "pale_oak", PALE_OAK_LOG, PALE_OAK_LEAVES, Shape.DARK_OAK, 6, 3);
        tree(features, "cherry", CHERRY_LOG, CHERRY_LEAVES, Shape.CHERRY, 5, 2);
        tree(features, "mangrove", MANGROVE_LOG, MANGROVE_LEAVES, Shape.MANGROVE, 4, 3);
        tree(features, "azalea_tree", OAK_LOG, AZALEA_LEAVES, Shape.AZALEA, 4, 1);
        features.add(Identifier.withDefaultNamespace("crimson_fungus_planted"), configured(new HugeFungusFeature(CRIMSON_STEM, NETHER_WART_BLOCK, CRIMSON_NYLIUM)));
        features.add(Identifier.withDefaultNamespace("warped_fungus_planted"), configured(new HugeFungusFeature(WARPED_STEM, WARPED_WART_BLOCK, WARPED_NYLIUM)));
        features.add(Identifier.withDefaultNamespace("warm_ocean_vegetation"), configured(new CoralFeature()));

        patch(features, "patch_grass", "short_grass short_grass short_grass fern", 32, 7, 1);
        patch(features, "patch_tall_grass", "tall_grass", 16, 7, 1);
        patch(features, "patch_taiga_grass", "short_grass fern fern large_fern", 32, 7, 1);
        patch(features, "flower_default", PLAIN_FLOWERS, 24, 6, 1);
        patch(features, "flower_forest_flowers", PLAIN_FLOWERS + " allium lily_of_the_valley lilac rose_bush peony", 48, 6, 1);
        patch(features, "flower_meadow", "allium azure_bluet oxeye_daisy cornflower dandelion poppy", 48, 6, 1);
        patch(features, "flower_swamp", "blue_orchid", 16, 6, 1);
        patch(features, "flower_cherry", "pink_petals", 48, 6, 1);
        patch(features, "patch_sunflower", "sunflower", 16, 7, 1);
        patch(features, "patch_dead_bush", "dead_bush", 4, 7, 1);
        patch(features, "patch_cactus", "cactus", 10, 7, 3);
        patch(features, "patch_sugar_cane", "sugar_cane", 20, 4, 3);
        patch(features, "patch_berry_bush", "sweet_berry_bush", 16, 6, 1);
        patch(features, "patch_melon", "melon", 32, 7, 1);
        patch(features, "patch_waterlily", "lily_pad", 10, 7, 1);
        patch(features, "bamboo", "bamboo", 48, 8, 12);
        patch(features, "mushrooms", "brown_mushroom red_mushroom", 16, 6, 1);
        patch(features, "seagrass", "seagrass seagrass tall_seagrass", 48, 8, 1);
        patch(features, "kelp", "kelp", 24, 8, 8);
        patch(features, "sea_pickle", "sea_pickle", 8, 6, 1);
        patch(features, "moss_patch", "moss_carpet", 32, 6, 1);
        patch(features, "pale_moss_patch", "pale_moss_carpet", 32, 6, 1);
        patch(features, "crimson_forest_vegetation", "crimson_roots crimson_roots crimson_fungus", 48, 7, 1);
        patch(features, "warped_forest_vegetation", "warped_roots nether_sprouts warped_fungus", 48, 7, 1);

        Map<String, PlacedFeature> spots = new LinkedHashMap<>();
        place(spots, features, "trees_forest_oak", "oak", 6, 1, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
        place(spots, features, "trees_forest_birch", "birch", 3, 1, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
        place(spots, features, "trees_plains", "oak", 1, 20, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
        place(spots, features, "trees_birch", "birch", 8, 1, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
        place(spots, features, "trees_taiga", "spruce", 8, 1, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
        place(spots, features, "trees_pine", "pine", 2, 1, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
        place(spots, features, "trees_snowy", "spruce", 1, 3, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
        place(spots, features, "trees_mega_spruce", "mega_spruce", 2, 1, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
        place(spots, features, "trees_jungle", "jungle_tree", 12, 1, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
        place(spots, features, "trees_mega_jungle", "mega_jungle_tree", 2, 1, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
        place(spots, features, "trees_sparse_jungle", "jungle_tree", 2, 1, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
        place(spots, features, "trees_savanna", "acacia", 1, 1, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
        place(spots, features, "trees_dark_forest", "dark_oak", 8, 1, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
        place(spots, features, "trees_pale_garden", "pale_oak", 8, 1, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
        place(spots, features, "trees_cherry", "cherry", 6, 1, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
        place(spots, features, "trees_mangrove", "mangrove", 6, 1, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
        place(spots, features, "trees_swamp", "oak", 2, 1, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
        place(spots, features, "trees_windswept", "spruce", 1, 2, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
        place(spots, features, "trees_badlands", "oak", 4, 1, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
        place(spots, features, "trees_lush", "azalea_tree", 1, 4, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
        place(spots, features, "crimson_fungi", "crimson_fungus_planted", 8, 1, Heightmap.Types.MOTION_BLOCKING);
        place(spots, features, "warped_fungi", "warped_fungus_planted", 8, 1, Heightmap.Types.MOTION_BLOCKING);
        place(spots, features, "warm_ocean_vegetation", "warm_ocean_vegetation", 6, 1, Heightmap.Types.OCEAN_FLOOR);
        for (String name : List.of("patch_grass", "patch_tall_grass", "patch_taiga_grass", "flower_default", "flower_forest_flowers", "flower_meadow", "flower_swamp",
                "flower_cherry", "patch_sunflower", "patch_dead_bush", "patch_cactus", "patch_sugar_cane", "patch_berry_bush", "patch_melon", "patch_waterlily",
                "bamboo", "mushrooms", "moss_patch", "pale_moss_patch", "crimson_forest_vegetation", "warped_forest_vegetation"))
            place(spots, features, name, name, 1, 1, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
        for (String name : List.of("seagrass", "kelp", "sea_pickle")) place(spots, features, name, name, 2, 1, Heightmap.Types.OCEAN_FLOOR);
        spots.forEach((name, feature) -> placed.add(Identifier.withDefaultNamespace(name), feature));

        String ocean = "seagrass kelp";
        biome(biomes, placed, "plains", "patch_grass flower_default trees_plains", ANIMALS + ", horse 5 2-6, donkey 1 1-3, " + MONSTERS);
        biome(biomes, placed, "sunflower_plains", "patch_grass patch_sunflower flower_default", ANIMALS + ", horse 5 2-6, donkey 1 1-3, " + MONSTERS);
        biome(biomes, placed, "snowy_plains", "trees_snowy", "rabbit 10 2-3, polar_bear 1 1-2, " + MONSTERS);
        biome(biomes, placed, "ice_spikes", "", "rabbit 10 2-3, polar_bear 1 1-2, " + MONSTERS);
        biome(biomes, placed, "desert", "patch_dead_bush patch_cactus patch_sugar_cane", "rabbit 4 2-3, camel 1 1-1, husk 80 4-4, " + MONSTERS);
        biome(biomes, placed, "swamp", "trees_swamp flower_swamp patch_grass mushrooms patch_waterlily seagrass", ANIMALS + ", frog 10 2-5, " + MONSTERS);
        biome(biomes, placed, "mangrove_swamp", "trees_mangrove patch_grass patch_waterlily seagrass", "frog 10 2-5, tropical_fish 25 8-8, " + MONSTERS);
        biome(biomes, placed, "forest", "trees_forest_oak trees_forest_birch flower_default patch_grass", ANIMALS + ", wolf 5 4-4, " + MONSTERS);
        biome(biomes, placed, "flower_forest", "trees_forest_oak trees_forest_birch flower_forest_flowers patch_grass", ANIMALS + ", rabbit 4 2-3, " + MONSTERS);
        biome(biomes, placed, "birch_forest", "trees_birch flower_default patch_grass", ANIMALS + ", " + MONSTERS);
        biome(biomes, placed, "old_growth_birch_forest", "trees_birch flower_default patch_grass", ANIMALS + ", " + MONSTERS);
        biome(biomes, placed, "dark_forest", "trees_dark_forest mushrooms patch_grass", ANIMALS + ", " + MONSTERS);
        biome(biomes, placed, "pale_garden", "trees_pale_garden pale_moss_patch", "creaking 1 1-1");
        biome(biomes, placed, "old_growth_pine_taiga", "trees_mega_spruce trees_taiga trees_pine patch_taiga_grass patch_berry_bush", ANIMALS + ", wolf 8 4-4, fox 8 2-4, rabbit 4 2-3, " + MONSTERS);
        biome(biomes, placed, "old_growth_spruce_taiga", "trees_mega_spruce trees_taiga patch_taiga_grass patch_berry_bush", ANIMALS + ", wolf 8 4-4, fox 8 2-4, rabbit 4 2-3, " + MONSTERS);
        biome(biomes, placed, "taiga", "trees_taiga trees_pine patch_taiga_grass patch_berry_bush", ANIMALS + ", wolf 8 4-4, fox 8 2-4, rabbit 4 2-3, " + MONSTERS);
        biome(biomes, placed, "snowy_taiga", "trees_taiga trees_pine patch_taiga_grass", "wolf 8 4-4, fox 8 2-4, rabbit 4 2-3, " + MONSTERS);
        biome(biomes, placed, "savanna", "trees_savanna trees_plains patch_tall_grass patch_grass", ANIMALS + ", horse 1 2-6, donkey 1 1-1, armadillo 10 2-3, " + MONSTERS);
        biome(biomes, placed, "savanna_plateau", "trees_savanna patch_tall_grass patch_grass", ANIMALS + ", horse 1 2-6, llama 8 4-4, armadillo 10 2-3, wolf 8 4-8, " + MONSTERS);
        biome(biomes, placed, "windswept_savanna", "trees_savanna patch_grass", ANIMALS + ", armadillo 10 2-3, " + MONSTERS);
        biome(biomes, placed, "windswept_hills", "trees_windswept patch_grass", ANIMALS + ", llama 5 4-6, " + MONSTERS);
        biome(biomes, placed, "windswept_gravelly_hills", "trees_windswept patch_grass", ANIMALS + ", llama 5 4-6, " + MONSTERS);
        biome(biomes, placed, "windswept_forest", "trees_taiga trees_forest_oak patch_grass", ANIMALS + ", llama 5 4-6, " + MONSTERS);
        biome(biomes, placed, "jungle", "trees_jungle trees_mega_jungle patch_grass patch_melon", ANIMALS + ", parrot 40 1-2, ocelot 2 1-3, panda 1 1-2, " + MONSTERS);
        biome(biomes, placed, "sparse_jungle", "trees_sparse_jungle patch_grass patch_melon", ANIMALS + ", wolf 8 2-4, " + MONSTERS);
        biome(biomes, placed, "bamboo_jungle", "trees_mega_jungle trees_jungle bamboo patch_grass", ANIMALS + ", parrot 40 1-2, panda 80 1-2, ocelot 2 1-1, " + MONSTERS);
        biome(biomes, placed, "badlands", "patch_dead_bush patch_cactus", "armadillo 6 1-2, " + MONSTERS);
        biome(biomes, placed, "eroded_badlands", "patch_dead_bush patch_cactus", "armadillo 6 1-2, " + MONSTERS);
        biome(biomes, placed, "wooded_badlands", "trees_badlands patch_grass patch_dead_bush", "armadillo 6 1-2, " + MONSTERS);
        biome(biomes, placed, "meadow", "flower_meadow patch_grass", "donkey 1 1-2, rabbit 2 2-6, sheep 2 2-4, " + MONSTERS);
        biome(biomes, placed, "cherry_grove", "trees_cherry flower_cherry patch_grass", "pig 1 1-2, rabbit 2 2-6, sheep 2 2-4, " + MONSTERS);
        biome(biomes, placed, "grove", "trees_taiga", "wolf 1 1-1, rabbit 8 2-3, fox 4 2-4, " + MONSTERS);
        biome(biomes, placed, "snowy_slopes", "", "rabbit 4 2-3, goat 5 1-3, " + MONSTERS);
        biome(biomes, placed, "frozen_peaks", "", "goat 5 1-3, " + MONSTERS);
        biome(biomes, placed, "jagged_peaks", "", "goat 5 1-3, " + MONSTERS);
        biome(biomes, placed, "stony_peaks", "", MONSTERS);
        biome(biomes, placed, "river", "seagrass patch_sugar_cane patch_grass", "squid 2 1-4, salmon 5 1-5, drowned 100 1-1, " + MONSTERS);
        biome(biomes, placed, "frozen_river", "seagrass", "squid 2 1-4, salmon 5 1-5, " + MONSTERS);
        biome(biomes, placed, "beach", "patch_sugar_cane", "turtle 5 2-5, " + MONSTERS);
        biome(biomes, placed, "snowy_beach", "", MONSTERS);
        biome(biomes, placed, "stony_shore", "", MONSTERS);
        biome(biomes, placed, "warm_ocean", "warm_ocean_vegetation seagrass sea_pickle", "squid 10 4-4, tropical_fish 25 8-8, pufferfish 15 1-3, dolphin 2 1-2, nautilus 1 1-1, drowned 5 1-1");
        biome(biomes, placed, "lukewarm_ocean", ocean + " sea_pickle", "squid 10 1-2, tropical_fish 25 8-8, pufferfish 15 1-3, dolphin 2 1-2, cod 15 3-6, nautilus 1 1-1, drowned 5 1-1");
        biome(biomes, placed, "deep_lukewarm_ocean", ocean + " sea_pickle", "squid 8 1-2, tropical_fish 25 8-8, pufferfish 15 1-3, dolphin 2 1-2, cod 8 3-6, nautilus 1 1-1, drowned 5 1-1");
        biome(biomes, placed, "ocean", ocean, "squid 1 1-4, cod 10 3-6, dolphin 1 1-2, nautilus 1 1-1, drowned 5 1-1");
        biome(biomes, placed, "deep_ocean", ocean, "squid 1 1-4, cod 10 3-6, dolphin 1 1-2, nautilus 1 1-1, drowned 5 1-1");
        biome(biomes, placed, "cold_ocean", ocean, "squid 3 1-4, cod 15 3-6, salmon 15 1-5, nautilus 1 1-1, drowned 5 1-1");
        biome(biomes, placed, "deep_cold_ocean", ocean, "squid 3 1-4, cod 15 3-6, salmon 15 1-5, nautilus 1 1-1, drowned 5 1-1");
        biome(biomes, placed, "frozen_ocean", "", "squid 1 1-4, salmon 15 1-5, polar_bear 1 1-2, nautilus 1 1-1, drowned 5 1-1");
        biome(biomes, placed, "deep_frozen_ocean", "", "squid 1 1-4, salmon 15 1-5, polar_bear 1 1-2, nautilus 1 1-1, drowned 5 1-1");
        biome(biomes, placed, "mushroom_fields", "mushrooms", "mooshroom 8 4-8");
        biome(biomes, placed, "lush_caves", "trees_lush moss_patch", "axolotl 10 4-6, tropical_fish 25 8-8, " + MONSTERS);
        biome(biomes, placed, "dripstone_caves", "", "drowned 95 4-4, " + MONSTERS);
        biome(biomes, placed, "deep_dark", "", "");
        biome(biomes, placed, "nether_wastes", "mushrooms", "ghast 50 4-4, zombified_piglin 100 4-4, magma_cube 2 4-4, enderman 1 4-4, piglin 15 4-4, strider 60 1-2");
        biome(biomes, placed, "crimson_forest", "crimson_fungi crimson_forest_vegetation", "zombified_piglin 1 2-4, hoglin 9 3-4, piglin 5 3-4, strider 60 1-2");
        biome(biomes, placed, "warped_forest", "warped_fungi warped_forest_vegetation", "enderman 1 4-4, strider 60 1-2");
        biome(biomes, placed, "soul_sand_valley", "", "skeleton 20 5-5, ghast 50 4-4, enderman 1 4-4, strider 60 1-2");
        biome(biomes, placed, "basalt_deltas", "", "ghast 40 1-1, magma_cube 100 2-5, strider 60 1-2");
        for (String end : List.of("the_end", "end_highlands", "end_midlands", "small_end_islands", "end_barrens")) biome(biomes, placed, end, "", "enderman 10 4-4");

        access.add(features);
        access.add(placed);
        access.add(biomes);
        List<Holder<Biome>> surface = new ArrayList<>(), caves = new ArrayList<>();
        // Surface and cave biomes are handed out as fixed ordered lists for bands. Minecraft's
        // overworld picks biomes from climate noise parameters instead.
        SURFACE.forEach(name -> surface.add(biomes.get(Identifier.withDefaultNamespace(name)).orElseThrow()));
        CAVES.forEach(name -> caves.add(biomes.get(Identifier.withDefaultNamespace(name)).orElseThrow()));
        return List.of(surface, caves);
    }

    /**
     * Each feature object carries its own parameters, and the config slot is left null.
     * Minecraft's features are shared instances that read their parameters from the configuration.
     */
    private static ConfiguredFeature<?, ?> configured(Feature<Void> feature) { return new ConfiguredFeature<>(feature, null); }

    private static void tree(MappedRegistry<ConfiguredFeature<?, ?>> features, String name, Block log, Block leaves, Shape shape, int base, int random) {
        features.add(Identifier.withDefaultNamespace(name), configured(new TreeFeature(log, leaves, shape, base, random)));
    }

    private static void patch(MappedRegistry<ConfiguredFeature<?, ?>> features, String name, String blocks, int tries, int spread, int maxHeight) {
        List<Block> list = new ArrayList<>();
        for (String id : blocks.split(" ")) list.add(BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(id)));
        features.add(Identifier.withDefaultNamespace(name), configured(new PatchFeature(list, tries, spread, maxHeight)));
    }

    /**
     * Count, rarity and heightmap are plain fields of the placed feature here. Minecraft's placed
     * feature holds a list of placement modifiers instead.
     */
    private static void place(Map<String, PlacedFeature> spots, MappedRegistry<ConfiguredFeature<?, ?>> features, String name, String feature, int count, int rarity, Heightmap.Types heightmap) {
        spots.put(name, new PlacedFeature(features.get(Identifier.withDefaultNamespace(feature)).orElseThrow(), count, rarity, heightmap));
    }

    /** A biome with its vegetal features and natural spawns ("mob weight min-max", comma-separated). */
    private static void biome(MappedRegistry<Biome> biomes, MappedRegistry<PlacedFeature> placed, String name, String vegetal, String spawns) {
        List<HolderSet<PlacedFeature>> steps = new ArrayList<>();
        for (GenerationStep.Decoration step : GenerationStep.Decoration.values()) {
            List<Holder<PlacedFeature>> list = new ArrayList<>();
            // Only the vegetal step gets features, so every other generation step is an empty set.
            // Minecraft's biomes also fill steps such as ores and lakes.
            if (step == GenerationStep.Decoration.VEGETAL_DECORATION && !vegetal.isBlank())
                for (String id : vegetal.split(" ")) list.add(placed.get(Identifier.withDefaultNamespace(id)).orElseThrow());
            steps.add(HolderSet.direct(list));
        }
        MobSpawnSettings.Builder mobs = new MobSpawnSettings.Builder();
        if (!spawns.isBlank()) for (String entry : spawns.split(",\\s*")) {
            String[] part = entry.trim().split(" ");
            // This entity-type registry is not defaulted, so an unknown mob name gives null and
            // fails at getCategory. Minecraft's entity-type registry falls back to pig.
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace(part[0]));
            String[] count = part[2].split("-");
            mobs.addSpawn(type.getCategory(), Integer.parseInt(part[1]), type, Integer.parseInt(count[0]), Integer.parseInt(count[1]));
        }
        biomes.add(Identifier.withDefaultNamespace(name), new Biome(new BiomeGenerationSettings(steps),
                new EnvironmentAttributeMap(Map.of(EnvironmentAttributes.NATURAL_MOB_SPAWNS, mobs.build()))));
    }
}
