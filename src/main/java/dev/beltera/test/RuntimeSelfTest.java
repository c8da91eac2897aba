/*
 * Runs the production biome mutation and natural filler on flattened patches of the live
 * overworld, then asserts block counts for each biome and intensity mode, and throws on the first
 * mismatch. Each scenario builds a Project over a set of 4x4 cells with project or projectSquare,
 * flattens those columns with resetFlat, and drives BiomeMutator and then Naturalizer to
 * completion in finish. It then counts blocks inside the region to fill a Result. run orders the
 * scenarios and compares their Results, hands the same level to four further self-test classes,
 * and finally schedules a server halt. Each scenario uses its own base position, at least 96
 * blocks from every other one along X or Z.
 */
package dev.beltera.test;

import dev.beltera.BelteRa;
import dev.beltera.conversion.BiomeMutator;
import dev.beltera.naturalize.Naturalizer;
import dev.beltera.platform.NativeWorldgen;
import dev.beltera.profile.Profile;
import dev.beltera.profile.Profiles;
import dev.beltera.project.Project;
import dev.beltera.region.Cell;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Automated in-world acceptance harness. It runs the production biome mutation and filler steps on a real level. */
public final class RuntimeSelfTest {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private RuntimeSelfTest() {}

    /**
     * Needs a server whose overworld is available. Any failure, including the checks below, is
     * logged and rethrown wrapped, so the caller sees one IllegalStateException.
     */
    public static void run(MinecraftServer server) {
        ServerLevel level = server.overworld();
        try {
            // Fewer than 60 loaded profiles is taken as a sign that profile loading has not
            // happened yet. The test stops here rather than failing on a missing profile later.
            if (Profiles.all.size() < 60) throw new IllegalStateException("Profiles are not loaded: " + Profiles.all.size());
            BelteRa.LOG.warn("BELTERA SELFTEST START — production SurfaceFiller, real ServerLevel");
            // Every patch shares this height, 35 below the level's max Y; for example, a max Y of
            // 320 gives y = 285. resetFlat builds dirt from y - 10 and clears air from y + 1 up to
            // the max Y, so the patches sit high above normal terrain.
            int y = level.getMaxY() - 35;

            // The four forest modes lie along X at z = 256 with consecutive seeds, so the later
            // density comparisons set neighbouring runs against each other.
            Result lowForest = forest(level, new BlockPos(160, y, 256), "LOW", 41216L);
            Result mediumForest = forest(level, new BlockPos(256, y, 256), "MEDIUM", 41217L);
            Result highForest = forest(level, new BlockPos(352, y, 256), "HIGH", 41218L);
            Result aggressiveForest = forest(level, new BlockPos(448, y, 256), "AGGRESSIVE", 41219L);
            // The dappled forest scenario runs only when its profile is loaded. It throws on
            // failure itself and returns no Result.
            if (Profiles.all.containsKey("minecraft:dappled_forest")) dappledForest(level, new BlockPos(736, y, 448));

            check(lowForest.plants >= 5, "Low forest must still add a visible light touch", lowForest);
            check(mediumForest.logs >= 4, "Medium forest must create visible trees", mediumForest);
            check(mediumForest.plants >= 20, "Medium forest must create visible floor vegetation", mediumForest);
            check(highForest.logs >= 4, "High forest must retain a real canopy", highForest);
            check(highForest.plants >= mediumForest.plants + 8, "High forest must be visibly denser than Medium", highForest);
            // Aggressive must reach the larger of 24 and 82% of High, rounded down. If High has 40
            // logs, floor(32.8) = 32 is required; if High has 20, floor(16.4) = 16 is below 24, so
            // 24 applies.
            check(aggressiveForest.logs >= Math.max(24, (int) Math.floor(highForest.logs * .82)),
                    "Aggressive forest must retain a substantial natural canopy", aggressiveForest);
            check(aggressiveForest.plants >= Math.max(20, (int) Math.floor(highForest.plants * .82)),
                    "Aggressive forest must keep a healthy floor without requiring plant spam", aggressiveForest);

            Result mediumSavanna = sandToSavanna(level, new BlockPos(160, y, 448), "MEDIUM", 41280L);
            Result highSavanna = sandToSavanna(level, new BlockPos(256, y, 448), "HIGH", 41281L);
            Result aggressiveSavanna = sandToSavanna(level, new BlockPos(352, y, 448), "AGGRESSIVE", 41282L);
            // projectSquare with side 32 covers 8x8 cells, or 32x32 = 1024 columns. These
            // thresholds are therefore about 49%, 74% and 91% of the sand top replaced.
            check(mediumSavanna.groundChanges >= 500, "Medium Savanna must visibly replace foreign desert ground", mediumSavanna);
            check(highSavanna.groundChanges >= 760, "High Savanna must replace most foreign desert ground", highSavanna);
            check(aggressiveSavanna.groundChanges >= 930, "Aggressive Savanna must overwhelmingly replace foreign desert ground", aggressiveSavanna);

            Result mediumBadlands = flatBadlands(level, new BlockPos(448, y, 448), 41296L);
            // For this Result, plants holds the red sand count on the top layer, so 1000 of 1024
            // columns must be red sand.
            check(mediumBadlands.plants >= 1000, "Medium Badlands must form one coherent red-sand top instead of a checkerboard", mediumBadlands);
            Result fillOff = fillDisabled(level, new BlockPos(544, y, 448), 41297L);
            // With autoFill and tree cleanup off, all four filler counters must stay at zero while
            // the biome still converts.
            check(fillOff.groundChanges == 0 && fillOff.waterChanges == 0 && fillOff.generatedTrees == 0 && fillOff.generatedPlants == 0,
                    "Fill Off must perform biome conversion without terrain/ecology generation", fillOff);
            // Here foreignTreeBlocks is the count of spruce blocks left from the tree placed
            // before finishing.
            Result cleanupOnly = fillDisabledTreeCleanup(level, new BlockPos(640, y, 448), 41298L);
            check(cleanupOnly.foreignTreeBlocks == 0 && cleanupOnly.groundChanges == 0 && cleanupOnly.waterChanges == 0 && cleanupOnly.generatedPlants == 0,
                    "Fill Off + tree cleanup must remove incompatible trees without running the filler", cleanupOnly);

            // Oceans use the 11-cell project shape, and every ocean Result puts the water counted
            // outside the region into foreignTreeBlocks.
            Result lowOcean = ocean(level, new BlockPos(160, y, 352), "LOW", 41472L, "minecraft:lukewarm_ocean");
            Result mediumOcean = ocean(level, new BlockPos(256, y, 352), "MEDIUM", 41473L, "minecraft:lukewarm_ocean");
            Result highOcean = ocean(level, new BlockPos(352, y, 352), "HIGH", 41474L, "minecraft:lukewarm_ocean");
            Result aggressiveOcean = ocean(level, new BlockPos(448, y, 352), "AGGRESSIVE", 41475L, "minecraft:lukewarm_ocean");
            check(lowOcean.water > 0, "Low ocean must make a coherent but light water treatment", lowOcean);
            check(mediumOcean.water >= 90, "Medium ocean must carve a substantial water body", mediumOcean);
            check(mediumOcean.plants >= 10, "Medium ocean must create aquatic vegetation", mediumOcean);
            check(highOcean.water >= mediumOcean.water + 20, "High ocean must be more transformed than Medium", highOcean);
            check(aggressiveOcean.water >= highOcean.water + 5,
                    "Aggressive ocean must remain at least slightly more transformed than High without forcing spill-prone overfill",
                    aggressiveOcean);
            check(aggressiveOcean.plants >= mediumOcean.plants + 10, "Aggressive ocean must have more aquatic vegetation than Medium", aggressiveOcean);
            // foreignTreeBlocks for these ocean Results is the water found in a 2-block ring just
            // outside the region's bounding box.
            check(mediumOcean.foreignTreeBlocks == 0 && highOcean.foreignTreeBlocks == 0 && aggressiveOcean.foreignTreeBlocks == 0,
                    "Generated water must remain inside the selected biome footprint", aggressiveOcean);

            // specials counts coral and magma blocks between y - 10 and y + 2.
            Result warm = ocean(level, new BlockPos(544, y, 352), "AGGRESSIVE", 41476L, "minecraft:warm_ocean");
            check(warm.specials >= 8, "Aggressive Warm Ocean must place characteristic coral/magma features", warm);

            Result jungle = dryJungle(level, new BlockPos(544, y, 256), 41552L);
            check(jungle.water == 0 && jungle.waterChanges == 0, "Dry Jungle finishing must not invent a patterned lake", jungle);
            check(jungle.logs >= 4, "Aggressive Jungle must create real jungle canopy", jungle);
            // specials holds 1 when a 2x2 jungle trunk was found. Only when it is 0 does a second
            // region, at a new base and seed, get a retry.
            Result bamboo = bambooJungle(level, new BlockPos(640, y, 256), 41568L);
            Result bambooRetry = null;
            if (bamboo.specials < 1) bambooRetry = bambooJungle(level, new BlockPos(736, y, 256), 41569L);
            check(bamboo.logs >= 8, "Bamboo Jungle must create real jungle trees", bamboo);
            // Keep the vegetation guard bounded so a runaway native replay still fails.
            check(bamboo.plants <= 1200, "Bamboo Jungle native replay must be bounded; a lucky vanilla patch must not explode into thousands of plants", bamboo);
            // The retry, when it ran, must keep the same 1200 cap on summed bamboo, vines and
            // floor plants.
            if (bambooRetry != null) check(bambooRetry.plants <= 1200, "Bamboo Jungle retry must keep the same bounded vegetation rule", bambooRetry);
            // Native jungle tree placement is a chance feature. Evaluate the 2x2 support on a fresh
            // independent region so one unlucky vanilla roll cannot make the acceptance signal false.
            check(bamboo.specials >= 1 || bambooRetry != null && bambooRetry.specials >= 1,
                    "Bamboo Jungle mega-tree support must produce a 2x2 trunk across independent vanilla-style rolls", bambooRetry == null ? bamboo : bambooRetry);
            Result cherry = cherryCleanup(level, new BlockPos(640, y, 352), 41729L);
            check(cherry.foreignTreeBlocks == 0, "Aggressive Cherry Grove must remove a contained incompatible spruce as a whole", cherry);
            check(cherry.logs >= 4, "Aggressive Cherry Grove must replace missing canopy with cherry trees", cherry);
            check(cherry.plants >= 20, "Aggressive Cherry Grove must fill visible petals/grass", cherry);

            // These suites run only after every check above has passed, and all of them share the
            // same overworld.
            ReleaseSelfTest.run(level);
            TreeCleanupSelfTest.run(level);
            ArrivalSelfTest.run(level);
            BiomeConversionSelfTest.run(level);
            BelteRa.LOG.warn("BELTERA SELFTEST PASS — LowForest={} MediumForest={} HighForest={} AggressiveForest={} MediumSavanna={} HighSavanna={} AggressiveSavanna={} MediumBadlands={} FillOff={} CleanupOnly={} LowOcean={} MediumOcean={} HighOcean={} AggressiveOcean={} WarmOcean={} Jungle={} Bamboo={} BambooRetry={} Cherry={}",
                    lowForest, mediumForest, highForest, aggressiveForest, mediumSavanna, highSavanna, aggressiveSavanna,
                    mediumBadlands, fillOff, cleanupOnly, lowOcean, mediumOcean, highOcean, aggressiveOcean, warm, jungle, bamboo, bambooRetry, cherry);
            // The halt is queued on the server's executor only on success. On failure the
            // exception goes to the caller instead.
            server.execute(() -> server.halt(false));
        } catch (Throwable t) {
            // Catching Throwable also logs Errors before they are wrapped.
            BelteRa.LOG.error("BELTERA SELFTEST FAILED", t);
            throw new IllegalStateException("Biome Creator runtime self-test failed", t);
        }
    }

