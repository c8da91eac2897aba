/*
 * Runs world-level game tests for biome conversion, tree recognition, build protection and terrain
 * naturalizing, plus a save-codec round trip. The scenarios share a pattern. Each one lays flat
 * terrain over a set of 4x4-block cells and creates a Project from a named profile. It then calls
 * BiomeMutator.step or Naturalizer.step in a capped loop until the step returns true, and counts
 * blocks with countInRegion to check the outcome. Only savedDataRoundTrip is a registered test,
 * and it calls every scenario in a fixed order against one level, so the scenarios share that
 * level and its blocks.
 */
package dev.beltera.test;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import dev.beltera.conversion.BiomeMutator;
import dev.beltera.naturalize.Naturalizer;
import dev.beltera.platform.NativeWorldgen;
import dev.beltera.profile.Profile;
import dev.beltera.profile.Profiles;
import dev.beltera.project.Project;
import dev.beltera.project.WorldData;
import dev.beltera.region.Cell;
import dev.beltera.tree.TreeDetector;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.gametest.GameTest;
import net.minecraftforge.gametest.GameTestNamespace;

@GameTestNamespace("beltera")
public final class WorldTests {
    // Counts blocks of the given kinds in every column of the region between minY and maxY.
    private static int countInRegion(GameTestHelper h, Project p, int minY, int maxY, net.minecraft.world.level.block.Block... kinds) {
        // Set.of throws if kinds repeats a block or contains null, so callers must pass distinct,
        // non-null kinds.
        java.util.Set<net.minecraft.world.level.block.Block> want = java.util.Set.of(kinds);
        int count = 0;
        ServerLevel level = h.getLevel();
        // Each cell covers 4x4 block columns, and the y range is inclusive at both ends. For
        // example, 11 cells scanned from Y to Y+20 probe 11 * 16 * 21 = 3696 positions.
        for (Cell cell : p.region) {
            for (int bx = 0; bx < 4; ++bx) {
                for (int bz = 0; bz < 4; ++bz) {
                    for (int y = minY; y <= maxY; ++y) {
                        // Cell coordinates times four give the cell's lowest block coordinate. For
                        // example, cell x 5 with bx 3 is block x 23.
                        int x = cell.x() * 4 + bx;
                        int z = cell.z() * 4 + bz;
                        // Each position adds at most one to the count, however many of the wanted
                        // kinds it could match.
                        if (want.contains(level.getBlockState(new BlockPos(x, y, z)).getBlock())) count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Adds a 3x3 block of cells around the anchor, plus two more at z+2 (x 0 and 1). That is 11
     * cells, or 11 * 16 = 176 block columns, which is the 176-block area named in the density
     * assertions.
     */
    private static void elevenCellRegion(Project p, BlockPos pos) {
        // The anchor is the cell that holds pos, so the region sits around the caller's block
        // position.
        Cell anchor = Cell.at(pos.getX(), pos.getY(), pos.getZ(), false);
        int[][] offsets = {
                {-1, -1}, {0, -1}, {1, -1},
                {-1,  0}, {0,  0}, {1,  0},
                {-1,  1}, {0,  1}, {1,  1},
                {0,  2}, {1,  2}
        };
        // Every offset keeps y 0, so all eleven cells lie in the anchor's horizontal layer.
        for (int[] offset : offsets) p.region.add(anchor.offset(offset[0], 0, offset[1]));
    }

    /**
     * Rebuilds each column of the region with dirt from terrainY-7 through terrainY-2, grass at
     * terrainY-1, short grass or air at terrainY, and air from terrainY+1 through
     * terrainY+21. The cleared air covers the terrainY to terrainY+20 count window, so logs or
     * leaves left by an earlier run in the same area are not counted again.
     */
    private static void resetFlat(GameTestHelper h, Project p, int terrainY, boolean grass) {
        // Flag 3 on every setBlock makes each change run block updates and reach clients, as the
        // other scenarios' terrain writes do.
        ServerLevel level = h.getLevel();
        for (Cell cell : p.region) {
            for (int bx = 0; bx < 4; ++bx) {
                for (int bz = 0; bz < 4; ++bz) {
                    int x = cell.x() * 4 + bx;
                    int z = cell.z() * 4 + bz;
                    // The loop stops before terrainY-1, giving six dirt layers from terrainY-7 to
                    // terrainY-2.
                    for (int y = terrainY - 7; y < terrainY - 1; ++y) level.setBlock(new BlockPos(x, y, z), net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState(), 3);
                    level.setBlock(new BlockPos(x, terrainY - 1, z), net.minecraft.world.level.block.Blocks.GRASS_BLOCK.defaultBlockState(), 3);
                    level.setBlock(new BlockPos(x, terrainY, z), grass
                            ? net.minecraft.world.level.block.Blocks.SHORT_GRASS.defaultBlockState()
                            : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                    // The upper bound terrainY+22 is exclusive, so the top cleared layer is
                    // terrainY+21.
                    for (int y = terrainY + 1; y < terrainY + 22; ++y) level.setBlock(new BlockPos(x, y, z), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
    }

    /**
     * Converts a 5x5-cell region to Jungle biome and checks that the biome outside the region and
     * deep below it are left unchanged. It also checks that the region survives Profiles.copy.
     */
    public static void realBiomeMutation(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos pos = h.absolutePos(new BlockPos(20, 8, 20));
        Profile jungle = Profiles.all.get("minecraft:jungle");
        // Profiles.all is keyed by biome id; a missing entry would fail here rather than inside
        // Project.create.
        h.assertTrue(jungle != null, "Jungle profile loaded");
        Project p = Project.create(UUID.randomUUID(), jungle, pos.getX(), pos.getY(), pos.getZ(), 123, 0);
        Cell anchor = p.anchor();
        for (int x = -2; x <= 2; ++x) {
            for (int z = -2; z <= 2; ++z) {
                Cell c = anchor.offset(x, 0, z);
                p.region.add(c);
                // Every column's recorded height is the same Y, so the region is treated as flat
                // at pos.
                p.heights.put(Project.column(c), pos.getY());
            }
        }

        // Both reference biomes are read before conversion so the later checks compare against the
        // pre-step state. Cell x and z are used directly as noise-biome coordinates, matching the
        // four-block cell size. Y is divided by 4 with floorDiv, so pos.Y-32 samples eight biome
        // layers down.
        Holder<Biome> deepCave = level.getNoiseBiome(anchor.x(), Math.floorDiv(pos.getY() - 32, 4), anchor.z());
        // anchor x+6 lies beyond the region's -2..2 cell span, so this sample must stay outside
        // the conversion.
        Holder<Biome> outside = level.getNoiseBiome(anchor.x() + 6, Math.floorDiv(pos.getY(), 4), anchor.z());
        int batches = 0;
        // step runs before the counter check on each pass. If step first returns true on call k,
        // batches ends at k-1. So the assertion below passes only if conversion finishes within 32
        // calls. After 32 false calls batches is 32 or 33 and the check fails.
        while (!BiomeMutator.step(level, p) && batches++ < 32) {}
        h.assertTrue(batches < 32, "Conversion completes");
        h.assertTrue(level.getBiome(pos).is(Identifier.parse("minecraft:jungle")), "Real biome query sees Jungle");
        h.assertTrue(level.getNoiseBiome(anchor.x(), Math.floorDiv(pos.getY() - 32, 4), anchor.z()).equals(deepCave), "Deep cave biome preserved");
        h.assertTrue(level.getNoiseBiome(anchor.x() + 6, Math.floorDiv(pos.getY(), 4), anchor.z()).equals(outside), "Outside biome preserved");

        // The copy's region must equal the original exactly, so boundary cells are neither lost
        // nor added by the copy.
        Project loaded = Profiles.copy(p, Project.class);
        h.assertTrue(loaded.region.equals(p.region), "Boundary persists exactly");
    }

    /**
     * Checks that a bare log pillar is not a tree, that vanilla regular and mega jungle trees are,
     * that a mega tree is credited once, and that a tree loses its status once its root is
     * cleared.
     */
    public static void vanillaTreesAndPillar(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // The first core criterion of the Jungle profile is what every TreeDetector call in this
        // scenario tests against.
        Profile.Criterion jungle = Profiles.all.get("minecraft:jungle").core.getFirst();
        BlockPos pillar = h.absolutePos(new BlockPos(7, 3, 7));
        level.setBlock(pillar.below(), net.minecraft.world.level.block.Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        // Eight jungle logs are stacked from the pillar position upward (offsets 0 to 7) on a
        // grass block, with no leaves.
        for (int y = 0; y < 8; ++y) level.setBlock(pillar.above(y), net.minecraft.world.level.block.Blocks.JUNGLE_LOG.defaultBlockState(), 3);
        h.assertTrue(!new TreeDetector().tree(level, pillar, jungle), "Log pillar rejected");

        // Separate roots for the regular and the mega tree, each on its own grass patch.
        BlockPos regular = h.absolutePos(new BlockPos(20, 3, 20));
        // The mega root is 23 blocks further along x and z than the regular root, so the two grass
        // patches (root -5 to +6, 12x12 each) and the trees stay apart.
        BlockPos mega = h.absolutePos(new BlockPos(43, 3, 43));
        for (BlockPos root : List.of(regular, mega)) {
            // The patch sits one block below each root, so the tree's base stands on grass.
            for (BlockPos ground : BlockPos.betweenClosed(root.offset(-5, -1, -5), root.offset(6, -1, 6))) {
                level.setBlock(ground, net.minecraft.world.level.block.Blocks.GRASS_BLOCK.defaultBlockState(), 3);
            }
        }
        h.assertTrue(NativeWorldgen.placeTree(level, TreeFeatures.JUNGLE_TREE_NO_VINE, regular, 42), "Vanilla jungle tree grows");
        h.assertTrue(new TreeDetector().tree(level, regular, jungle), "Vanilla jungle tree recognized");
        h.assertTrue(NativeWorldgen.placeTree(level, TreeFeatures.MEGA_JUNGLE_TREE, mega, 44), "Mega jungle tree grows");
        // One detector instance is used for all four trunk probes, while the other checks each
        // build a fresh one. The assertion requires exactly one credit across the 2x2 trunk.
        TreeDetector finder = new TreeDetector();
        int megaCredits = 0;
        for (int x = 0; x < 2; ++x) {
            for (int z = 0; z < 2; ++z) {
                if (finder.tree(level, mega.offset(x, 0, z), jungle)) megaCredits++;
            }
        }
        h.assertTrue(megaCredits == 1, "Mega tree counts once, got " + megaCredits);
        // Clearing the root position and then probing the block above it checks that the tree no
        // longer qualifies once its base is gone.
        level.setBlock(regular, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        h.assertTrue(!new TreeDetector().tree(level, regular.above(), jungle), "Chopped tree no longer qualifies");
    }

    /**
     * Checks Naturalizer.safe on an open grass patch, then with each listed occupant at the
     * target, then with the ground below listed in protectedBlocks.
     */
    public static void structureProtection(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos pos = h.absolutePos(new BlockPos(25, 4, 25));
        Project p = Project.create(UUID.randomUUID(), Profiles.all.get("minecraft:jungle"), pos.getX(), pos.getY(), pos.getZ(), 100, 0);
        // Grass fills an 11x11 layer one block under pos, so the target itself starts as whatever
        // is there and the ground below is natural.
        for (BlockPos ground : BlockPos.betweenClosed(pos.offset(-5, -1, -5), pos.offset(5, -1, 5))) {
            level.setBlock(ground, net.minecraft.world.level.block.Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        }
        h.assertTrue(Naturalizer.safe(level, pos, p), "Empty natural ground eligible");
        // Each block is placed at the target, must make the target unsafe, and is then reset to
        // air so the next iteration starts from the same empty state.
        for (net.minecraft.world.level.block.Block occupied : List.of(net.minecraft.world.level.block.Blocks.CHEST,
                net.minecraft.world.level.block.Blocks.GLASS, net.minecraft.world.level.block.Blocks.REDSTONE_WIRE,
                net.minecraft.world.level.block.Blocks.OAK_PLANKS, net.minecraft.world.level.block.Blocks.FARMLAND,
                net.minecraft.world.level.block.Blocks.DIRT_PATH)) {
            level.setBlock(pos, occupied.defaultBlockState(), 3);
            h.assertTrue(!Naturalizer.safe(level, pos, p), "Occupied target protected: " + occupied);
            level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        }
        // protectedBlocks holds packed BlockPos longs. The ground block under the target alone is
        // enough to block it.
        p.protectedBlocks.add(pos.below().asLong());
        h.assertTrue(!Naturalizer.safe(level, pos, p), "Tracked player ground protected");
        // Clearing leaves the project without protected entries once the check is done.
        p.protectedBlocks.clear();
    }

    /**
     * Fills a 5x5-cell forest area (400 columns) on the Aggressive setting and checks both the
     * project's change counters and the logs and flowers actually in the world.
     */
    public static void aggressiveForestFills(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos pos = h.absolutePos(new BlockPos(10, 7, 42));
        Project p = Project.create(UUID.randomUUID(), Profiles.all.get("minecraft:forest"), pos.getX(), pos.getY(), pos.getZ(), 9001, 0,
                "SMALL", "AGGRESSIVE");
        Cell anchor = Cell.at(pos.getX(), pos.getY(), pos.getZ(), false);
        for (int x = -2; x <= 2; ++x) {
            for (int z = -2; z <= 2; ++z) {
                Cell cell = anchor.offset(x, 0, z);
                p.region.add(cell);
                for (int bx = 0; bx < 4; ++bx) {
                    for (int bz = 0; bz < 4; ++bz) {
                        int wx = cell.x() * 4 + bx; int wz = cell.z() * 4 + bz;
                        // This layout differs from resetFlat. It has three dirt layers (Y-4 to
                        // Y-2), grass at Y-1, short grass at Y and air up to Y+17.
                        for (int wy = pos.getY() - 4; wy < pos.getY() - 1; ++wy) level.setBlock(new BlockPos(wx, wy, wz), net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState(), 3);
                        level.setBlock(new BlockPos(wx, pos.getY() - 1, wz), net.minecraft.world.level.block.Blocks.GRASS_BLOCK.defaultBlockState(), 3);
                        level.setBlock(new BlockPos(wx, pos.getY(), wz), net.minecraft.world.level.block.Blocks.SHORT_GRASS.defaultBlockState(), 3);
                        for (int wy = pos.getY() + 1; wy < pos.getY() + 18; ++wy) level.setBlock(new BlockPos(wx, wy, wz), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }
        int ticks = 0;
        // The cap works as in realBiomeMutation. Naturalizer.step must return true within 1200
        // calls for the assertion to pass.
        while (!Naturalizer.step(level, p) && ticks++ < 1200) {}
        h.assertTrue(ticks < 1200, "Aggressive forest finishing completes");
        // naturalTreeChanges and naturalPlantChanges are read from the project after the run,
        // separately from the block counts taken afterwards.
        h.assertTrue(p.naturalTreeChanges >= 2, "Aggressive forest grows trees through replaceable grass, got " + p.naturalTreeChanges);
        h.assertTrue(p.naturalPlantChanges >= 20, "Aggressive forest replaces/fills natural vegetation, got " + p.naturalPlantChanges);
        // Logs are counted from the surface up to Y+18, and flora in the three layers Y to Y+2.
        int actualTreeBlocks = countInRegion(h, p, pos.getY(), pos.getY() + 18, net.minecraft.world.level.block.Blocks.OAK_LOG, net.minecraft.world.level.block.Blocks.BIRCH_LOG);
        int actualFlora = countInRegion(h, p, pos.getY(), pos.getY() + 2, net.minecraft.world.level.block.Blocks.DANDELION,
                net.minecraft.world.level.block.Blocks.POPPY, net.minecraft.world.level.block.Blocks.OXEYE_DAISY,
                net.minecraft.world.level.block.Blocks.CORNFLOWER, net.minecraft.world.level.block.Blocks.AZURE_BLUET,
                net.minecraft.world.level.block.Blocks.ALLIUM, net.minecraft.world.level.block.Blocks.BROWN_MUSHROOM,
                net.minecraft.world.level.block.Blocks.RED_MUSHROOM);
        // Eight logs are required across the area, double the four the medium test demands.
        h.assertTrue(actualTreeBlocks >= 8, "Aggressive forest leaves real tree logs in world, got " + actualTreeBlocks);
        h.assertTrue(actualFlora >= 3, "Aggressive forest leaves visible biome flora in world, got " + actualFlora);
    }

    /**
     * Same terrain and region as aggressiveForestFills but at z 10, with another seed and the
     * Medium setting. Its thresholds are lower: four logs and one flower.
     */
    public static void mediumForestFills(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos pos = h.absolutePos(new BlockPos(10, 7, 10));
        Project p = Project.create(UUID.randomUUID(), Profiles.all.get("minecraft:forest"), pos.getX(), pos.getY(), pos.getZ(), 8128, 0,
                "SMALL", "MEDIUM");
        Cell anchor = Cell.at(pos.getX(), pos.getY(), pos.getZ(), false);
        for (int x = -2; x <= 2; ++x) {
            for (int z = -2; z <= 2; ++z) {
                Cell cell = anchor.offset(x, 0, z);
                p.region.add(cell);
                for (int bx = 0; bx < 4; ++bx) {
                    for (int bz = 0; bz < 4; ++bz) {
                        int wx = cell.x() * 4 + bx; int wz = cell.z() * 4 + bz;
                        for (int wy = pos.getY() - 4; wy < pos.getY() - 1; ++wy) level.setBlock(new BlockPos(wx, wy, wz), net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState(), 3);
                        level.setBlock(new BlockPos(wx, pos.getY() - 1, wz), net.minecraft.world.level.block.Blocks.GRASS_BLOCK.defaultBlockState(), 3);
                        level.setBlock(new BlockPos(wx, pos.getY(), wz), net.minecraft.world.level.block.Blocks.SHORT_GRASS.defaultBlockState(), 3);
                        for (int wy = pos.getY() + 1; wy < pos.getY() + 18; ++wy) level.setBlock(new BlockPos(wx, wy, wz), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }
        int ticks = 0;
        while (!Naturalizer.step(level, p) && ticks++ < 1200) {}
        h.assertTrue(ticks < 1200, "Medium forest finishing completes");
        int actualTreeBlocks = countInRegion(h, p, pos.getY(), pos.getY() + 18, net.minecraft.world.level.block.Blocks.OAK_LOG, net.minecraft.world.level.block.Blocks.BIRCH_LOG);
        int actualFlora = countInRegion(h, p, pos.getY(), pos.getY() + 2, net.minecraft.world.level.block.Blocks.DANDELION,
                net.minecraft.world.level.block.Blocks.POPPY, net.minecraft.world.level.block.Blocks.OXEYE_DAISY,
                net.minecraft.world.level.block.Blocks.CORNFLOWER, net.minecraft.world.level.block.Blocks.AZURE_BLUET,
                net.minecraft.world.level.block.Blocks.ALLIUM, net.minecraft.world.level.block.Blocks.BROWN_MUSHROOM,
                net.minecraft.world.level.block.Blocks.RED_MUSHROOM);
        h.assertTrue(actualTreeBlocks >= 4, "Medium forest leaves at least one real tree in world, got " + actualTreeBlocks + " logs");
        h.assertTrue(actualFlora >= 1, "Medium forest leaves visible biome flora in world, got " + actualFlora);
    }

    /**
     * Builds a Cherry Grove project whose area comes from six markers. Only the cells it allows in
     * a 7x7 candidate block get terrain and join the region.
     */
    public static void aggressiveCustomCherryFills(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos pos = h.absolutePos(new BlockPos(34, 7, 34));
        Project p = Project.create(UUID.randomUUID(), Profiles.all.get("minecraft:cherry_grove"), pos.getX(), pos.getY(), pos.getZ(),
                424242, 0, "CUSTOM", "AGGRESSIVE", 6);
        // Six markers outline the custom area around the center.
        for (BlockPos marker : List.of(pos.offset(-8, 0, -4), pos.offset(0, 0, -8), pos.offset(8, 0, -4),
                pos.offset(8, 0, 4), pos.offset(0, 0, 8), pos.offset(-8, 0, 4))) {
            p.markers.add(marker.asLong());
        }
        // Called after all markers are added, before allowsCell is consulted below.
        p.applyAreaScale();

        Cell anchor = Cell.at(pos.getX(), pos.getY(), pos.getZ(), false);
        for (int x = -3; x <= 3; ++x) {
            for (int z = -3; z <= 3; ++z) {
                Cell cell = anchor.offset(x, 0, z);
                // Rejected cells are skipped entirely, so they get no rebuilt terrain and are
                // never counted.
                if (!p.allowsCell(cell)) continue;
                p.region.add(cell);
                for (int bx = 0; bx < 4; ++bx) {
                    for (int bz = 0; bz < 4; ++bz) {
                        int wx = cell.x() * 4 + bx; int wz = cell.z() * 4 + bz;
                        for (int wy = pos.getY() - 4; wy < pos.getY() - 1; ++wy) level.setBlock(new BlockPos(wx, wy, wz), net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState(), 3);
                        level.setBlock(new BlockPos(wx, pos.getY() - 1, wz), net.minecraft.world.level.block.Blocks.GRASS_BLOCK.defaultBlockState(), 3);
                        level.setBlock(new BlockPos(wx, pos.getY(), wz), net.minecraft.world.level.block.Blocks.SHORT_GRASS.defaultBlockState(), 3);
                        for (int wy = pos.getY() + 1; wy < pos.getY() + 18; ++wy) level.setBlock(new BlockPos(wx, wy, wz), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }
        int ticks = 0;
        // This scenario allows up to 1600 step calls, more than the 1200 used by the forest and
        // ocean runs.
        while (!Naturalizer.step(level, p) && ticks++ < 1600) {}
        h.assertTrue(ticks < 1600, "Aggressive custom Cherry Grove finishing completes");
        h.assertTrue(p.naturalTreeChanges >= 1, "Custom Cherry Grove grows cherry trees, got " + p.naturalTreeChanges);
        h.assertTrue(p.naturalPlantChanges >= 20, "Custom Cherry Grove adds petals/grass, got " + p.naturalPlantChanges);
        // Only cherry logs and pink petals count here, so other blocks the run places do not help
        // meet these thresholds.
        int cherryBlocks = countInRegion(h, p, pos.getY(), pos.getY() + 18, net.minecraft.world.level.block.Blocks.CHERRY_LOG);
        int cherryFlora = countInRegion(h, p, pos.getY(), pos.getY() + 2, net.minecraft.world.level.block.Blocks.PINK_PETALS);
        h.assertTrue(cherryBlocks >= 4, "Custom Cherry Grove leaves an actual cherry tree, got " + cherryBlocks + " cherry logs");
        h.assertTrue(cherryFlora >= 8, "Custom Cherry Grove leaves visible pink petals, got " + cherryFlora);
    }

    /**
     * Carves an Ocean into a 4x4-cell block (256 columns) of dry ground and checks the water
     * changes, plant changes and aquatic blocks left in the world.
     */
    public static void aggressiveOceanCarves(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos pos = h.absolutePos(new BlockPos(42, 7, 10));
        Project p = Project.create(UUID.randomUUID(), Profiles.all.get("minecraft:ocean"), pos.getX(), pos.getY(), pos.getZ(),
                1337, 0, "AUTO", "AGGRESSIVE");
        Cell anchor = Cell.at(pos.getX(), pos.getY(), pos.getZ(), false);
        // 4x4-cell region on solid ground with no existing water.
        for (int x = 0; x < 4; ++x) {
            for (int z = 0; z < 4; ++z) {
                Cell cell = anchor.offset(x, 0, z);
                p.region.add(cell);
                for (int bx = 0; bx < 4; ++bx) {
                    for (int bz = 0; bz < 4; ++bz) {
                        int wx = cell.x() * 4 + bx; int wz = cell.z() * 4 + bz;
                        // Six dirt layers from Y-7 to Y-2 sit under grass at Y-1. The air above
                        // runs from Y to Y+7, with no short grass, since ocean carving needs open
                        // ground.
                        for (int wy = pos.getY() - 7; wy < pos.getY() - 1; ++wy) level.setBlock(new BlockPos(wx, wy, wz), net.minecraft.world.level.block.Blocks.DIRT.defaultBlockState(), 3);
                        level.setBlock(new BlockPos(wx, pos.getY() - 1, wz), net.minecraft.world.level.block.Blocks.GRASS_BLOCK.defaultBlockState(), 3);
                        for (int wy = pos.getY(); wy < pos.getY() + 8; ++wy) level.setBlock(new BlockPos(wx, wy, wz), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }
        int ticks = 0;
        while (!Naturalizer.step(level, p) && ticks++ < 1200) {}
        h.assertTrue(ticks < 1200, "Aggressive ocean finishing completes");
        // 128 water changes is half of the 256 columns in the region.
        h.assertTrue(p.naturalWaterChanges >= 128, "Aggressive ocean carves a real water body, got " + p.naturalWaterChanges + " water blocks");
        h.assertTrue(p.naturalPlantChanges >= 8, "Aggressive ocean adds aquatic plants, got " + p.naturalPlantChanges);
        // Water volume also counts seagrass and kelp, so a plant-filled block still counts as part
        // of the body. The window runs eleven layers, Y-8 to Y+2.
        int actualWater = countInRegion(h, p, pos.getY() - 8, pos.getY() + 2,
                net.minecraft.world.level.block.Blocks.WATER, net.minecraft.world.level.block.Blocks.SEAGRASS,
                net.minecraft.world.level.block.Blocks.KELP, net.minecraft.world.level.block.Blocks.KELP_PLANT);
        // The plant kinds are a subset of the water kinds, so actualWater is never below
        // actualPlants over the same window.
        int actualPlants = countInRegion(h, p, pos.getY() - 8, pos.getY() + 2,
                net.minecraft.world.level.block.Blocks.SEAGRASS, net.minecraft.world.level.block.Blocks.KELP,
                net.minecraft.world.level.block.Blocks.KELP_PLANT);
        h.assertTrue(actualWater >= 128, "Aggressive ocean leaves a real water volume in world, got " + actualWater);
        h.assertTrue(actualPlants >= 8, "Aggressive ocean leaves visible aquatic plants, got " + actualPlants);
    }

    /**
     * Runs six projects one after another on the same eleven-cell area at areaPos. Each run
     * rebuilds the ground with resetFlat first, so it starts flat and bare, without the short
     * grass of the other scenarios. Later runs reuse the area the earlier ones changed.
     */
    public static void densityTiersAndRealWorldDeficits(GameTestHelper h) {
        ServerLevel level = h.getLevel();

        // 1. Forest: Medium and Aggressive on the same 176-block area; Aggressive must be visibly denser.
        BlockPos areaPos = h.absolutePos(new BlockPos(54, 7, 54));
        Project medium = Project.create(UUID.randomUUID(), Profiles.all.get("minecraft:forest"), areaPos.getX(), areaPos.getY(), areaPos.getZ(),
                202601, 0, "SMALL", "MEDIUM");
        elevenCellRegion(medium, areaPos);
        // Rebuilding with grass false leaves the surface empty, so any SHORT_GRASS or TALL_GRASS
        // counted below was placed by the run.
        resetFlat(h, medium, areaPos.getY(), false);
        int ticks = 0;
        while (!Naturalizer.step(level, medium) && ticks++ < 2400) {}
        h.assertTrue(ticks < 2400, "Medium 176-block forest completes");
        // The log window Y to Y+20 lies inside the air resetFlat clears, so logs from earlier
        // scenarios at this spot are not counted.
        int mediumTrees = countInRegion(h, medium, areaPos.getY(), areaPos.getY() + 20, net.minecraft.world.level.block.Blocks.OAK_LOG, net.minecraft.world.level.block.Blocks.BIRCH_LOG);
        // Unlike the other forest checks, this flora count includes short and tall grass, and
        // covers four layers, Y to Y+3.
        int mediumFlora = countInRegion(h, medium, areaPos.getY(), areaPos.getY() + 3, net.minecraft.world.level.block.Blocks.SHORT_GRASS,
                net.minecraft.world.level.block.Blocks.TALL_GRASS, net.minecraft.world.level.block.Blocks.DANDELION,
                net.minecraft.world.level.block.Blocks.POPPY, net.minecraft.world.level.block.Blocks.OXEYE_DAISY,
                net.minecraft.world.level.block.Blocks.CORNFLOWER, net.minecraft.world.level.block.Blocks.AZURE_BLUET,
                net.minecraft.world.level.block.Blocks.ALLIUM, net.minecraft.world.level.block.Blocks.BROWN_MUSHROOM,
                net.minecraft.world.level.block.Blocks.RED_MUSHROOM);
        h.assertTrue(mediumTrees >= 4, "Medium must visibly build forest trees on a 176-block area; logs=" + mediumTrees);
        h.assertTrue(mediumFlora >= 20, "Medium must visibly populate forest floor; flora=" + mediumFlora);

        Project aggressive = Project.create(UUID.randomUUID(), Profiles.all.get("minecraft:forest"), areaPos.getX(), areaPos.getY(), areaPos.getZ(),
                202602, 0, "SMALL", "AGGRESSIVE");
        elevenCellRegion(aggressive, areaPos);
        // The Medium forest's trees and flora are wiped here, so the Aggressive counts are
        // measured on fresh ground, not added to the Medium ones.
        resetFlat(h, aggressive, areaPos.getY(), false);
        ticks = 0;
        while (!Naturalizer.step(level, aggressive) && ticks++ < 2400) {}
        h.assertTrue(ticks < 2400, "Aggressive 176-block forest completes");
        int aggressiveTrees = countInRegion(h, aggressive, areaPos.getY(), areaPos.getY() + 20, net.minecraft.world.level.block.Blocks.OAK_LOG, net.minecraft.world.level.block.Blocks.BIRCH_LOG);
        int aggressiveFlora = countInRegion(h, aggressive, areaPos.getY(), areaPos.getY() + 3, net.minecraft.world.level.block.Blocks.SHORT_GRASS,
                net.minecraft.world.level.block.Blocks.TALL_GRASS, net.minecraft.world.level.block.Blocks.DANDELION,
                net.minecraft.world.level.block.Blocks.POPPY, net.minecraft.world.level.block.Blocks.OXEYE_DAISY,
                net.minecraft.world.level.block.Blocks.CORNFLOWER, net.minecraft.world.level.block.Blocks.AZURE_BLUET,
                net.minecraft.world.level.block.Blocks.ALLIUM, net.minecraft.world.level.block.Blocks.BROWN_MUSHROOM,
                net.minecraft.world.level.block.Blocks.RED_MUSHROOM);
        // The comparison is relative. For example, if Medium left 6 logs, Aggressive needs at
        // least 10; for flora, 25 would require 45.
        h.assertTrue(aggressiveTrees >= mediumTrees + 4, "Aggressive forest must be visibly denser than Medium; medium logs=" + mediumTrees + ", aggressive logs=" + aggressiveTrees);
        h.assertTrue(aggressiveFlora >= mediumFlora + 20, "Aggressive forest floor must be visibly denser than Medium; medium flora=" + mediumFlora + ", aggressive flora=" + aggressiveFlora);

        // 2. Ocean: Medium builds a substantial water body; Aggressive clearly exceeds it.
        Project oceanMedium = Project.create(UUID.randomUUID(), Profiles.all.get("minecraft:lukewarm_ocean"), areaPos.getX(), areaPos.getY(), areaPos.getZ(),
                202603, 0, "SMALL", "MEDIUM");
        elevenCellRegion(oceanMedium, areaPos);
        resetFlat(h, oceanMedium, areaPos.getY(), false);
        ticks = 0;
        // The ocean runs get larger caps than the forest runs: 3200 calls for Medium and 3600 for
        // Aggressive.
        while (!Naturalizer.step(level, oceanMedium) && ticks++ < 3200) {}
        h.assertTrue(ticks < 3200, "Medium 176-block Lukewarm Ocean completes");
        int oceanMediumWater = countInRegion(h, oceanMedium, areaPos.getY() - 8, areaPos.getY() + 2, net.minecraft.world.level.block.Blocks.WATER,
                net.minecraft.world.level.block.Blocks.SEAGRASS, net.minecraft.world.level.block.Blocks.KELP, net.minecraft.world.level.block.Blocks.KELP_PLANT);
        int oceanMediumPlants = countInRegion(h, oceanMedium, areaPos.getY() - 8, areaPos.getY() + 2, net.minecraft.world.level.block.Blocks.SEAGRASS,
                net.minecraft.world.level.block.Blocks.KELP, net.minecraft.world.level.block.Blocks.KELP_PLANT);
        // 90 aquatic blocks over 176 columns means about half the area must hold water or plants
        // in the Y-8 to Y+2 window.
        h.assertTrue(oceanMediumWater >= 90, "Medium ocean must build a substantial water body on 176 blocks; aquatic volume=" + oceanMediumWater);
        h.assertTrue(oceanMediumPlants >= 10, "Medium ocean must populate aquatic vegetation; plants=" + oceanMediumPlants);

        Project oceanAggressive = Project.create(UUID.randomUUID(), Profiles.all.get("minecraft:lukewarm_ocean"), areaPos.getX(), areaPos.getY(), areaPos.getZ(),
                202604, 0, "SMALL", "AGGRESSIVE");
        elevenCellRegion(oceanAggressive, areaPos);
        resetFlat(h, oceanAggressive, areaPos.getY(), false);
        ticks = 0;
        while (!Naturalizer.step(level, oceanAggressive) && ticks++ < 3600) {}
        h.assertTrue(ticks < 3600, "Aggressive 176-block Lukewarm Ocean completes");
        // The Aggressive ocean is counted from Y-10, two layers deeper than the Medium window, so
        // the comparison below covers a taller range for Aggressive.
        int oceanAggressiveWater = countInRegion(h, oceanAggressive, areaPos.getY() - 10, areaPos.getY() + 2, net.minecraft.world.level.block.Blocks.WATER,
                net.minecraft.world.level.block.Blocks.SEAGRASS, net.minecraft.world.level.block.Blocks.KELP, net.minecraft.world.level.block.Blocks.KELP_PLANT);
        int oceanAggressivePlants = countInRegion(h, oceanAggressive, areaPos.getY() - 10, areaPos.getY() + 2, net.minecraft.world.level.block.Blocks.SEAGRASS,
                net.minecraft.world.level.block.Blocks.KELP, net.minecraft.world.level.block.Blocks.KELP_PLANT);
        // Aggressive must beat Medium by 40 aquatic blocks and 10 plants. For example, Medium at
        // 100 water needs Aggressive at 140 or more.
        h.assertTrue(oceanAggressiveWater >= oceanMediumWater + 40, "Aggressive ocean must be materially deeper/denser than Medium; medium=" + oceanMediumWater + ", aggressive=" + oceanAggressiveWater);
        h.assertTrue(oceanAggressivePlants >= oceanMediumPlants + 10, "Aggressive ocean vegetation must exceed Medium; medium=" + oceanMediumPlants + ", aggressive=" + oceanAggressivePlants);

        // 3. Warm Ocean Aggressive: coral or magma features must be present in the region.
        Project warm = Project.create(UUID.randomUUID(), Profiles.all.get("minecraft:warm_ocean"), areaPos.getX(), areaPos.getY(), areaPos.getZ(),
                202605, 0, "SMALL", "AGGRESSIVE");
        elevenCellRegion(warm, areaPos);
        resetFlat(h, warm, areaPos.getY(), false);
        ticks = 0;
        while (!Naturalizer.step(level, warm) && ticks++ < 3600) {}
        h.assertTrue(ticks < 3600, "Aggressive Warm Ocean completes");
        // Coral plants, coral blocks and magma all count toward the same total, so any mix of them
        // reaching eight passes.
        int warmSpecial = countInRegion(h, warm, areaPos.getY() - 10, areaPos.getY() + 2,
                net.minecraft.world.level.block.Blocks.TUBE_CORAL, net.minecraft.world.level.block.Blocks.BRAIN_CORAL,
                net.minecraft.world.level.block.Blocks.BUBBLE_CORAL, net.minecraft.world.level.block.Blocks.FIRE_CORAL,
                net.minecraft.world.level.block.Blocks.HORN_CORAL,
                net.minecraft.world.level.block.Blocks.TUBE_CORAL_BLOCK,
                net.minecraft.world.level.block.Blocks.BRAIN_CORAL_BLOCK,
                net.minecraft.world.level.block.Blocks.BUBBLE_CORAL_BLOCK,
                net.minecraft.world.level.block.Blocks.FIRE_CORAL_BLOCK,
                net.minecraft.world.level.block.Blocks.HORN_CORAL_BLOCK,
                net.minecraft.world.level.block.Blocks.MAGMA_BLOCK);
        h.assertTrue(warmSpecial >= 8, "Aggressive Warm Ocean must add special coral/magma features; got " + warmSpecial);

        // 4. Cherry Grove Aggressive: a pre-existing spruce is removed whole and replaced with real cherry trees.
        Project cherry = Project.create(UUID.randomUUID(), Profiles.all.get("minecraft:cherry_grove"), areaPos.getX(), areaPos.getY(), areaPos.getZ(),
                202606, 0, "SMALL", "AGGRESSIVE");
        elevenCellRegion(cherry, areaPos);
        resetFlat(h, cherry, areaPos.getY(), false);
        // The spruce is grown at areaPos after resetFlat, so it stands on the rebuilt grass at the
        // region's center before the Cherry run starts.
        h.assertTrue(NativeWorldgen.placeTree(level, TreeFeatures.SPRUCE, areaPos, 7), "Pre-existing spruce grows for cleanup test");
        ticks = 0;
        while (!Naturalizer.step(level, cherry) && ticks++ < 3200) {}
        h.assertTrue(ticks < 3200, "Aggressive Cherry cleanup/fill completes");
        // Zero spruce logs or leaves may remain in the region's columns from Y to Y+20, so every
        // part of the tree within the region must be removed.
        int spruceLeft = countInRegion(h, cherry, areaPos.getY(), areaPos.getY() + 20,
                net.minecraft.world.level.block.Blocks.SPRUCE_LOG, net.minecraft.world.level.block.Blocks.SPRUCE_LEAVES);
        int cherryTrees = countInRegion(h, cherry, areaPos.getY(), areaPos.getY() + 20, net.minecraft.world.level.block.Blocks.CHERRY_LOG);
        h.assertTrue(spruceLeft == 0, "Incompatible contained tree must be removed whole, not have its canopy shaved; spruce blocks left=" + spruceLeft);
        h.assertTrue(cherryTrees >= 4, "Cherry Grove must replace removed tree density with real cherry trees; cherry logs=" + cherryTrees);
    }

    /**
     * The one registered test. It checks a WorldData codec round trip, then runs each world
     * scenario in turn.
     */
    @GameTest
    public static void savedDataRoundTrip(GameTestHelper h) {
        WorldData data = new WorldData();
        UUID player = UUID.randomUUID();
        // discovered(player) returns the collection stored for that player, so adding to it
        // records the discovery in data.
        data.discovered(player).add("minecraft:jungle");
        // The project's requirements come from Project.create, and their first amount is the value
        // compared after decoding.
        data.projects.add(Project.create(player, Profiles.all.get("minecraft:jungle"), 4, 64, 4, 123, 0));
        // Encoding to JSON and parsing back goes through the same codec in both directions.
        // getOrThrow turns any codec error into an exception that fails the test.
        JsonElement encoded = WorldData.TYPE.codec().encodeStart(JsonOps.INSTANCE, data).getOrThrow();
        WorldData loaded = WorldData.TYPE.codec().parse(JsonOps.INSTANCE, encoded).getOrThrow();
        h.assertTrue(loaded.discovered(player).contains("minecraft:jungle"), "Discovery survives save codec");
        h.assertTrue(loaded.projects.getFirst().requirements.getFirst().amount == data.projects.getFirst().requirements.getFirst().amount,
                "Exact roll survives save codec");
        // Every world scenario runs inside this one test's structure environment.
        realBiomeMutation(h);
        vanillaTreesAndPillar(h);
        structureProtection(h);
        mediumForestFills(h);
        aggressiveForestFills(h);
        aggressiveCustomCherryFills(h);
        aggressiveOceanCarves(h);
        densityTiersAndRealWorldDeficits(h);
        // Reached only if no earlier assertion or codec call threw.
        h.succeed();
    }
}
