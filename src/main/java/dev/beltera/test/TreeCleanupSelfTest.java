/*
 * Runs tree fixtures on flattened plots and throws IllegalStateException at the first failed
 * check. Each case follows the same order: project builds a small region around an anchor, prepare
 * flattens the ground and records column heights, and a tree is grown. Then treeBlocks snapshots
 * the tree's log and leaf positions, finish drives biome conversion and then naturalization to
 * completion, and the snapshot is compared with the level. Target trees and foreign trees reaching
 * past the region's west edge must keep every block type, and a protected chest must survive.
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
import dev.beltera.tree.TreeDetector;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Self-test for tree handling during conversion and naturalization: target trees
 * are kept, contained foreign trees are removed whole, and foreign trees crossing
 * the boundary are kept.
 */
public final class TreeCleanupSelfTest {
    private TreeCleanupSelfTest() {
    }

    /**
     * Fixtures stand 96 blocks apart on X and Z, wider than the 53-block square each one flattens
     * and scans, so plots do not overlap.
     */
    public static void run(ServerLevel level) {
        int ground = level.getMaxY() - 48;
        preserveTarget(level, new BlockPos(1024, ground, 256), "minecraft:forest", "MEDIUM",
                TreeFeatures.OAK, Blocks.OAK_LOG, Blocks.OAK_LEAVES);
        preserveTarget(level, new BlockPos(1120, ground, 256), "minecraft:cherry_grove", "MEDIUM",
                TreeFeatures.CHERRY, Blocks.CHERRY_LOG, Blocks.CHERRY_LEAVES);
        preserveTarget(level, new BlockPos(1216, ground, 256), "minecraft:forest", "AGGRESSIVE",
                TreeFeatures.OAK, Blocks.OAK_LOG, Blocks.OAK_LEAVES);
        incompatible(level, new BlockPos(1024, ground, 352), "minecraft:cherry_grove", "AGGRESSIVE", false);
        incompatible(level, new BlockPos(1120, ground, 352), "minecraft:cherry_grove", "AGGRESSIVE", true);
        incompatible(level, new BlockPos(1216, ground, 352), "minecraft:savanna", "MEDIUM", false);
        // The poplar cases run only when a dappled_forest profile is loaded.
        if (Profiles.all.containsKey("minecraft:dappled_forest")) {
            poplarRegressions(level, ground);
        }
        BelteRa.LOG.warn("BELTERA TREE SELFTEST PASS — target canopies retained, contained foreign trees removed atomically on Medium+, crossing foreign trees preserved");
    }