    /**
     * Some fields carry scenario-specific meanings. plants holds the red sand or sand count for
     * the flat scenarios. specials is a 0/1 trunk flag for bamboo. foreignTreeBlocks holds outside
     * water for oceans. The last five fields are copied from the project's natural change counters
     * after finishing.
     */
    private record Result(String name, int logs, int plants, int water, int specials, int foreignTreeBlocks,
                          int generatedTrees, int generatedPlants, int groundChanges, int waterChanges, int specialChanges) {}

    /**
     * Counts oak and birch logs from y to y + 22, and floor plants in the four layers from y to y
     * + 3.
     */
    private static Result forest(ServerLevel level, BlockPos base, String mode, long seed) {
        // Use a square volume for natural-filler acceptance.
        Project p = projectSquare("minecraft:forest", base, mode, seed, 32);
        // With grass false, the top layer at y - 1 is a grass block and every layer from y upward
        // is air, so all vegetation counted later comes from the filler.
        resetFlat(level, p, base.getY(), false);
        finish(level, p, 5000);
        int logs = count(p, level, base.getY(), base.getY() + 22, Blocks.OAK_LOG, Blocks.BIRCH_LOG);
        int plants = count(p, level, base.getY(), base.getY() + 3, Blocks.SHORT_GRASS, Blocks.TALL_GRASS, Blocks.DANDELION,
                Blocks.POPPY, Blocks.OXEYE_DAISY, Blocks.CORNFLOWER, Blocks.AZURE_BLUET, Blocks.ALLIUM,
                Blocks.BROWN_MUSHROOM, Blocks.RED_MUSHROOM);
        return new Result(mode + " Forest", logs, plants, 0, 0, 0, p.naturalTreeChanges, p.naturalPlantChanges,
                p.naturalGroundChanges, p.naturalWaterChanges, p.naturalSpecialChanges);
    }

    /**
     * Checks that the biome's blocks, placed tree feature and fox spawn entry are present before
     * it grows anything. Then it requires at least 4 poplar logs and 12 coloured leaves within 30
     * blocks above y.
     */
    private static void dappledForest(ServerLevel level, BlockPos base) {
        Project project = projectSquare("minecraft:dappled_forest", base, "MEDIUM", 41220L, 32);
        // The block registry falls back to air for an unknown id, so an air result here means the
        // block is missing.
        var blocks = BuiltInRegistries.BLOCK;
        Block poplarLog = blocks.getValue(Identifier.parse("minecraft:poplar_log"));
        Block red = blocks.getValue(Identifier.parse("minecraft:red_poplar_leaves"));
        Block orange = blocks.getValue(Identifier.parse("minecraft:orange_poplar_leaves"));
        Block yellow = blocks.getValue(Identifier.parse("minecraft:yellow_poplar_leaves"));
        if (poplarLog == Blocks.AIR || red == Blocks.AIR || orange == Blocks.AIR || yellow == Blocks.AIR)
            throw new IllegalStateException("Dappled Forest profile was packaged for a game without its native blocks");
        // orElseThrow aborts the whole self-test when this placed feature is not registered.
        var featureRef = level.registryAccess().lookupOrThrow(Registries.PLACED_FEATURE)
                .get(Identifier.parse("minecraft:trees_dappled_forest")).orElseThrow();
        if (!NativeWorldgen.treeFeature(featureRef.value()))
            throw new IllegalStateException("Dappled Forest native tree feature was not recognized");
        Biome biome = level.registryAccess().lookupOrThrow(Registries.BIOME)
                .get(Identifier.parse(project.biome)).orElseThrow().value();
        var fox = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse("minecraft:fox"));
        NativeWorldgen.SpawnRule spawn = NativeWorldgen.spawnRule(biome, fox);
        // The biome's fox spawn entry must exist, with a group size of exactly 2 to 4.
        if (spawn == null || spawn.min() != 2 || spawn.max() != 4)
            throw new IllegalStateException("Dappled Forest environmental fox spawn settings were not read correctly: " + spawn);
        resetFlat(level, project, base.getY(), false);
        finish(level, project, 7000);
        int logs = count(project, level, base.getY(), base.getY() + 30, poplarLog);
        int leaves = count(project, level, base.getY(), base.getY() + 30, red, orange, yellow);
        if (logs < 4 || leaves < 12)
            throw new IllegalStateException("Dappled Forest must grow native poplar canopy: logs=" + logs + " leaves=" + leaves);
        BelteRa.LOG.warn("BELTERA DAPPLED FOREST SELFTEST PASS — poplarLogs={} canopy={} foxRange={}-{}",
                logs, leaves, spawn.min(), spawn.max());
    }

    /**
     * A sand top under a savanna profile gives the filler foreign ground to replace. groundChanges
     * is what run checks, and acacia logs and grass are recorded for the log.
     */
    private static Result sandToSavanna(ServerLevel level, BlockPos base, String mode, long seed) {
        Project p = projectSquare("minecraft:savanna", base, mode, seed, 32);
        resetFlat(level, p, base.getY(), false, Blocks.SAND);
        finish(level, p, 7000);
        int acacia = count(p, level, base.getY(), base.getY() + 24, Blocks.ACACIA_LOG);
        int plants = count(p, level, base.getY(), base.getY() + 3, Blocks.SHORT_GRASS, Blocks.TALL_GRASS);
        return new Result(mode + " Savanna from sand", acacia, plants, 0, 0, 0, p.naturalTreeChanges,
                p.naturalPlantChanges, p.naturalGroundChanges, p.naturalWaterChanges, p.naturalSpecialChanges);
    }

    /**
     * Only the top layer at y - 1 is counted, so red sand placed deeper does not raise the score.
     */
    private static Result flatBadlands(ServerLevel level, BlockPos base, long seed) {
        Project p = projectSquare("minecraft:badlands", base, "MEDIUM", seed, 32);
        resetFlat(level, p, base.getY(), false, Blocks.GRASS_BLOCK);
        finish(level, p, 7000);
        int redSand = count(p, level, base.getY() - 1, base.getY() - 1, Blocks.RED_SAND);
        return new Result("MEDIUM flat Badlands", 0, redSand, 0, 0, 0, p.naturalTreeChanges,
                p.naturalPlantChanges, p.naturalGroundChanges, p.naturalWaterChanges, p.naturalSpecialChanges);
    }

    /**
     * Both filler switches are off, and the step limit of 500 is the lowest used here. The sand
     * left on the top layer is stored in plants.
     */
    private static Result fillDisabled(ServerLevel level, BlockPos base, long seed) {
        Project p = projectSquare("minecraft:forest", base, "AGGRESSIVE", seed, 32);
        p.autoFill = false;
        p.cleanupIncompatibleTrees = false;
        resetFlat(level, p, base.getY(), false, Blocks.SAND);
        finish(level, p, 500);
        int sand = count(p, level, base.getY() - 1, base.getY() - 1, Blocks.SAND);
        return new Result("Fill Off", 0, sand, 0, 0, 0, p.naturalTreeChanges,
                p.naturalPlantChanges, p.naturalGroundChanges, p.naturalWaterChanges, p.naturalSpecialChanges);
    }

    /**
     * A desert profile over sand, with only tree cleanup on, must remove a spruce placed at the
     * base before finishing.
     */
    private static Result fillDisabledTreeCleanup(ServerLevel level, BlockPos base, long seed) {
        Project p = projectSquare("minecraft:desert", base, "AGGRESSIVE", seed, 32);
        p.autoFill = false;
        p.cleanupIncompatibleTrees = true;
        resetFlat(level, p, base.getY(), false, Blocks.SAND);
        // The spruce seed is derived from the scenario seed. A false return means no tree was
        // placed, and the test stops before finishing.
        boolean spruce = NativeWorldgen.placeTree(level, TreeFeatures.SPRUCE, base, seed ^ 0x4dL);
        if (!spruce) throw new IllegalStateException("Could not create Fill-Off cleanup spruce");
        finish(level, p, 4000);
        int foreign = count(p, level, base.getY(), base.getY() + 24, Blocks.SPRUCE_LOG, Blocks.SPRUCE_LEAVES);
        return new Result("Fill Off + cleanup", 0, 0, 0, 0, foreign, p.naturalTreeChanges,
                p.naturalPlantChanges, p.naturalGroundChanges, p.naturalWaterChanges, p.naturalSpecialChanges);
    }

    /**
     * Uses the small 11-cell shape. Water is counted from y - 6 to y + 4, which covers the dirt
     * fill where a lake could be carved.
     */
    private static Result dryJungle(ServerLevel level, BlockPos base, long seed) {
        Project p = project("minecraft:jungle", base, "AGGRESSIVE", seed);
        resetFlat(level, p, base.getY(), false);
        finish(level, p, 7000);
        int logs = count(p, level, base.getY(), base.getY() + 34, Blocks.JUNGLE_LOG);
        int plants = count(p, level, base.getY(), base.getY() + 10, Blocks.FERN, Blocks.LARGE_FERN,
                Blocks.SHORT_GRASS, Blocks.BAMBOO, Blocks.VINE, Blocks.COCOA, Blocks.MELON);
        int water = countWater(p, level, base.getY() - 6, base.getY() + 4);
        return new Result("Aggressive dry Jungle", logs, plants, water, 0, 0, p.naturalTreeChanges,
                p.naturalPlantChanges, p.naturalGroundChanges, p.naturalWaterChanges, p.naturalSpecialChanges);
    }

    /**
     * Has the largest step budget, 12000. The trunk search covers only the lowest five layers, y
     * to y + 4, where a 2x2 trunk starts.
     */
    private static Result bambooJungle(ServerLevel level, BlockPos base, long seed) {
        Project p = projectSquare("minecraft:bamboo_jungle", base, "AGGRESSIVE", seed, 32);
        resetFlat(level, p, base.getY(), false);
        finish(level, p, 12000);
        int logs = count(p, level, base.getY(), base.getY() + 36, Blocks.JUNGLE_LOG);
        int bamboo = count(p, level, base.getY(), base.getY() + 18, Blocks.BAMBOO);
        int vines = count(p, level, base.getY(), base.getY() + 18, Blocks.VINE);
        int floorPlants = count(p, level, base.getY(), base.getY() + 3,
                Blocks.FERN, Blocks.LARGE_FERN, Blocks.SHORT_GRASS);
        // Bamboo, vines and floor plants are summed into the one figure that the 1200 cap in run
        // checks.
        int plants = bamboo + vines + floorPlants;
        BelteRa.LOG.info("Bamboo Jungle vegetation breakdown: bamboo={} vines={} floor={}",
                bamboo, vines, floorPlants);
        int mega = hasTwoByTwoLogs(p, level, base.getY(), base.getY() + 4, Blocks.JUNGLE_LOG) ? 1 : 0;
        return new Result("Aggressive Bamboo Jungle", logs, plants, 0, mega, 0, p.naturalTreeChanges,
                p.naturalPlantChanges, p.naturalGroundChanges, p.naturalWaterChanges, p.naturalSpecialChanges);
    }

    /**
     * The floor is dirt from y - 10 up, so any water counted in y - 10 to y + 2 was carved or
     * placed during finishing.
     */
    private static Result ocean(ServerLevel level, BlockPos base, String mode, long seed, String biome) {
        Project p = project(biome, base, mode, seed);
        resetFlat(level, p, base.getY(), false);
        finish(level, p, 8000);
        int water = countWater(p, level, base.getY() - 10, base.getY() + 2);
        int plants = count(p, level, base.getY() - 10, base.getY() + 2, Blocks.SEAGRASS, Blocks.TALL_SEAGRASS,
                Blocks.KELP, Blocks.KELP_PLANT, Blocks.SEA_PICKLE);
        int specials = count(p, level, base.getY() - 10, base.getY() + 2,
                Blocks.TUBE_CORAL, Blocks.BRAIN_CORAL, Blocks.BUBBLE_CORAL, Blocks.FIRE_CORAL, Blocks.HORN_CORAL,
                Blocks.TUBE_CORAL_BLOCK, Blocks.BRAIN_CORAL_BLOCK, Blocks.BUBBLE_CORAL_BLOCK,
                Blocks.FIRE_CORAL_BLOCK, Blocks.HORN_CORAL_BLOCK, Blocks.MAGMA_BLOCK);
        // Uses a 2-block ring; for the 11-cell shape, the box is 12 by 16 blocks.
        int outsideWater = countOutsideWater(p, level, base.getY() - 10, base.getY() + 2, 2);
        return new Result(mode + " " + biome, 0, plants, water, specials, outsideWater, p.naturalTreeChanges,
                p.naturalPlantChanges, p.naturalGroundChanges, p.naturalWaterChanges, p.naturalSpecialChanges);
    }

    /**
     * The spruce uses a fixed seed of 77 and is placed before finishing, so the cleanup must
     * remove it as a whole tree.
     */
    private static Result cherryCleanup(ServerLevel level, BlockPos base, long seed) {
        Project p = project("minecraft:cherry_grove", base, "AGGRESSIVE", seed);
        resetFlat(level, p, base.getY(), false);
        boolean spruce = NativeWorldgen.placeTree(level, TreeFeatures.SPRUCE, base, 77L);
        if (!spruce) throw new IllegalStateException("Could not create cleanup-test spruce");
        finish(level, p, 6000);
        int foreign = count(p, level, base.getY(), base.getY() + 24, Blocks.SPRUCE_LOG, Blocks.SPRUCE_LEAVES);
        int logs = count(p, level, base.getY(), base.getY() + 24, Blocks.CHERRY_LOG);
        int plants = count(p, level, base.getY(), base.getY() + 3, Blocks.PINK_PETALS, Blocks.SHORT_GRASS, Blocks.TALL_GRASS);
        return new Result("Aggressive Cherry", logs, plants, 0, 0, foreign, p.naturalTreeChanges,
                p.naturalPlantChanges, p.naturalGroundChanges, p.naturalWaterChanges, p.naturalSpecialChanges);
    }

    /**
     * Builds a 3x3 block of cells around the base cell plus two more at z + 2 (x 0 and 1), 11
     * cells or 176 columns in all. The base cell comes from Cell.at.
     */
    private static Project project(String biome, BlockPos base, String mode, long seed) {
        Profile profile = Profiles.all.get(biome);
        if (profile == null) throw new IllegalStateException("Missing profile " + biome);
        Project p = Project.create(UUID.randomUUID(), profile, base.getX(), base.getY(), base.getZ(), seed, 0L, "SMALL", mode);
        var center = Cell.at(base.getX(), base.getY(), base.getZ(), false);
        for (int[] o : new int[][]{{-1,-1},{0,-1},{1,-1},{-1,0},{0,0},{1,0},{-1,1},{0,1},{1,1},{0,2},{1,2}})
            p.region.add(center.offset(o[0], 0, o[1]));
        return p;
    }

    /**
     * Cells are 4x4 columns at cell y 0, and the square spans side blocks centred on the base. A
     * non-multiple of 4 side or base rounds outward through floorDiv.
     */
    private static Project projectSquare(String biome, BlockPos base, String mode, long seed, int side) {
        Profile profile = Profiles.all.get(biome);
        if (profile == null) throw new IllegalStateException("Missing profile " + biome);
        Project p = Project.create(UUID.randomUUID(), profile, base.getX(), base.getY(), base.getZ(), seed, 0L, "SMALL", mode);
        // For example, with base X 160 and side 32: floorDiv(144, 4) = 36 and floorDiv(175, 4) =
        // 43, which gives 8 cells covering X 144 to 175.
        int minX = Math.floorDiv(base.getX() - side / 2, 4);
        int maxX = Math.floorDiv(base.getX() + side / 2 - 1, 4);
        int minZ = Math.floorDiv(base.getZ() - side / 2, 4);
        int maxZ = Math.floorDiv(base.getZ() + side / 2 - 1, 4);
        for (int cx = minX; cx <= maxX; cx++) for (int cz = minZ; cz <= maxZ; cz++) p.region.add(new Cell(cx, 0, cz));
        return p;
    }

    /**
     * Defaults the top layer to a grass block.
     */
    private static void resetFlat(ServerLevel level, Project p, int y, boolean grass) { resetFlat(level, p, y, grass, Blocks.GRASS_BLOCK); }
    private static void resetFlat(ServerLevel level, Project p, int y, boolean grass, Block topBlock) {
        // Every region column's recorded surface height becomes y - 1, which matches the top block
        // placed below, so the filler sees a flat surface.
        p.heights.clear();
        for (var cell : p.region) p.heights.put(Project.column(cell), y - 1);
        for (var cell : p.region) for (int dx = 0; dx < 4; dx++) for (int dz = 0; dz < 4; dz++) {
            int x = cell.x() * 4 + dx, z = cell.z() * 4 + dz;
            // Loads the chunk by chunk coordinate (block >> 4) before any setBlock in this column.
            level.getChunk(x >> 4, z >> 4);
            // UPDATE_ALL updates neighbours and sends the change to clients. Dirt fills y - 10 up to y
            // - 2.
            for (int py = y - 10; py < y - 1; py++) level.setBlock(new BlockPos(x, py, z), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(new BlockPos(x, y - 1, z), topBlock.defaultBlockState(), Block.UPDATE_ALL);
            // The layer at y is left as air or set to short grass; every call here passes false,
            // so it is air.
            level.setBlock(new BlockPos(x, y, z), grass ? Blocks.SHORT_GRASS.defaultBlockState() : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            // Clears everything above y up to the level's max Y, removing any earlier scenario's
            // or terrain's blocks from these columns.
            for (int py = y + 1; py < level.getMaxY(); py++) level.setBlock(new BlockPos(x, py, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Both loops call step until it returns true. Each false return raises the counter, and a
     * counter left at or beyond its cap after the loop raises an exception naming the biome.
     */
    private static void finish(ServerLevel level, Project p, int limit) {
        // Resetting the cursor makes mutation start from the region's first cell.
        p.conversionCursor = 0;
        int conversionSteps = 0;
        while (!BiomeMutator.step(level, p) && conversionSteps++ < 2048);
        if (conversionSteps >= 2048) throw new IllegalStateException("Biome mutation failed to converge for " + p.biome);
        int steps = 0;
        while (!Naturalizer.step(level, p) && steps++ < limit);
        // The message includes the overwrite mode and current naturalizer phase, to show where the
        // filler stalled.
        if (steps >= limit) throw new IllegalStateException("Filler failed to converge for " + p.biome + " " + p.overwriteMode + " at phase " + p.naturalPhase);
    }

    /**
     * Counts only columns inside the region, with both Y bounds inclusive. A block type listed
     * twice makes Set.of throw.
     */
    private static int count(Project p, ServerLevel level, int minY, int maxY, Block... blocks) {
        // Checks every Y in range for each of a cell's 16 columns. A forest log count, for
        // example, reads 64 cells × 16 × 23 layers = 23,552 states.
        Set<Block> b = Set.of(blocks); int n = 0;
        for (var cell : p.region) for (int dx = 0; dx < 4; dx++) for (int dz = 0; dz < 4; dz++) for (int y = minY; y <= maxY; y++)
            if (b.contains(level.getBlockState(new BlockPos(cell.x() * 4 + dx, y, cell.z() * 4 + dz)).getBlock())) n++;
        return n;
    }

    /**
     * Scans the region's bounding box widened by 3 blocks on each side, in the given Y range. It
     * collects each column holding the log and then looks for any column whose +X, +Z and +X+Z
     * neighbours all hold one too.
     */
    private static boolean hasTwoByTwoLogs(Project p, ServerLevel level, int minY, int maxY, Block log) {
        Set<Long> columns = new HashSet<>();
        // An empty region falls back to a box around the origin rather than failing.
        int minX = p.region.stream().mapToInt(c -> c.x() * 4).min().orElse(0) - 3;
        int maxX = p.region.stream().mapToInt(c -> c.x() * 4 + 3).max().orElse(0) + 3;
        int minZ = p.region.stream().mapToInt(c -> c.z() * 4).min().orElse(0) - 3;
        int maxZ = p.region.stream().mapToInt(c -> c.z() * 4 + 3).max().orElse(0) + 3;
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) for (int y = minY; y <= maxY; y++)
            if (level.getBlockState(new BlockPos(x, y, z)).is(log)) columns.add(((long) x << 32) ^ (z & 0xffff_ffffL));
        for (long key : columns) {
            // The arithmetic shift restores a signed X, and the int cast keeps the low bits as Z.
            // For example, x = -1 and z = 5 give a key of 0xFFFFFFFF00000005, which unpacks to -1
            // and 5.
            int x = (int) (key >> 32), z = (int) key;
            if (columns.contains(((long) (x + 1) << 32) ^ (z & 0xffff_ffffL))
                    && columns.contains(((long) x << 32) ^ ((z + 1) & 0xffff_ffffL))
                    && columns.contains(((long) (x + 1) << 32) ^ ((z + 1) & 0xffff_ffffL))) return true;
        }
        return false;
    }

    /**
     * Counts any block whose fluid state is not empty, so waterlogged blocks and submerged plants
     * count alongside plain water.
     */
    private static int countWater(Project p, ServerLevel level, int minY, int maxY) {
        int n = 0;
        for (var cell : p.region) for (int dx = 0; dx < 4; dx++) for (int dz = 0; dz < 4; dz++) for (int y = minY; y <= maxY; y++)
            if (!level.getBlockState(new BlockPos(cell.x() * 4 + dx, y, cell.z() * 4 + dz)).getFluidState().isEmpty()) n++;
        return n;
    }

    /**
     * Counts fluid in a band ring blocks wide around the region's bounding box. Box columns that
     * are not in the region are skipped as well. For the 12x16 box with ring 2 that leaves 320 -
     * 192 = 128 columns, each checked over the Y range.
     */
    private static int countOutsideWater(Project p, ServerLevel level, int minY, int maxY, int ring) {
        int minX = p.region.stream().mapToInt(c -> c.x() * 4).min().orElse(p.x), maxX = p.region.stream().mapToInt(c -> c.x() * 4 + 3).max().orElse(p.x);
        int minZ = p.region.stream().mapToInt(c -> c.z() * 4).min().orElse(p.z), maxZ = p.region.stream().mapToInt(c -> c.z() * 4 + 3).max().orElse(p.z);
        int n = 0;
        for (int x = minX - ring; x <= maxX + ring; x++) for (int z = minZ - ring; z <= maxZ + ring; z++)
            if (!(x < minX || x > maxX || z < minZ || z > maxZ)) continue;
            else for (int y = minY; y <= maxY; y++) if (!level.getBlockState(new BlockPos(x, y, z)).getFluidState().isEmpty()) n++;
        return n;
    }

    /**
     * Appends the Result's record string to the message so the counts appear in the failure log.
     */
    private static void check(boolean ok, String message, Result result) { if (!ok) throw new IllegalStateException(message + " — " + result); }
}