    private static void poplarRegressions(ServerLevel level, int ground) {
        // All three poplar leaf colours must be registered for these fixtures.
        DefaultedRegistry<Block> blocks = BuiltInRegistries.BLOCK;
        // The block registry is defaulted, so an unknown id yields air rather than null. That is
        // why each lookup is compared with Blocks.AIR.
        Block log = blocks.getValue(Identifier.parse("minecraft:poplar_log"));
        Block[] leaves = {
                blocks.getValue(Identifier.parse("minecraft:red_poplar_leaves")),
                blocks.getValue(Identifier.parse("minecraft:orange_poplar_leaves")),
                blocks.getValue(Identifier.parse("minecraft:yellow_poplar_leaves"))
        };
        require(log != Blocks.AIR && Arrays.stream(leaves).noneMatch(block -> block == Blocks.AIR),
                "Poplar fixtures need all three native canopy colors");

        String[] variants = {"red", "orange", "yellow"};
        for (int i = 0; i < variants.length; i++) {
            // Each variant gets its own plot, at X 1312, 1408 and 1504.
            BlockPos base = new BlockPos(1312 + i * 96, ground, 256);
            Project project = project("minecraft:dappled_forest", base, "MEDIUM");
            prepare(level, project, base);
            // Example: base X 1312 puts the trunk at 1297, while the region starts at block 1296,
            // so any canopy block below 1296 lies outside.
            BlockPos source = base.offset(-15, 0, 0);
            // Grown near the region edge so the tree crosses the boundary.
            require(NativeWorldgen.placeTreeById(level, "minecraft:" + variants[i] + "_poplar", source, 82L),
                    "Could not grow " + variants[i] + " poplar fixture");
            // Grass is put back under the trunk after growth, since placing the tree can change
            // the soil below it, and the grown-tree criterion is checked on grass.
            level.setBlock(source.below(), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            Map<BlockPos, Block> original = treeBlocks(level, base, log, leaves);
            // More than 12 log and leaf blocks is taken as proof that a canopy grew, not just a
            // trunk.
            require(original.size() > 12, "Poplar fixture lacks its canopy");
            Profile.Criterion criterion = project.profile.core.stream()
                    .filter(option -> option.type.equals("grown_tree")).findFirst().orElseThrow();
            TreeDetector detector = new TreeDetector();
            // Picks a log with no log below it, the bottom of a trunk, and asks the detector
            // whether a tree rooted there meets the profile's first grown_tree criterion.
            require(original.entrySet().stream().filter(entry -> entry.getValue() == log)
                    .anyMatch(entry -> !level.getBlockState(entry.getKey().below()).is(log)
                            && detector.tree(level, entry.getKey(), criterion)),
                    "Native " + variants[i] + " poplar must satisfy its real grown-tree criterion");
            // X below base-16 lies outside the region built by project, so this shows the poplar
            // crosses the boundary.
            require(original.keySet().stream().anyMatch(pos -> pos.getX() < base.getX() - 16),
                    "Target poplar fixture must cross boundary");
            // Existing canopy must not count as a plant destination.
            for (Map.Entry<BlockPos, Block> entry : original.entrySet()) if (entry.getValue() != log) {
                require(!Naturalizer.safe(level, entry.getKey(), project), "Existing poplar canopy classified as a plant destination");
            }
            // The chest at base+5, +5 lies inside the region and is listed in protectedBlocks, so
            // conversion and naturalization must leave it alone.
            BlockPos chest = base.offset(5, 0, 5);
            level.setBlock(chest, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
            project.protectedBlocks.add(chest.asLong());
            finish(level, project);
            unchanged(level, original, "Existing " + variants[i] + " poplar canopy");
            require(level.getBlockState(chest).is(Blocks.CHEST), "Poplar finishing changed protected chest");
        }

        // Incompatible poplar: removed whole when contained, kept when crossing the boundary.
        for (boolean crossing : new boolean[] {false, true}) {
            // The crossing case uses X 1408 at Z 352. The contained case grows from the anchor
            // itself, so the whole tree stays inside the region.
            BlockPos base = new BlockPos(crossing ? 1408 : 1312, ground, 352);
            Project project = project("minecraft:forest", base, "MEDIUM");
            prepare(level, project, base);
            require(NativeWorldgen.placeTreeById(level, "minecraft:orange_poplar",
                    crossing ? base.offset(-15, 0, 0) : base, 77L), "Could not grow incompatible poplar fixture");
            Map<BlockPos, Block> original = treeBlocks(level, base, log, leaves);
            require(original.size() > 12, "Incompatible poplar fixture lacks its canopy");
            if (crossing) require(original.keySet().stream().anyMatch(pos -> pos.getX() < base.getX() - 16),
                    "Incompatible poplar fixture must cross boundary");
            finish(level, project);
            if (crossing) unchanged(level, original, "Cross-boundary incompatible poplar");
            else for (Map.Entry<BlockPos, Block> entry : original.entrySet()) {
                // Removal is shown by each recorded position no longer holding its original block.
                // What replaces that block is not checked.
                require(!level.getBlockState(entry.getKey()).is(entry.getValue()),
                        "Contained incompatible poplar left tree block at " + entry.getKey());
            }
        }
        BelteRa.LOG.warn("BELTERA POPLAR TREE SELFTEST PASS — red/orange/yellow canopies preserved, contained incompatible tree removed wholly, crossing canopy retained");
    }

    private static void preserveTarget(ServerLevel level, BlockPos base, String biome, String mode,
                                       ResourceKey<?> feature, Block log, Block leaves) {
        Project project = project(biome, base, mode);
        prepare(level, project, base);
        // Grown near the region edge on grass so the tree crosses the boundary.
        BlockPos source = base.offset(-15, 0, 0);
        grow(level, feature, source, 82L);
        level.setBlock(source.below(), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        Map<BlockPos, Block> original = treeBlocks(level, base, log, leaves);
        require(original.size() > 12, "Vanilla target tree did not produce a full crown");
        Profile.Criterion criterion = project.profile.core.stream()
                .filter(option -> option.type.equals("grown_tree")).findFirst().orElseThrow();
        // Unlike the poplar check, the detector starts at the growth anchor, where the vanilla
        // feature places the trunk base.
        require(new TreeDetector().tree(level, source, criterion),
                "Native target tree on grass must satisfy its grown-tree criterion");
        require(original.keySet().stream().anyMatch(pos -> pos.getX() < base.getX() - 16),
                "Target tree fixture must cross boundary");

        BlockPos chest = base.offset(5, 0, 5);
        level.setBlock(chest, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        project.protectedBlocks.add(chest.asLong());
        // Only leaf positions are tested as plant destinations; logs are not checked here.
        for (Map.Entry<BlockPos, Block> entry : original.entrySet()) if (entry.getValue() == leaves) {
            require(!Naturalizer.safe(level, entry.getKey(), project), "Existing leaves classified as a safe plant destination");
        }
        finish(level, project);
        unchanged(level, original, mode + " " + biome + " target tree");
        require(level.getBlockState(chest).is(Blocks.CHEST), "Finishing changed the protected chest");
        BelteRa.LOG.info("Tree regression {} {} retained {} original tree blocks", mode, biome, original.size());
    }

    private static void incompatible(ServerLevel level, BlockPos base, String biome, String mode, boolean crossing) {
        Project project = project(biome, base, mode);
        prepare(level, project, base);
        // Spruce is the foreign tree here. With crossing set, it is grown at base-15 like the
        // target trees so its canopy reaches outside.
        grow(level, TreeFeatures.SPRUCE, crossing ? base.offset(-15, 0, 0) : base, 77L);
        Map<BlockPos, Block> original = treeBlocks(level, base, Blocks.SPRUCE_LOG, Blocks.SPRUCE_LEAVES);
        require(original.size() > 12, "Vanilla incompatible-tree fixture lacks a crown");
        if (crossing) require(original.keySet().stream().anyMatch(pos -> pos.getX() < base.getX() - 16), "Foreign fixture must cross boundary");
        finish(level, project);
        if (crossing) unchanged(level, original, "Cross-boundary incompatible spruce");
        else for (Map.Entry<BlockPos, Block> entry : original.entrySet()) {
            require(!level.getBlockState(entry.getKey()).is(entry.getValue()),
                    "Incomplete " + mode + " " + biome + " incompatible tree cleanup at " + entry.getKey());
        }
    }

    /**
     * Builds a SMALL project and adds an 8-by-8 grid of cells at layer 0 to its region. Example:
     * anchor X 1024 gives floorDiv(1008, 4) = 252, so the cells run from 252 to 259. floorDiv
     * rounds toward negative infinity, so negative coordinates land in the correct cell.
     */
    private static Project project(String biome, BlockPos anchor, String mode) {
        Profile profile = Profiles.all.get(biome);
        require(profile != null, "Missing test profile " + biome);
        Project project = Project.create(UUID.randomUUID(), profile, anchor.getX(), anchor.getY(), anchor.getZ(),
                10_551_553L, 0L, "SMALL", mode);
        int minX = Math.floorDiv(anchor.getX() - 16, 4), minZ = Math.floorDiv(anchor.getZ() - 16, 4);
        for (int x = 0; x < 8; x++) for (int z = 0; z < 8; z++) project.region.add(new Cell(minX + x, 0, minZ + z));
        return project;
    }

    private static void prepare(ServerLevel level, Project project, BlockPos anchor) {
        // Every region column gets a recorded surface height of anchor Y-1, matching the grass
        // layer prepare lays.
        for (Cell cell : project.region) project.heights.put(Project.column(cell), anchor.getY() - 1);
        // Flattens a square reaching 26 blocks each way, the same window treeBlocks scans, so
        // everything grown on the plot stands on known ground.
        for (int dx = -26; dx <= 26; dx++) for (int dz = -26; dz <= 26; dz++) {
            int x = anchor.getX() + dx, z = anchor.getZ() + dz;
            // Loads the chunk holding this column before any block in it is written.
            level.getChunk(x >> 4, z >> 4);
            // Six layers of dirt go under the grass. The air pass then clears everything from
            // anchor Y to just below the build limit, removing leftover terrain or earlier
            // fixtures.
            for (int y = anchor.getY() - 7; y < anchor.getY() - 1; y++) level.setBlock(new BlockPos(x, y, z), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(new BlockPos(x, anchor.getY() - 1, z), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            for (int y = anchor.getY(); y < level.getMaxY(); y++) level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    private static void grow(ServerLevel level, ResourceKey<?> feature, BlockPos anchor, long seed) {
        boolean placed = NativeWorldgen.placeTree(level, feature, anchor, seed);
        require(placed, "Could not generate vanilla tree " + feature);
    }

    private static Map<BlockPos, Block> treeBlocks(ServerLevel level, BlockPos anchor, Block log, Block... leaves) {
        Map<BlockPos, Block> blocks = new LinkedHashMap<>();
        Set<Block> canopy = Set.of(leaves);
        // Scans the same 53-by-53 square as prepare, from anchor Y up to the top buildable layer.
        // Positions are stored with immutable() because betweenClosed reuses one mutable position.
        for (BlockPos pos : BlockPos.betweenClosed(anchor.offset(-26, 0, -26), new BlockPos(anchor.getX() + 26, level.getMaxY() - 1, anchor.getZ() + 26))) {
            BlockState state = level.getBlockState(pos);
            if (state.is(log) || canopy.contains(state.getBlock())) blocks.put(pos.immutable(), state.getBlock());
        }
        return blocks;
    }

    /**
     * BiomeMutator.step is called until it reports done, and only then Naturalizer.step in the
     * same way. The guard counts false returns, so conversion fails once 4,096 steps have returned
     * false and naturalization once 14,000 have, and the naturalization failure reports the
     * current phase.
     */
    private static void finish(ServerLevel level, Project project) {
        int guard = 0;
        while (!BiomeMutator.step(level, project) && guard++ < 4_096) {
        }
        require(guard < 4_096, "Tree test biome conversion did not converge");
        guard = 0;
        while (!Naturalizer.step(level, project) && guard++ < 14_000) {
        }
        require(guard < 14_000, "Tree test naturalization did not converge at phase " + project.naturalPhase);
    }

    /**
     * Compares block types only, so a change to a state property on the same block still passes.
     */
    private static void unchanged(ServerLevel level, Map<BlockPos, Block> original, String label) {
        for (Map.Entry<BlockPos, Block> entry : original.entrySet()) {
            require(level.getBlockState(entry.getKey()).is(entry.getValue()), label + " changed at " + entry.getKey());
        }
    }

    /**
     * Throws with the message when the condition is false, ending the whole tree self-test.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
}
