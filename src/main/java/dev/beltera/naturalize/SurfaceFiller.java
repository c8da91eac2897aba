/*
 * Finishes a project's area so that it looks like its target biome, and spreads the work over many
 * server ticks: each call to step does one bounded slice of the current phase and returns true
 * only when the whole run is done. The state for each project lives in a Plan, kept in the static
 * PLANS map under the project id, while the phase number is stored on the Project as naturalPhase.
 * The phases run in a fixed order. Survey counts what exists and sets the targets, cleanup clears
 * foreign vegetation, ground, water and native decoration reshape the surface, two resurveys
 * recount, and then trees, specials, plants and mobs are added until their deficits close. Each
 * loop stops at its work budget or at the tick deadline and resumes from cursors kept in the Plan,
 * and random choices come from seeded hashing of coordinates. stepCleanupOnly is a separate,
 * lighter path that only removes trees that don't match the profile.
 */
package dev.beltera.naturalize;

import dev.beltera.BelteRa;
import dev.beltera.platform.NativeWorldgen;
import dev.beltera.profile.Profile;
import dev.beltera.profile.Profiles;
import dev.beltera.project.Project;
import dev.beltera.region.Cell;
import dev.beltera.region.PresetBounds;
import dev.beltera.region.Scanner;

import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SeaPickleBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.phys.AABB;

/** Resumable, incremental biome finisher. */
final class SurfaceFiller {
    private SurfaceFiller() {}

    /**
     * Categories of finishing goals. ENTITY goals are created only by buildBiomeMobs, because
     * buildGoals maps entity_count criteria to null and skips them.
     */
    private enum Kind { TREE, PLANT, SPECIAL, ENTITY }

    /**
     * Shape of the water body planned for the area. waterForm picks it from the biome path. NONE
     * leaves targetWaterColumns at zero, so the water phase passes straight through.
     */
    private enum WaterForm { NONE, OCEAN, RIVER, SWAMP, COAST }

    /**
     * Per-overwrite-mode constants. The four multipliers scale the profile averages in
     * finalizeTargets. The two floors are minimum targets per column for dense forests and lush
     * understories. treeSpacing is an upper bound on tree spacing, opsPerTick feeds workBudget,
     * maxWaterDepth caps carve depth, and cleanup turns on vegetation clearing.
     */
    private record Tuning(
            double treeMultiplier,
            double plantMultiplier,
            double specialMultiplier,
            double entityMultiplier,
            double groundCoverage,
            double waterMultiplier,
            double lushPlantFloor,
            double forestTreeFloor,
            int treeSpacing,
            int opsPerTick,
            int maxWaterDepth,
            boolean cleanup
    ) {}

    /**
     * Maps the normalized overwrite mode to its Tuning row, and any value other than LOW, HIGH or
     * AGGRESSIVE gets the default row. For example, under the default row a criterion averaging 10
     * trees is scaled by 0.68 before the area ratio is applied, a tree must stay at most 8 blocks
     * from the spacing grid bound, and workBudget starts from 96 * 8 = 768.
     */
    private static Tuning tuning(Project p) {
        return switch (Project.normalizeOverwrite(p.overwriteMode)) {
            case "LOW" -> new Tuning(0.28, 0.24, 0.22, 0.20, 0.34, 0.38, 0.035, 0.0025, 11, 48, 2, false);
            case "HIGH" -> new Tuning(1.00, 0.88, 0.90, 0.78, 0.94, 1.00, 0.200, 0.0130, 6, 160, 5, true);
            case "AGGRESSIVE" -> new Tuning(1.20, 0.96, 1.15, 0.92, 1.00, 1.12, 0.200, 0.0190, 5, 256, 6, true);
            default -> new Tuning(0.68, 0.60, 0.58, 0.48, 0.82, 0.82, 0.140, 0.0080, 8, 96, 3, true);
        };
    }

    /**
     * One surface column in block coordinates. order is a seeded hash of x and z, used as a stable
     * per-column random input, for example unit(c.order ^ seed) in jitter and depth choices.
     */
    private record Column(int x, int z, long order) {}

    /** Rectangular preset surface addressed densely by column index. */
    private static final class PresetColumns extends AbstractList<Column> {
        /**
         * Columns are addressed row-major with index = (z - minZ) * width + (x - minX), and get
         * builds each Column on demand, so a full square never holds per-column objects. For
         * example, with width 64 the index 130 is x = minX + 2, z = minZ + 2.
         */
        final int minX;
        final int minZ;
        final int width;
        final int height;
        final int size;
        final long projectSeed;

        PresetColumns(int minX, int minZ, int width, int height, long projectSeed) {
            this.minX = minX;
            this.minZ = minZ;
            this.width = width;
            this.height = height;
            // multiplyExact throws ArithmeticException if width * height overflows int, instead of
            // wrapping to a wrong size.
            this.size = Math.multiplyExact(width, height);
            this.projectSeed = projectSeed;
        }

        @Override public Column get(int index) {
            Objects.checkIndex(index, size);
            int x = minX + (index % width);
            int z = minZ + (index / width);
            // Uses the same hash as the cell-based branch of buildColumns, so a column gets the
            // same order value whichever layout holds it.
            return new Column(x, z, mix((((long) x) << 32) ^ (z & 0xffffffffL) ^ projectSeed));
        }

        /**
         * Decodes a columnKey: the arithmetic shift restores a signed x from the high 32 bits, and
         * the int cast takes z from the low 32 bits. Keys outside the rectangle give -1, which the
         * set and map below treat as absent. For example, with minX = -64 and minZ = 0, the key
         * for (-63, 0) gives index 1.
         */
        int index(long key) {
            int x = (int) (key >> 32);
            int z = (int) key;
            if (x < minX || z < minZ || x >= minX + width || z >= minZ + height) return -1;
            return (z - minZ) * width + (x - minX);
        }

        /**
         * Inverse of index: turns a dense index back into the packed column key, for iteration.
         */
        long key(int index) {
            int x = minX + (index % width);
            int z = minZ + (index / width);
            return columnKey(x, z);
        }

        @Override public int size() { return size; }
    }

    /**
     * Set of column keys that stores one bit per preset column. Keys outside the rectangle can
     * never be members: add returns false for them and contains reports false. Iteration yields
     * keys in ascending index order, that is row by row from minZ.
     */
    private static final class PresetKeySet extends AbstractSet<Long> {
        final PresetColumns columns;
        final BitSet bits = new BitSet();

        PresetKeySet(PresetColumns columns) { this.columns = columns; }

        /**
         * Returns true only when the bit was clear before, which keeps the Set contract for
         * duplicate adds.
         */
        @Override public boolean add(Long key) {
            int i = columns.index(key);
            if (i < 0) return false;
            boolean old = bits.get(i);
            bits.set(i);
            return !old;
        }

        @Override public boolean contains(Object key) {
            // The index is checked to be non-negative before use, because BitSet.get throws on a
            // negative index.
            return key instanceof Long l && columns.index(l) >= 0 && bits.get(columns.index(l));
        }

        @Override public boolean remove(Object key) {
            if (!(key instanceof Long l)) return false;
            int i = columns.index(l);
            if (i < 0 || !bits.get(i)) return false;
            bits.clear(i);
            return true;
        }

        @Override public void clear() { bits.clear(); }

        @Override public int size() { return bits.cardinality(); }

        /**
         * Walks the set bits in ascending order. The iterator has no remove, so the default
         * Iterator.remove throws UnsupportedOperationException.
         */
        @Override public Iterator<Long> iterator() {
            return new Iterator<>() {
                int i = bits.nextSetBit(0);
                @Override public boolean hasNext() { return i >= 0; }
                @Override public Long next() {
                    if (i < 0) throw new NoSuchElementException();
                    long k = columns.key(i);
                    i = bits.nextSetBit(i + 1);
                    return k;
                }
            };
        }
    }

    /**
     * Map from column key to ground Y, backed by an int array and a presence BitSet. put ignores
     * keys outside the rectangle and returns null for them. clear drops only the presence bits,
     * and the stale values stay unreachable until the next put.
     */
    private static final class PresetHeightMap extends AbstractMap<Long, Integer> {
        final PresetColumns columns;
        final int[] values;
        final BitSet present = new BitSet();

        PresetHeightMap(PresetColumns columns) {
            this.columns = columns;
            this.values = new int[columns.size()];
        }

        @Override public Integer put(Long key, Integer value) {
            int i = columns.index(key);
            if (i < 0) return null;
            // The old value is read before it is overwritten, so put returns the previous height
            // as HashMap would, or null when the column had none.
            Integer old = present.get(i) ? values[i] : null;
            values[i] = value;
            present.set(i);
            return old;
        }

        @Override public Integer get(Object key) {
            if (!(key instanceof Long l)) return null;
            int i = columns.index(l);
            return i < 0 || !present.get(i) ? null : values[i];
        }

        @Override public boolean containsKey(Object key) {
            if (!(key instanceof Long l)) return false;
            int i = columns.index(l);
            return i >= 0 && present.get(i);
        }

        @Override public void clear() { present.clear(); }

        @Override public int size() { return present.cardinality(); }

        /**
         * Entries are fresh SimpleEntry snapshots. Calling setValue on one changes only that entry
         * and never writes back into values.
         */
        @Override public Set<Entry<Long, Integer>> entrySet() {
            return new AbstractSet<>() {
                @Override public Iterator<Entry<Long, Integer>> iterator() {
                    return new Iterator<>() {
                        int i = present.nextSetBit(0);
                        @Override public boolean hasNext() { return i >= 0; }
                        @Override public Entry<Long, Integer> next() {
                            if (i < 0) throw new NoSuchElementException();
                            int current = i;
                            long key = columns.key(current);
                            i = present.nextSetBit(current + 1);
                            return new SimpleEntry<>(key, values[current]);
                        }
                    };
                }
                @Override public int size() { return present.cardinality(); }
            };
        }
    }

    /**
     * Native spawn rule copied from the biome. Only category is checked later: monsters are
     * refused outside the HIGH and AGGRESSIVE modes.
     */
    private record MobRule(MobCategory category, int min, int max) {}
    /**
     * stage is a GenerationStep.Decoration ordinal, which is also the index of the feature's
     * HolderSet in the biome's feature list.
     */
    private record NativeFeature(int stage, Holder<PlacedFeature> feature) {}

    /**
     * One target built from a profile criterion. finalizeTargets sets target, surveys fill
     * existing, and the finishing phases add to placed. have is existing plus placed, and deficit
     * never drops below zero. attempts and cursor drive the site search, blocked marks a plant
     * goal that was given up, and roots holds packed root positions, so a tree goal's existing
     * count equals its number of distinct roots.
     */
    private static final class Goal {
        final Profile.Criterion criterion;
        final Kind kind;
        final List<Block> blocks;
        final String starter;
        int target, existing, placed, attempts, cursor;
        boolean blocked;
        final Set<Long> roots = new HashSet<>();

        Goal(Profile.Criterion criterion, Kind kind, List<Block> blocks, String starter) {
            this.criterion = criterion;
            this.kind = kind;
            this.blocks = blocks;
            this.starter = starter;
        }

        int have() { return existing + placed; }
        int deficit() { return Math.max(0, target - have()); }
    }

    /**
     * All resumable state of one project's run, kept in PLANS until the entities phase ends. Each
     * phase keeps its own cursor or flag here, so it can stop at the tick deadline and pick up at
     * the same column on the next call.
     */
    private static final class Plan {
        final Profile source;
        final Tuning tuning;
        final int area;
        final double baselineArea;
        final long seed;
        final WaterForm waterForm;
        final List<Column> columns;
        /**
         * When non-empty, aquatic plant goals draw candidate columns from this list instead of the
         * spread order (see habitatAt).
         */
        final List<Column> waterOrder = new ArrayList<>();
        /**
         * Set by configureSpread. With a stride coprime to the column count, spreadAt visits every
         * column exactly once per full cycle of the cursor.
         */
        int spreadStride = 1;
        int spreadOffset;
        /**
         * Packed ChunkPos values that cover the area, sorted so nativeChunkAt can stratify them by
         * position.
         */
        final List<Long> nativeChunks = new ArrayList<>();

        final List<Goal> trees = new ArrayList<>();
        final List<Goal> plants = new ArrayList<>();
        final List<Goal> specials = new ArrayList<>();
        final List<Goal> entities = new ArrayList<>();
        final List<Block> groundBlocks = new ArrayList<>();

        /**
         * validColumns holds columns whose surface lies inside the project, groundY holds their
         * surface Y from the survey, and wetColumns holds the planned water footprint. All three
         * use the bit-backed classes for full preset squares and hash collections otherwise.
         */
        final Set<Long> validColumns;
        final Map<Long, Integer> groundY;
        final Set<Long> wetColumns;
        /**
         * Columns where growing a tree failed, skipped by later site searches.
         */
        final Set<Long> failedTreeColumns = new HashSet<>();
        /**
         * Roots already handed to tree removal. A tree seen from many log blocks is therefore
         * removed only once.
         */
        final Set<Long> removedRoots = new HashSet<>();
        /**
         * Tree roots bucketed by 16x16 block cells for the spacing check. ensureTreeIndex rebuilds
         * it from goal roots whenever treeIndexReady is false.
         */
        final Map<Long, List<BlockPos>> treeBuckets = new HashMap<>();
        boolean treeIndexReady;
        /**
         * Roots of non-target trees in discovery order, with a set alongside to drop duplicates;
         * cleanup walks the list by foreignCleanupCursor.
         */
        final List<Long> foreignRoots = new ArrayList<>();
        final Set<Long> foreignRootSet = new HashSet<>();

        /**
         * Counted columns against their targets: ground columns that use any accepted ground
         * block, and primary ground columns that use the first ground block.
         */
        int targetGroundColumns;
        int groundColumns;
        int targetPrimaryGroundColumns;
        int primaryGroundColumns;
        int targetWaterColumns;
        int waterColumns;
        /**
         * waterLevel is the surface height for carved water. center and span describe the area's
         * bounding box, and waterAngle is the seeded direction of the ocean slope or the river
         * axis.
         */
        int waterLevel;
        double centerX, centerZ, spanX, spanZ;
        double waterAngle;

        /**
         * Cursors that let each phase resume where the last tick stopped. Each is only ever
         * increased by its own phase, except where a phase deliberately restarts a pass.
         */
        int surveyCursor;
        int surfaceSurveyCursor;
        int cleanupCursor;
        int foreignCleanupCursor;
        int groundCursor;
        int groundPass;
        int waterCursor;
        int waterPlanCursor;
        int waterCandidateSeen;
        int waterHeightSampleSize;
        int waterPruneCursor;
        int waterPrunePass;
        int waterPruneRemoved;
        /**
         * A fixed-size reservoir of up to 512 ground heights from the water candidates, used to
         * pick the water level without storing every height.
         */
        final int[] waterHeightSample = new int[512];
        boolean waterSelectionComplete;
        boolean waterPatternReady;
        int treeCursor;
        int treeFailures;
        int nativeCursor;
        int nativePass;
        int ecologyResurveyCursor;
        int postTreePlantResurveyCursor;
        int plantGoal;
        int specialGoal;
        int entityGoal;
        boolean targetsFinalized;
        /**
         * One-shot flags, so that the count resets at the start of the two resurvey phases happen
         * once and not on every resumed call.
         */
        boolean ecologyReset;
        boolean postTreePlantReset;
        int nativePlacements;
        int nativeChangedBlocks;
        /**
         * System.nanoTime value set by step. canContinue compares against it so one call does not
         * take more than its time slice.
         */
        long tickDeadline;

        Plan(Project p) {
            // Uses the profile registered for the project's biome when one exists, and otherwise
            // the project's own profile.
            this.source = Profiles.all.getOrDefault(p.biome, p.profile);
            this.tuning = SurfaceFiller.tuning(p);
            // Full preset squares count side * side columns, and other regions count 16 columns
            // per cell, with 16 as the minimum. For example, a 10-cell region gives an area of
            // 160.
            this.area = Math.max(16, fullPresetFootprint(p) ? p.sideBlocks() * p.sideBlocks() : p.region.size() * 16);
            // Mean of the profile's reference area range. Targets scale by area / baselineArea, so
            // a 4096-column area against a 1024 baseline multiplies the profile counts by 4.
            this.baselineArea = Math.max(16.0, (source.area[0] + source.area[1]) / 2.0);
            // Mixes the biome name into the project seed, so two biomes finished with the same
            // project seed make different choices.
            this.seed = p.seed ^ mix(p.biome.hashCode() * 0x9E3779B97F4A7C15L);
            this.waterForm = SurfaceFiller.waterForm(p.biome);
            this.columns = buildColumns(p);
            // A full preset square gets the dense bit-backed collections keyed by the same
            // rectangle. Any other region gets hash collections, because its columns need not form
            // a rectangle.
            if (columns instanceof PresetColumns preset) {
                this.validColumns = new PresetKeySet(preset);
                this.groundY = new PresetHeightMap(preset);
                this.wetColumns = new PresetKeySet(preset);
            } else {
                this.validColumns = new HashSet<>();
                this.groundY = new HashMap<>();
                this.wetColumns = new HashSet<>();
            }
            buildGoals();
            buildGroundBlocks();
        }

        private List<Column> buildColumns(Project p) {
            // Preset bounds are in 4-block cells, hence the * 4. For example, minX cell -8 gives
            // block -32, and a 64-block side gives maxX 31, so the chunk range is floorDiv(-32,16)
            // = -2 through floorDiv(31,16) = 1, which is four chunk columns.
            if (fullPresetFootprint(p)) {
                PresetBounds b = p.presetBounds();
                int minX = b.minX() * 4;
                int minZ = b.minZ() * 4;
                int width = p.sideBlocks();
                int height = p.sideBlocks();
                int maxX = minX + width - 1;
                int maxZ = minZ + height - 1;
                int n = width * height;
                centerX = (minX + maxX) / 2.0;
                centerZ = (minZ + maxZ) / 2.0;
                spanX = width;
                spanZ = height;
                int minChunkX = Math.floorDiv(minX, 16);
                int maxChunkX = Math.floorDiv(maxX, 16);
                int minChunkZ = Math.floorDiv(minZ, 16);
                int maxChunkZ = Math.floorDiv(maxZ, 16);
                for (int cx = minChunkX; cx <= maxChunkX; cx++) {
                    for (int cz = minChunkZ; cz <= maxChunkZ; cz++) nativeChunks.add(ChunkPos.pack(cx, cz));
                }
                nativeChunks.sort(Long::compare);
                configureSpread(n);
                return new PresetColumns(minX, minZ, width, height, p.seed);
            }

            // Each cell expands to its 4x4 block columns, and four cells make one chunk side, so
            // the cell's chunk is floorDiv(cell, 4). The centroid is the mean column position, and
            // the spans come from the extreme columns.
            ArrayList<Column> built = new ArrayList<>();
            double cx = 0;
            double cz = 0;
            int n = 0;
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxZ = Integer.MIN_VALUE;
            Set<Long> chunks = new HashSet<>();
            for (Cell cell : p.region) {
                chunks.add(ChunkPos.pack(Math.floorDiv(cell.x(), 4), Math.floorDiv(cell.z(), 4)));
                for (int dx = 0; dx < 4; dx++) {
                    for (int dz = 0; dz < 4; dz++) {
                        int x = cell.x() * 4 + dx;
                        int z = cell.z() * 4 + dz;
                        long order = mix((((long) x) << 32 ^ (z & 0xffffffffL)) ^ p.seed);
                        built.add(new Column(x, z, order));
                        cx += x;
                        cz += z;
                        n++;
                        minX = Math.min(minX, x);
                        maxX = Math.max(maxX, x);
                        minZ = Math.min(minZ, z);
                        maxZ = Math.max(maxZ, z);
                    }
                }
            }
            // An empty region leaves center, span, chunks and spread at their defaults. step sees
            // the empty column list and ends the run at once.
            if (n == 0) return built;
            centerX = cx / n;
            centerZ = cz / n;
            spanX = Math.max(1, maxX - minX + 1);
            spanZ = Math.max(1, maxZ - minZ + 1);
            nativeChunks.addAll(chunks);
            nativeChunks.sort(Long::compare);
            configureSpread(n);
            return built;
        }

        /**
         * Picks the spread order and the water direction from the seed. The offset lies in [0, n)
         * and the first stride in [1, n-1]. The stride is then raised, wrapping to 1, until it is
         * coprime to n, and this always ends because gcd(1, n) is 1. For example, with n = 16 a
         * hashed stride of 6 has gcd 2 and becomes 7, which visits all 16 columns before
         * repeating.
         */
        private void configureSpread(int n) {
            waterAngle = unit(seed ^ 0x5BF03635A7C1E3D9L) * Math.PI * 2.0;
            if (n <= 0) return;
            spreadOffset = Math.floorMod((int) mix(seed ^ 0x13198A2E03707344L), n);
            int stride = Math.max(1, Math.floorMod((int) mix(seed ^ 0xA4093822299F31D0L), Math.max(1, n - 1)) + 1);
            while (gcd(stride, n) != 1) {
                stride++;
                if (stride >= n) stride = 1;
            }
            spreadStride = stride;
        }

        /**
         * Core criteria come first, then optional ones. Each criterion type maps to a goal list,
         * tag entries starting with "#" are dropped from the block lists, and tree goals get a
         * sapling id to grow. Profile decorations that no plant goal already covers become extra
         * plant goals with min 8 and max 18 (an average of 13 before scaling), and the covered set
         * stops one block from producing two goals.
         */
        private void buildGoals() {
            List<Profile.Criterion> criteria = new ArrayList<>(source.core);
            criteria.addAll(source.optional);
            for (Profile.Criterion c : criteria) {
                Kind kind = switch (c.type) {
                    case "grown_tree" -> Kind.TREE;
                    case "plant_count", "mature_block_count" -> Kind.PLANT;
                    case "block_count" -> Kind.SPECIAL;
                    case "entity_count" -> null;
                    default -> null;
                };
                if (kind == null) continue;
                List<Block> concrete = concreteBlocks(c.blocks);
                String starter = kind == Kind.TREE ? starterForCriterion(c) : "";
                Goal g = new Goal(c, kind, concrete, starter);
                switch (kind) {
                    case TREE -> trees.add(g);
                    case PLANT -> plants.add(g);
                    case SPECIAL -> specials.add(g);
                    case ENTITY -> entities.add(g);
                }
            }
            Set<Block> covered = new HashSet<>();
            for (Goal g : plants) covered.addAll(g.blocks);
            for (String id : source.decorations) {
                Block b = block(id);
                if (b != null && b != Blocks.AIR && !covered.contains(b)) {
                    Profile.Criterion c = new Profile.Criterion();
                    c.type = "plant_count";
                    c.name = "beltera.finishing.decoration";
                    c.blocks = List.of(id);
                    c.min = 8;
                    c.max = 18;
                    plants.add(new Goal(c, Kind.PLANT, List.of(b), ""));
                    covered.add(b);
                }
            }
        }

        /**
         * The first block is the primary ground and is added three extra times before the full
         * list, so it appears four times. carveWater picks a floor by hash modulo the list size,
         * so with [red sand, coarse dirt, grass] the list has six entries and red sand covers
         * about four sixths of floors. chooseGround and surfaceAccepted remove the duplicates
         * first. A curated biome palette takes precedence over profile blocks.
         */
        private void buildGroundBlocks() {
            List<Block> curated = surfacePalette(source.biome);
            if (!curated.isEmpty()) {
                Block first = curated.getFirst();
                groundBlocks.add(first);
                groundBlocks.add(first);
                groundBlocks.add(first);
                groundBlocks.addAll(curated);
                return;
            }

            LinkedHashSet<Block> unique = new LinkedHashSet<>();
            for (String id : source.substrate) {
                // Tag entries can't name one block to place, so only concrete ids are taken as
                // ground candidates.
                if (id.startsWith("#")) continue;
                Block b = block(id);
                if (terrainGroundCandidate(b)) unique.add(b);
            }
            for (Profile.Criterion c : concat(source.core, source.optional)) {
                if (!c.type.equals("surface_block_count")) continue;
                for (String id : c.blocks) {
                    if (id.startsWith("#")) continue;
                    Block b = block(id);
                    if (terrainGroundCandidate(b)) unique.add(b);
                }
            }
            if (!unique.isEmpty()) {
                Block first = unique.iterator().next();
                groundBlocks.add(first);
                groundBlocks.add(first);
                groundBlocks.add(first);
                groundBlocks.addAll(unique);
            }
        }
    }

    /**
     * Live plans keyed by project id. An entry is removed when the run finishes, when the area is
     * empty, or by reset.
     */
    private static final Map<String, Plan> PLANS = new HashMap<>();

    /**
     * Minimal state for stepCleanupOnly: the grown_tree criteria whose logs must be kept, and the
     * roots already removed.
     */
    private static final class CleanupOnlyPlan {
        final List<Profile.Criterion> targetTrees = new ArrayList<>();
        final Set<Long> removedRoots = new HashSet<>();

        CleanupOnlyPlan(Project p) {
            Profile source = Profiles.all.getOrDefault(p.biome, p.profile);
            for (Profile.Criterion c : concat(source.core, source.optional)) {
                if (c.type.equals("grown_tree")) targetTrees.add(c);
            }
        }
    }

    /** Tree cleanup can run independently from the full finishing plan. */
    private static final Map<String, CleanupOnlyPlan> CLEANUP_ONLY = new HashMap<>();

    /**
     * Discards both kinds of plan and rewinds the project, so the next step call rebuilds the Plan
     * and starts again with the survey.
     */
    static void reset(Project p) {
        PLANS.remove(p.id);
        CLEANUP_ONLY.remove(p.id);
        p.naturalPhase = 0;
        p.naturalCursor = 0;
    }

    /**
     * True only when the region fills a whole fixed square that isn't a custom area and isn't a
     * volume profile. For example, a 64-block side needs 16 * 16 = 256 cells in the region. Only
     * then can columns be addressed densely with PresetColumns.
     */
    private static boolean fullPresetFootprint(Project p) {
        if (!p.fixedArea() || p.areaMode.equals("CUSTOM") || p.profile.volume()) return false;
        int side = p.sideBlocks();
        if (side <= 0) return false;
        int cells = side / 4;
        return p.region.size() == cells * cells;
    }

    /**
     * Euclid's algorithm on absolute values. The max(1, ...) makes gcd(0, 0) return 1, so
     * configureSpread's loop never sees a zero divisor.
     */
    private static int gcd(int a, int b) {
        a = Math.abs(a);
        b = Math.abs(b);
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return Math.max(1, a);
    }

    /** Full-area passes cycle the columns with a coprime stride. */
    private static int spreadSize(Plan plan) {
        // Every column takes part in the spread cycle, so the cycle length is simply the column
        // count.
        return plan.columns.size();
    }

    /**
     * Maps a cursor to a column by (offset + cursor * stride) mod n. For example, with n = 16,
     * offset 3 and stride 7, cursors 0, 1 and 2 give indices 3, 10 and 1. floorMod accepts the
     * negative hashed cursors that callers pass, and the long product avoids int overflow before
     * the modulo.
     */
    private static Column spreadAt(Plan plan, int cursor) {
        int n = plan.columns.size();
        if (n == 0) return null;
        long index = (plan.spreadOffset + (long) Math.floorMod(cursor, n) * plan.spreadStride) % n;
        return plan.columns.get((int) index);
    }

    /**
     * Aquatic goals cycle through waterOrder when it has entries. Otherwise they, like land goals,
     * use the full spread.
     */
    private static int habitatSize(Plan plan, boolean aquatic) {
        return aquatic && !plan.waterOrder.isEmpty() ? plan.waterOrder.size() : spreadSize(plan);
    }

    private static Column habitatAt(Plan plan, boolean aquatic, int cursor) {
        return aquatic && !plan.waterOrder.isEmpty()
                ? plan.waterOrder.get(Math.floorMod(cursor, plan.waterOrder.size()))
                : spreadAt(plan, cursor);
    }

    /**
     * Returns true when there is nothing to do (a volume profile, or cleanup turned off) or when
     * every region cell has been processed. Progress is kept in p.naturalCursor, and fewer cells
     * per tick are processed for larger area modes, from 6 down to 2.
     */
    static boolean stepCleanupOnly(ServerLevel level, Project p) {
        if (p.profile.volume() || !p.cleanupIncompatibleTrees) {
            CLEANUP_ONLY.remove(p.id);
            return true;
        }
        CleanupOnlyPlan plan = CLEANUP_ONLY.computeIfAbsent(p.id, k -> new CleanupOnlyPlan(p));
        int cellsPerTick = switch (Project.normalizeAreaMode(p.areaMode)) {
            case "ENORMOUS" -> 2;
            case "MEGA" -> 3;
            case "BIG" -> 4;
            default -> 6;
        };
        int processed = 0;
        while (processed < cellsPerTick && p.naturalCursor < p.region.size()) {
            cleanupTreesOnlyCell(level, p, plan, p.region.get(p.naturalCursor));
            processed++;
            p.naturalCursor++;
        }
        if (p.naturalCursor < p.region.size()) return false;
        CLEANUP_ONLY.remove(p.id);
        p.naturalCursor = 0;
        return true;
    }

    /**
     * Scans up to 30 blocks above each column's ground for logs that match no target tree
     * criterion and whose position isn't protected. Each log is traced to its natural root, and
     * removedRoots.add ensures that a tree reached through many of its logs is removed only once.
     */
    private static void cleanupTreesOnlyCell(ServerLevel level, Project p, CleanupOnlyPlan plan, Cell cell) {
        for (int dx = 0; dx < 4; dx++) {
            for (int dz = 0; dz < 4; dz++) {
                int x = cell.x() * 4 + dx;
                int z = cell.z() * 4 + dz;
                BlockPos ground = Naturalizer.surfaceGround(level, p, x, z);
                if (ground == null) continue;
                for (int y = ground.getY() + 1; y <= Math.min(level.getMaxY(), ground.getY() + 30); y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (!state.is(BlockTags.LOGS) || p.protectedBlocks.contains(pos.asLong())) continue;
                    boolean target = plan.targetTrees.stream().anyMatch(c -> Scanner.matches(state, c.blocks));
                    if (target) continue;
                    BlockPos root = Naturalizer.naturalTreeRoot(level, pos, state.getBlock());
                    if (root != null && plan.removedRoots.add(root.asLong())) {
                        removeTreeIfContained(level, p, root, state.getBlock());
                    }
                }
            }
        }
    }

    /**
     * Returns true only when this project's finishing is over. A missing plan is built here and
     * the phase rewound to the survey, so losing PLANS restarts cleanly. Each call gets a 6 ms
     * slice, and every phase returns false and sets naturalPhase to move on. Only the entities
     * phase, on completion, and phase numbers outside 0 to 10 end the run.
     */
    static boolean step(ServerLevel level, Project p) {
        Plan plan = PLANS.get(p.id);
        if (plan == null) {
            plan = new Plan(p);
            PLANS.put(p.id, plan);
            p.naturalPhase = 0;
            p.naturalCursor = 0;
        }
        if (plan.columns.isEmpty()) {
            PLANS.remove(p.id);
            return true;
        }
        plan.tickDeadline = System.nanoTime() + 6_000_000L;
        return switch (p.naturalPhase) {
            case 0 -> survey(level, p, plan);
            case 1 -> cleanup(level, p, plan);
            case 2 -> ground(level, p, plan);
            case 3 -> water(level, p, plan);
            case 4 -> nativeDecoration(level, p, plan);
            case 5 -> resurveyEcology(level, p, plan);
            case 6 -> trees(level, p, plan);
            case 7 -> resurveyPlantsAfterTrees(level, p, plan);
            case 8 -> specials(level, p, plan);
            case 9 -> plants(level, p, plan);
            case 10 -> entities(level, p, plan);
            default -> { PLANS.remove(p.id); yield true; }
        };
    }

    /**
     * Runs as two full sweeps. The first records ground height and existing counts for every
     * column. The second counts accepted and primary ground columns, and it must wait for the
     * first because surfaceAccepted asks badlandsCliffColumn for neighbour heights. Each sweep
     * does at least 8 columns per call.
     */
    private static boolean survey(ServerLevel level, Project p, Plan plan) {
        int budget = Math.max(8, workBudget(plan));
        int surveyed = 0;
        while (surveyed < budget
                && plan.surveyCursor < plan.columns.size()
                && canContinue(plan, surveyed, 8)) {
            surveyColumn(level, p, plan, plan.columns.get(plan.surveyCursor));
            surveyed++;
            plan.surveyCursor++;
        }
        if (plan.surveyCursor < plan.columns.size()) return false;

        int surfaceSurveyed = 0;
        while (surfaceSurveyed < budget
                && plan.surfaceSurveyCursor < plan.columns.size()
                && canContinue(plan, surfaceSurveyed, 8)) {
            Column c = plan.columns.get(plan.surfaceSurveyCursor);
            long key = columnKey(c.x, c.z);
            Integer y = plan.groundY.get(key);
            if (y != null) {
                BlockState state = level.getBlockState(new BlockPos(c.x, y, c.z));
                if (surfaceAccepted(plan, p, c, state)) plan.groundColumns++;
                if (matchesPrimaryGround(plan, state)) plan.primaryGroundColumns++;
            }
            surfaceSurveyed++;
            plan.surfaceSurveyCursor++;
        }
        if (plan.surfaceSurveyCursor < plan.columns.size()) return false;

        // Targets are fixed only after both sweeps, so the scaling and density floors see complete
        // counts. Returning false lets the cleanup phase start on the next call.
        finalizeTargets(level, p, plan);
        p.naturalPhase = 1;
        p.naturalCursor = 0;
        BelteRa.LOG.info("Biome fill plan {} {}: area={} validColumns={} trees {}/{} plants {}/{} specials {}/{} waterColumns {}/{} groundColumns {}/{}",
                p.id, p.overwriteMode, plan.area, plan.validColumns.size(),
                sumHave(plan.trees), sumTarget(plan.trees),
                sumHave(plan.plants), sumTarget(plan.plants),
                sumHave(plan.specials), sumTarget(plan.specials),
                plan.waterColumns, plan.targetWaterColumns,
                plan.groundColumns, plan.targetGroundColumns);
        return false;
    }

    /** Records one validated surface column and the exact log roots used to close each tree target. */
    private static void surveyColumn(ServerLevel level, Project p, Plan plan, Column column) {
        BlockPos ground = Naturalizer.surfaceGround(level, p, column.x, column.z);
        if (ground == null || !Naturalizer.inside(p, ground)) return;

        long key = columnKey(column.x, column.z);
        plan.validColumns.add(key);
        plan.groundY.put(key, ground.getY());

        boolean waterSeen = false;
        int top = Math.min(level.getMaxY(), ground.getY() + 28);
        for (int y = Math.max(level.getMinY(), ground.getY() - 4); y <= top; y++) {
            BlockPos pos = new BlockPos(column.x, y, column.z);
            BlockState state = level.getBlockState(pos);

            if (state.is(Blocks.WATER) && !waterSeen) {
                plan.waterColumns++;
                waterSeen = true;
            }

            if (state.is(BlockTags.LOGS)) {
                boolean targetTree = false;
                BlockPos root = null;
                for (Goal g : plan.trees) {
                    if (!Scanner.matches(state, g.criterion.blocks)) continue;
                    targetTree = true;
                    // The root is traced once per log and reused for every tree goal that matches
                    // it.
                    if (root == null) {
                        root = Naturalizer.naturalTreeRoot(level, pos, state.getBlock());
                    }
                    // Roots outside the project aren't credited, so a tree that only leans in from
                    // outside doesn't count toward a target.
                    if (root != null && Naturalizer.inside(p, root)) {
                        g.roots.add(root.asLong());
                    }
                }
                // A log matched by any tree goal is never queued as foreign, even when its root
                // lies outside the project.
                if (!targetTree && p.cleanupIncompatibleTrees) {
                    if (root == null) root = Naturalizer.naturalTreeRoot(level, pos, state.getBlock());
                    if (root != null && Naturalizer.inside(p, root)
                            && plan.foreignRootSet.add(root.asLong())) {
                        plan.foreignRoots.add(root.asLong());
                    }
                }
            }

            for (Goal g : plan.plants) {
                if (!Scanner.matches(state, g.criterion.blocks)) continue;
                // Only the lowest block of a plant is counted, so a two-block tall plant or a
                // stack of sugar cane counts as one.
                if (isUpperOrContinuation(level, pos, state, g.criterion)) continue;
                g.existing++;
            }
            for (Goal g : plan.specials) {
                if (Scanner.matches(state, g.criterion.blocks)) g.existing++;
            }
        }
    }

    /**
     * Allow-list of mobs that can become entity goals, whether they come from BIOME_MOBS or from
     * the profile's entity_count criteria.
     */
    private static final Set<String> CHARACTERISTIC_MOBS = Set.of(
            "minecraft:armadillo", "minecraft:panda", "minecraft:magma_cube", "minecraft:salmon", "minecraft:nautilus",
            "minecraft:parrot", "minecraft:ocelot", "minecraft:tropical_fish", "minecraft:mooshroom", "minecraft:goat",
            "minecraft:frog", "minecraft:fox", "minecraft:llama", "minecraft:horse", "minecraft:donkey",
            "minecraft:enderman", "minecraft:hoglin", "minecraft:sulfur_cube", "minecraft:camel", "minecraft:turtle",
            "minecraft:polar_bear", "minecraft:pufferfish", "minecraft:axolotl", "minecraft:wolf", "minecraft:cod",
            "minecraft:dolphin");
    /**
     * Default characteristic species for each biome id, tried before any species named by the
     * profile.
     */
    private static final Map<String, List<String>> BIOME_MOBS = Map.ofEntries(
            Map.entry("minecraft:beach", List.of("minecraft:turtle")), Map.entry("minecraft:desert", List.of("minecraft:camel")),
            Map.entry("minecraft:snowy_plains", List.of("minecraft:polar_bear")), Map.entry("minecraft:forest", List.of("minecraft:wolf")),
            Map.entry("minecraft:taiga", List.of("minecraft:fox", "minecraft:wolf")), Map.entry("minecraft:snowy_taiga", List.of("minecraft:fox", "minecraft:wolf")),
            Map.entry("minecraft:old_growth_pine_taiga", List.of("minecraft:fox", "minecraft:wolf")), Map.entry("minecraft:old_growth_spruce_taiga", List.of("minecraft:fox", "minecraft:wolf")),
            Map.entry("minecraft:grove", List.of("minecraft:fox", "minecraft:wolf")), Map.entry("minecraft:jungle", List.of("minecraft:parrot", "minecraft:ocelot", "minecraft:panda")),
            Map.entry("minecraft:bamboo_jungle", List.of("minecraft:parrot", "minecraft:ocelot", "minecraft:panda")), Map.entry("minecraft:sparse_jungle", List.of("minecraft:wolf")),
            Map.entry("minecraft:swamp", List.of("minecraft:frog")),
            Map.entry("minecraft:mangrove_swamp", List.of("minecraft:frog", "minecraft:tropical_fish")),
            Map.entry("minecraft:mushroom_fields", List.of("minecraft:mooshroom")),
            Map.entry("minecraft:frozen_peaks", List.of("minecraft:goat")), Map.entry("minecraft:jagged_peaks", List.of("minecraft:goat")),
            Map.entry("minecraft:snowy_slopes", List.of("minecraft:goat")),
            Map.entry("minecraft:badlands", List.of("minecraft:armadillo")), Map.entry("minecraft:eroded_badlands", List.of("minecraft:armadillo")),
            Map.entry("minecraft:wooded_badlands", List.of("minecraft:armadillo")), Map.entry("minecraft:savanna", List.of("minecraft:armadillo")),
            Map.entry("minecraft:windswept_savanna", List.of("minecraft:armadillo")),
            Map.entry("minecraft:savanna_plateau", List.of("minecraft:armadillo", "minecraft:llama", "minecraft:wolf")),
            Map.entry("minecraft:windswept_hills", List.of("minecraft:llama")),
            Map.entry("minecraft:windswept_gravelly_hills", List.of("minecraft:llama")),
            Map.entry("minecraft:windswept_forest", List.of("minecraft:llama")),
            Map.entry("minecraft:plains", List.of("minecraft:horse", "minecraft:donkey")),
            Map.entry("minecraft:sunflower_plains", List.of("minecraft:horse", "minecraft:donkey")),
            Map.entry("minecraft:ocean", List.of("minecraft:cod", "minecraft:dolphin", "minecraft:nautilus")),
            Map.entry("minecraft:deep_ocean", List.of("minecraft:cod", "minecraft:dolphin", "minecraft:nautilus")),
            Map.entry("minecraft:cold_ocean", List.of("minecraft:salmon", "minecraft:nautilus")),
            Map.entry("minecraft:deep_cold_ocean", List.of("minecraft:salmon", "minecraft:nautilus")),
            Map.entry("minecraft:lukewarm_ocean", List.of("minecraft:tropical_fish", "minecraft:pufferfish", "minecraft:dolphin", "minecraft:nautilus")),
            Map.entry("minecraft:deep_lukewarm_ocean", List.of("minecraft:tropical_fish", "minecraft:pufferfish", "minecraft:dolphin", "minecraft:nautilus")),
            Map.entry("minecraft:warm_ocean", List.of("minecraft:tropical_fish", "minecraft:pufferfish", "minecraft:dolphin", "minecraft:nautilus")),
            Map.entry("minecraft:frozen_ocean", List.of("minecraft:salmon", "minecraft:polar_bear", "minecraft:nautilus")),
            Map.entry("minecraft:deep_frozen_ocean", List.of("minecraft:salmon", "minecraft:polar_bear", "minecraft:nautilus")),
            Map.entry("minecraft:river", List.of("minecraft:salmon")), Map.entry("minecraft:frozen_river", List.of("minecraft:salmon")),
            Map.entry("minecraft:lush_caves", List.of("minecraft:axolotl", "minecraft:tropical_fish")),
            Map.entry("minecraft:crimson_forest", List.of("minecraft:hoglin")),
            Map.entry("minecraft:basalt_deltas", List.of("minecraft:magma_cube")),
            Map.entry("minecraft:the_end", List.of("minecraft:enderman")),
            Map.entry("minecraft:end_highlands", List.of("minecraft:enderman")),
            Map.entry("minecraft:end_midlands", List.of("minecraft:enderman")),
            Map.entry("minecraft:end_barrens", List.of("minecraft:enderman")),
            Map.entry("minecraft:small_end_islands", List.of("minecraft:enderman")),
            Map.entry("minecraft:sulfur_caves", List.of("minecraft:sulfur_cube")));

    /**
     * Runs only while no entity goals exist. It merges the biome's default species with allowed
     * profile species, keeping order and dropping duplicates. A species is kept only if the loaded
     * biome has a native spawn rule for it. Species matched here as aquatic by name (containing
     * "fish", or ending in cod, salmon, nautilus or dolphin) get max 6 instead of 2.
     */
    private static void buildBiomeMobs(ServerLevel level, Project p, Plan plan) {
        if (!plan.entities.isEmpty()) return;
        LinkedHashSet<String> ids = new LinkedHashSet<>(BIOME_MOBS.getOrDefault(p.biome, List.of()));
        for (Profile.Criterion c : concat(plan.source.core, plan.source.optional)) {
            if (!"entity_count".equals(c.type)) continue;
            for (String id : c.blocks) if (CHARACTERISTIC_MOBS.contains(id)) ids.add(id);
        }
        for (String id : ids) {
            if (!CHARACTERISTIC_MOBS.contains(id) || mobRule(level, p, id) == null) continue;
            Profile.Criterion c = new Profile.Criterion();
            c.type = "entity_count";
            c.name = "beltera.finishing.characteristic_mob";
            c.blocks = List.of(id);
            boolean aquatic = id.contains("fish") || id.endsWith(":cod") || id.endsWith(":salmon")
                    || id.endsWith(":nautilus") || id.endsWith(":dolphin");
            c.min = 1;
            c.max = aquatic ? 6 : 2;
            plan.entities.add(new Goal(c, Kind.ENTITY, List.of(), ""));
        }
    }

    /** Converts the scanned profile into concrete finishing targets after the full bounded survey. */
    private static void finalizeTargets(ServerLevel level, Project p, Plan plan) {
        double areaScale = plan.area / plan.baselineArea;
        for (Goal g : plan.trees) g.existing = g.roots.size();

        for (Goal g : plan.trees) g.target = scaled(g.criterion, areaScale, plan.tuning.treeMultiplier());
        for (Goal g : plan.plants) g.target = scaledPlant(g, areaScale, plan.tuning.plantMultiplier());
        for (Goal g : plan.specials) g.target = scaled(g.criterion, areaScale, plan.tuning.specialMultiplier());
        buildBiomeMobs(level, p, plan);
        for (Goal g : plan.entities) {
            // Existing mobs are counted before the cap is applied, so mobs already in the area
            // count toward the target.
            g.existing = countEntities(level, p, g);
            int raw = plan.tuning.entityMultiplier() <= 0 ? 0 : scaled(g.criterion, areaScale, plan.tuning.entityMultiplier());
            boolean aquatic = !g.criterion.blocks.isEmpty() && aquaticMob(g.criterion.blocks.getFirst());
            // Mob targets are capped by area as ceil(k * sqrt(area / 1024)), with k = 3 for
            // aquatic and 1.5 for land, and then limited to 10 or 6. For example, an area of 4096
            // gives sqrt(4) = 2, so the cap is 6 for aquatic and 3 for land mobs.
            int areaCap = Math.max(1, (int) Math.ceil((aquatic ? 3.0 : 1.5) * Math.sqrt(plan.area / 1024.0)));
            areaCap = Math.min(aquatic ? 10 : 6, areaCap);
            g.target = Math.min(raw, areaCap);
        }

        // The floors run after scaling, so they can only raise targets and never lower them.
        applyTreeDensityFloor(plan);
        applyPlantDensityFloor(plan);

        // Using max(1, ...) keeps the coverage maths defined when the survey found no valid
        // columns. LOW covers at most min(0.42, groundCoverage) of the columns, which is 0.34 with
        // the LOW row, and every other mode asks for all valid columns. For example, 1000 valid
        // columns under LOW give a ground target of 340.
        int valid = Math.max(1, plan.validColumns.size());
        String overwrite = Project.normalizeOverwrite(p.overwriteMode);
        double coherentGroundCoverage = switch (overwrite) {
            case "LOW" -> Math.min(0.42, plan.tuning.groundCoverage());
            case "HIGH", "AGGRESSIVE" -> 1.0;
            default -> 1.0;
        };
        plan.targetGroundColumns = Math.min(valid, (int) Math.ceil(valid * coherentGroundCoverage));
        double primaryCoverage = switch (overwrite) {
            case "LOW" -> 0.22;
            case "HIGH" -> 0.82;
            case "AGGRESSIVE" -> 0.94;
            default -> 0.66;
        };
        if (isBadlands(p.biome)) {
            primaryCoverage = switch (overwrite) {
                case "LOW" -> 0.18;
                case "HIGH" -> 0.68;
                case "AGGRESSIVE" -> 0.80;
                default -> 0.52;
            };
        }
        // The primary-ground target is capped by the overall ground target and is zero when there
        // is no ground palette. For example, 1000 valid columns under the default mode give
        // ceil(660) = 660 primary columns, and 520 in badlands.
        plan.targetPrimaryGroundColumns = plan.groundBlocks.isEmpty()
                ? 0 : Math.min(plan.targetGroundColumns, (int) Math.ceil(valid * primaryCoverage));

        // Sums the water criteria as water per baseline column. The coverage is then clamped to at
        // least the form's floor and at most its ceiling. For example, a river with density 0.1
        // under the default mode gives 0.1 * 0.82 = 0.082, which is raised to the 0.13 floor, so
        // 1000 valid columns target 130 wet columns.
        double fluidDensity = 0.0;
        for (Profile.Criterion c : concat(plan.source.core, plan.source.optional)) {
            if (c.type.equals("fluid_count") && c.blocks.contains("minecraft:water")) {
                fluidDensity += average(c) / plan.baselineArea;
            }
        }
        if (plan.waterForm != WaterForm.NONE) {
            double floor = waterCoverage(plan.waterForm, Project.normalizeOverwrite(p.overwriteMode));
            double ceiling = switch (plan.waterForm) {
                case OCEAN -> 0.97;
                case RIVER -> 0.38;
                case SWAMP -> 0.44;
                case COAST -> 0.58;
                case NONE -> 0;
            };
            double coverage = Math.max(floor, Math.min(ceiling, fluidDensity * plan.tuning.waterMultiplier()));
            plan.targetWaterColumns = Math.min(valid, (int) Math.ceil(valid * coverage));
            // Resets the water planning state, so planWaterPatternStep starts a fresh selection
            // from the first column.
            plan.waterPatternReady = false;
            plan.waterSelectionComplete = false;
            plan.waterPlanCursor = 0;
            plan.waterPruneCursor = 0;
            plan.waterPrunePass = 0;
            plan.waterCursor = 0;
        }
    }

    /**
     * Minimum fraction of valid columns to turn into water, by water form and overwrite mode.
     */
    private static double waterCoverage(WaterForm form, String mode) {
        return switch (form) {
            case OCEAN -> switch (mode) {
                case "LOW" -> 0.42;
                case "HIGH" -> 0.87;
                case "AGGRESSIVE" -> 0.96;
                default -> 0.72;
            };
            case RIVER -> switch (mode) {
                case "LOW" -> 0.05;
                case "HIGH" -> 0.22;
                case "AGGRESSIVE" -> 0.32;
                default -> 0.13;
            };
            case SWAMP -> switch (mode) {
                case "LOW" -> 0.06;
                case "HIGH" -> 0.24;
                case "AGGRESSIVE" -> 0.36;
                default -> 0.15;
            };
            case COAST -> switch (mode) {
                case "LOW" -> 0.10;
                case "HIGH" -> 0.34;
                case "AGGRESSIVE" -> 0.48;
                default -> 0.22;
            };
            case NONE -> 0.0;
        };
    }

    private static void buildWaterPattern(ServerLevel level, Project p, Plan plan) {
        plan.waterOrder.clear();
        plan.wetColumns.clear();
        for (Column c : plan.columns) {
            if (!plan.validColumns.contains(columnKey(c.x, c.z))) continue;
            if (!waterHasContainmentMargin(p, c)) continue;
            plan.waterOrder.add(c);
        }
        plan.waterOrder.sort(Comparator.comparingDouble(c -> waterScore(plan, c)));

        int desired = Math.min(plan.targetWaterColumns, plan.waterOrder.size());
        ArrayList<Integer> heights = new ArrayList<>(desired);
        for (int i = 0; i < desired; i++) {
            Column c = plan.waterOrder.get(i);
            long key = columnKey(c.x, c.z);
            plan.wetColumns.add(key);
        }
        retainLargestWetComponent(plan);
        for (Column c : plan.waterOrder) {
            long key = columnKey(c.x, c.z);
            if (!plan.wetColumns.contains(key)) continue;
            Integer y = plan.groundY.get(key);
            if (y != null) heights.add(y);
        }
        if (!heights.isEmpty()) {
            Collections.sort(heights);
            double quantile = switch (plan.waterForm) {
                case RIVER -> 0.48;
                case SWAMP -> 0.62;
                default -> 0.38;
            };
            plan.waterLevel = heights.get(Math.max(0, Math.min(heights.size() - 1,
                    (int) Math.floor((heights.size() - 1) * quantile))));
        } else {
            plan.waterLevel = p.y - 1;
        }

        pruneUnsafeWaterEdges(level, p, plan);
        plan.waterOrder.removeIf(c -> !plan.wetColumns.contains(columnKey(c.x, c.z)));
        plan.targetWaterColumns = plan.waterOrder.size();
        plan.waterColumns = 0;
        for (Column c : plan.waterOrder) {
            if (columnHasWater(level, p, c.x, c.z)) plan.waterColumns++;
        }
    }

    /**
     * Requires all 13 positions within Manhattan distance 2 of the column to be inside the project
     * at p.y, so planned water keeps a two-block rim of project ground around it.
     */
    private static boolean waterHasContainmentMargin(Project p, Column c) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (Math.abs(dx) + Math.abs(dz) > 2) continue;
                if (!Naturalizer.inside(p, new BlockPos(c.x + dx, p.y, c.z + dz))) return false;
            }
        }
        return true;
    }

    private static void retainLargestWetComponent(Plan plan) {
        if (plan.wetColumns.size() < 2) return;
        Set<Long> remaining = new HashSet<>(plan.wetColumns);
        Set<Long> best = Set.of();
        ArrayDeque<Long> queue = new ArrayDeque<>();
        while (!remaining.isEmpty()) {
            long start = remaining.iterator().next();
            remaining.remove(start);
            Set<Long> component = new HashSet<>();
            queue.add(start);
            while (!queue.isEmpty()) {
                long key = queue.removeFirst();
                if (!component.add(key)) continue;
                int x = (int) (key >> 32);
                int z = (int) key;
                for (int[] d : new int[][] {{1,0},{-1,0},{0,1},{0,-1}}) {
                    long nk = columnKey(x + d[0], z + d[1]);
                    if (remaining.remove(nk)) queue.addLast(nk);
                }
            }
            if (component.size() > best.size()) best = component;
        }
        plan.wetColumns.clear();
        plan.wetColumns.addAll(best);
    }

    private static void pruneUnsafeWaterEdges(ServerLevel level, Project p, Plan plan) {
        for (int pass = 0; pass < 8; pass++) {
            Set<Long> remove = new HashSet<>();
            for (Column c : plan.waterOrder) {
                long key = columnKey(c.x, c.z);
                if (!plan.wetColumns.contains(key)) continue;
                for (int[] d : new int[][] {{1,0},{-1,0},{0,1},{0,-1}}) {
                    int nx = c.x + d[0];
                    int nz = c.z + d[1];
                    long nk = columnKey(nx, nz);
                    if (plan.wetColumns.contains(nk)) continue;
                    Integer neighbourY = plan.groundY.get(nk);
                    if (neighbourY == null) {
                        BlockPos g = Naturalizer.surfaceGround(level, nx, nz);
                        neighbourY = g == null ? null : g.getY();
                    }
                    if (neighbourY == null || neighbourY < plan.waterLevel) {
                        remove.add(key);
                        break;
                    }
                }
            }
            if (remove.isEmpty()) break;
            plan.wetColumns.removeAll(remove);
        }
    }

    private static double waterScore(Plan plan, Column c) {
        double dx = c.x - plan.centerX;
        double dz = c.z - plan.centerZ;
        double cs = Math.cos(plan.waterAngle);
        double sn = Math.sin(plan.waterAngle);
        double along = dx * cs + dz * sn;
        double across = -dx * sn + dz * cs;
        double scale = Math.max(12.0, Math.min(plan.spanX, plan.spanZ) / 4.0);
        double noise = naturalNoise(c.x, c.z, plan.seed ^ 0x3C6EF372FE94F82BL, scale);
        return switch (plan.waterForm) {
            case OCEAN, COAST -> along + noise * Math.max(plan.spanX, plan.spanZ) * 0.20;
            case RIVER -> Math.abs(across - noise * Math.min(plan.spanX, plan.spanZ) * 0.22)
                    + Math.abs(naturalNoise(c.x, c.z, plan.seed ^ 0xA54FF53A5F1D36F1L, 7.0)) * 1.5;
            case SWAMP -> plan.groundY.getOrDefault(columnKey(c.x, c.z), 0)
                    + noise * 5.5 + unit(c.order ^ plan.seed) * 1.4;
            case NONE -> unit(c.order);
        };
    }

    /** Per-tick work budget, scaled by the overwrite tuning and the area size. */
    private static int workBudget(Plan plan) {
        int base = Math.max(128, plan.tuning.opsPerTick() * 8);
        if (plan.area >= 1_048_576) return Math.max(base, 8192);
        if (plan.area >= 262_144) return Math.max(base, 6144);
        if (plan.area >= 65_536) return Math.max(base, 4096);
        if (plan.area >= 4_096) return Math.max(base, 2048);
        return Math.max(base, 1024);
    }

    /**
     * Always allows the first items of a tick; after that, work continues only until the
     * per-tick deadline.
     */
    private static boolean canContinue(Plan plan, int completed, int minimumBeforeDeadline) {
        return completed < minimumBeforeDeadline || System.nanoTime() < plan.tickDeadline;
    }

    /**
     * Has two stages. First, one queued foreign tree is removed per call while
     * cleanupIncompatibleTrees is set. Then, if the tuning allows cleanup, region cells are
     * cleared of stray vegetation. If neither applies, the phase is skipped.
     */
    private static boolean cleanup(ServerLevel level, Project p, Plan plan) {
        if (!p.cleanupIncompatibleTrees && !plan.tuning.cleanup()) {
            p.naturalPhase = 2;
            p.naturalCursor = 0;
            return false;
        }
        if (p.cleanupIncompatibleTrees && plan.foreignCleanupCursor < plan.foreignRoots.size()) {
            BlockPos root = BlockPos.of(plan.foreignRoots.get(plan.foreignCleanupCursor++));
            BlockState rootState = level.getBlockState(root);
            // A root may have gone already as part of an earlier tree's removal, so it is
            // re-checked as a log before removal, and removedRoots keeps it from being handled
            // twice.
            if (rootState.is(BlockTags.LOGS) && plan.removedRoots.add(root.asLong())) {
                removeTreeIfContained(level, p, root, rootState.getBlock());
            }
            return false;
        }
        if (!plan.tuning.cleanup()) {
            p.naturalPhase = 2;
            p.naturalCursor = 0;
            return false;
        }
        // Cleans workBudget / 64 cells, clamped to between 1 and 128. For example, a budget of
        // 2048 gives 32 cells per call.
        int cellsPerTick = Math.max(1, Math.min(128, workBudget(plan) / 64));
        int i = 0;
        while (i < cellsPerTick && plan.cleanupCursor < p.region.size() && canContinue(plan, i, 1)) {
            cleanupCell(level, p, plan, p.region.get(plan.cleanupCursor));
            i++;
            plan.cleanupCursor++;
        }
        if (plan.cleanupCursor < p.region.size()) return false;
        p.naturalPhase = 2;
        p.naturalCursor = 0;
        return false;
    }

    /**
     * Clears vegetation-like blocks up to 12 above the ground, unless they are protected or are a
     * target plant. The set of target plant blocks is rebuilt for each cell.
     */
    private static void cleanupCell(ServerLevel level, Project p, Plan plan, Cell cell) {
        Set<Block> targetPlants = new HashSet<>();
        for (Goal g : plan.plants) targetPlants.addAll(g.blocks);
        for (int dx = 0; dx < 4; dx++) {
            for (int dz = 0; dz < 4; dz++) {
                int x = cell.x() * 4 + dx;
                int z = cell.z() * 4 + dz;
                BlockPos ground = Naturalizer.surfaceGround(level, p, x, z);
                if (ground == null) continue;
                for (int y = ground.getY() + 1; y <= Math.min(level.getMaxY(), ground.getY() + 12); y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (p.protectedBlocks.contains(pos.asLong())) continue;
                    BlockState state = level.getBlockState(pos);
                    // Tree blocks are left to the root-based tree cleanup.
                    if (!plan.tuning.cleanup() || TreeSafety.treeBlock(state) || !Naturalizer.vegetationLike(state)) continue;
                    if (!targetPlants.contains(state.getBlock())) {
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(),
                                Block.UPDATE_ALL);
                    }
                }
            }
        }
    }

    /**
     * Pass 0 changes only patch-selected columns, which makes contiguous patches. Pass 1 runs only
     * when pass 0 ends short of a target, and it may change any valid column. A column is replaced
     * when it isn't an accepted ground block, or when primary ground is still needed and it isn't
     * primary; badlands cliff columns are exempt from the primary rule.
     */
    private static boolean ground(ServerLevel level, Project p, Plan plan) {
        if (plan.groundBlocks.isEmpty()
                || (plan.groundColumns >= plan.targetGroundColumns
                && plan.primaryGroundColumns >= plan.targetPrimaryGroundColumns)) {
            p.naturalPhase = 3;
            p.naturalCursor = 0;
            return false;
        }
        int budget = workBudget(plan);
        int i = 0;
        while (i < budget
                && plan.groundCursor < spreadSize(plan)
                && canContinue(plan, i, 16)
                && (plan.groundColumns < plan.targetGroundColumns
                || plan.primaryGroundColumns < plan.targetPrimaryGroundColumns)) {
            Column c = spreadAt(plan, plan.groundCursor);
            if (plan.validColumns.contains(columnKey(c.x, c.z))
                    && (plan.groundPass != 0 || groundPatchSelected(plan, c))) {
                BlockPos g = Naturalizer.surfaceGround(level, p, c.x, c.z);
                if (g != null) {
                    BlockState before = level.getBlockState(g);
                    boolean accepted = surfaceAccepted(plan, p, c, before);
                    boolean primary = matchesPrimaryGround(plan, before);
                    boolean needPrimary = plan.primaryGroundColumns < plan.targetPrimaryGroundColumns;
                    if (!accepted || needPrimary && !primary
                            && (!isBadlands(p.biome) || !badlandsCliffColumn(plan, c))) {
                        // Badlands cliffs become terracotta, columns that still need primary
                        // ground get the primary block, and the rest get chooseGround's patchy
                        // mix.
                        Block target = isBadlands(p.biome) && badlandsCliffColumn(plan, c)
                                ? Blocks.TERRACOTTA
                                : needPrimary ? plan.groundBlocks.getFirst() : chooseGround(plan, c);
                        // replaceGround also returns true when the block already matches, so the
                        // counters below rise only for columns that weren't already counted by the
                        // survey.
                        if (replaceGround(level, p, g, target)) {
                            if (!accepted) plan.groundColumns++;
                            if (!primary && target == plan.groundBlocks.getFirst()) plan.primaryGroundColumns++;
                        }
                    }
                }
            }
            i++;
            plan.groundCursor++;
        }
        // If the first pass fell short, run one more pass without patch selection.
        if (plan.groundCursor >= spreadSize(plan)
                && (plan.groundColumns < plan.targetGroundColumns
                || plan.primaryGroundColumns < plan.targetPrimaryGroundColumns)
                && plan.groundPass == 0) {
            plan.groundPass = 1;
            plan.groundCursor = 0;
            return false;
        }
        if ((plan.groundColumns >= plan.targetGroundColumns
                && plan.primaryGroundColumns >= plan.targetPrimaryGroundColumns)
                || plan.groundCursor >= spreadSize(plan)) {
            p.naturalPhase = 3;
            p.naturalCursor = 0;
        }
        return false;
    }

    /** Multi-scale column selection grows contiguous substrate patches instead of scattered columns. */
    private static boolean groundPatchSelected(Plan plan, Column c) {
        double coverage = Math.max(plan.targetGroundColumns, plan.targetPrimaryGroundColumns)
                / (double) Math.max(1, plan.validColumns.size());
        if (coverage >= 0.995) return true;
        double scale = Math.max(12.0, Math.min(64.0, Math.sqrt(plan.area) / 3.6));
        double low = (naturalNoise(c.x, c.z, plan.seed ^ 0x510E527FADE682D1L, scale) + 1.0) * 0.5;
        double fine = unit(c.order ^ plan.seed ^ 0x9B05688C2B3E6C1FL);
        double score = low * 0.82 + fine * 0.18;
        return score < Math.min(0.99, coverage + 0.06);
    }

    /**
     * Returns the primary block unless the noise is at least 0.78. The alternative is then fixed
     * for each scale-sized grid cell, so alternates come in patches rather than single columns.
     * For example, an area of 4096 gives a scale of 64 / 4.5 ≈ 14.2, about 14-block patches.
     */
    private static Block chooseGround(Plan plan, Column c) {
        Block primary = plan.groundBlocks.getFirst();
        LinkedHashSet<Block> unique = new LinkedHashSet<>(plan.groundBlocks);
        unique.remove(primary);
        if (unique.isEmpty()) return primary;
        double scale = Math.max(10.0, Math.min(42.0, Math.sqrt(plan.area) / 4.5));
        double n = (naturalNoise(c.x, c.z, plan.seed ^ 0x1F83D9ABFB41BD6BL, scale) + 1.0) * 0.5;
        if (n < 0.78) return primary;
        List<Block> alternatives = new ArrayList<>(unique);
        long patch = mix(((long) Math.floor(c.x / scale)) << 32
                ^ ((long) Math.floor(c.z / scale) & 0xffffffffL) ^ plan.seed);
        return alternatives.get(Math.floorMod((int) patch, alternatives.size()));
    }

    /**
     * Each call either advances water planning or carves columns, in natural column order. Columns
     * that already hold water are only counted. When the sweep ends, the target is set to the
     * number of columns actually made wet.
     */
    private static boolean water(ServerLevel level, Project p, Plan plan) {
        if (plan.targetWaterColumns <= 0) {
            p.naturalPhase = 4;
            p.naturalCursor = 0;
            return false;
        }
        if (!plan.waterPatternReady) {
            planWaterPatternStep(level, p, plan);
            return false;
        }
        int budget = Math.max(4, workBudget(plan) / 2);
        for (int completed = 0; completed < budget && plan.waterCursor < plan.columns.size()
                && canContinue(plan, completed, 8); completed++) {
            Column c = plan.columns.get(plan.waterCursor++);
            long key = columnKey(c.x, c.z);
            if (!plan.wetColumns.contains(key) || !plan.validColumns.contains(key)) continue;
            if (columnHasWater(level, p, c.x, c.z)) {
                plan.waterColumns++;
                continue;
            }
            int maxDepth = plan.tuning.maxWaterDepth();
            if (plan.waterForm == WaterForm.SWAMP) maxDepth = Math.min(2, maxDepth);
            else if (plan.waterForm == WaterForm.COAST) maxDepth = Math.min(4, maxDepth);
            else if (plan.waterForm == WaterForm.RIVER) maxDepth = Math.min(5, maxDepth);
            // The depth is spread over 1 to maxDepth by a per-column value in [0.35, 1). For
            // example, with maxDepth 3, shape 0.35 gives 1 + round(0.7) = 2 and shape 0.99 gives 1
            // + round(1.98) = 3. Swamps are capped at 2.
            double shape = 0.35 + unit(c.order ^ plan.seed ^ 0x510E527FADE682D1L) * 0.65;
            int depth = Math.max(1, Math.min(maxDepth, 1 + (int) Math.round(shape * Math.max(0, maxDepth - 1))));
            if (carveWater(level, p, plan, c.x, c.z, depth)) plan.waterColumns++;
        }
        if (plan.waterCursor >= plan.columns.size()) {
            plan.targetWaterColumns = plan.waterColumns;
            p.naturalPhase = 4;
            p.naturalCursor = 0;
        }
        return false;
    }

    /** Selects the water footprint incrementally and samples its heights to set the water level. */
    private static void planWaterPatternStep(ServerLevel level, Project p, Plan plan) {
        int budget = Math.max(32, workBudget(plan) * 3);
        if (!plan.waterSelectionComplete) {
            double coverage = plan.targetWaterColumns / (double) Math.max(1, plan.validColumns.size());
            int i = 0;
            while (i < budget && plan.waterPlanCursor < plan.columns.size()
                    && canContinue(plan, i, 32)) {
                Column c = plan.columns.get(plan.waterPlanCursor);
                long key = columnKey(c.x, c.z);
                if (plan.validColumns.contains(key) && waterHasContainmentMargin(p, c)
                        && waterPatternSelected(plan, c, coverage) && plan.wetColumns.add(key)) {
                    Integer y = plan.groundY.get(key);
                    if (y != null) {
                        // Once the 512-slot sample is full, candidate number seen replaces a
                        // hashed slot only if that slot falls below 512. That gives each candidate
                        // a 512 / seen chance of staying, like reservoir sampling but repeatable.
                        int seen = ++plan.waterCandidateSeen;
                        if (plan.waterHeightSampleSize < plan.waterHeightSample.length) {
                            plan.waterHeightSample[plan.waterHeightSampleSize++] = y;
                        } else {
                            int slot = Math.floorMod((int) mix(key ^ plan.seed), seen);
                            if (slot < plan.waterHeightSample.length) plan.waterHeightSample[slot] = y;
                        }
                    }
                }
                i++;
                plan.waterPlanCursor++;
            }
            if (plan.waterPlanCursor < plan.columns.size()) return;
            // No column met the pattern, so the target drops to zero and the water phase moves on
            // during its next call.
            if (plan.wetColumns.isEmpty()) {
                plan.targetWaterColumns = 0;
                plan.waterPatternReady = true;
                return;
            }
            int[] sample = Arrays.copyOf(plan.waterHeightSample, plan.waterHeightSampleSize);
            Arrays.sort(sample);
            if (sample.length > 0) {
                double quantile = switch (plan.waterForm) {
                    case RIVER -> 0.48;
                    case SWAMP -> 0.58;
                    default -> 0.38;
                };
                // Takes the quantile index floor((len - 1) * q) of the sorted sample. For example,
                // 100 heights in a river give floor(99 * 0.48) = 47, just under the median, so
                // most of the footprint lies at or above the water line.
                plan.waterLevel = sample[Math.max(0, Math.min(sample.length - 1,
                        (int) Math.floor((sample.length - 1) * quantile)))];
            } else {
                plan.waterLevel = p.y - 1;
            }
            plan.waterSelectionComplete = true;
            plan.waterPruneCursor = 0;
            plan.waterPruneRemoved = 0;
        }

        int i = 0;
        while (i < budget && plan.waterPruneCursor < plan.columns.size()
                && canContinue(plan, i, 32)) {
            Column c = plan.columns.get(plan.waterPruneCursor);
            long key = columnKey(c.x, c.z);
            if (plan.wetColumns.contains(key)) {
                // A wet column beside a dry neighbour with unknown or lower ground would leak at
                // the water level, so it is dropped.
                boolean unsafe = unsafeDryWaterNeighbour(plan, c.x + 1, c.z)
                        || unsafeDryWaterNeighbour(plan, c.x - 1, c.z)
                        || unsafeDryWaterNeighbour(plan, c.x, c.z + 1)
                        || unsafeDryWaterNeighbour(plan, c.x, c.z - 1);
                if (unsafe && plan.wetColumns.remove(key)) plan.waterPruneRemoved++;
            }
            i++;
            plan.waterPruneCursor++;
        }
        if (plan.waterPruneCursor < plan.columns.size()) return;
        // Removing columns exposes new edges, so the sweep repeats while anything was removed, up
        // to 8 sweeps in all.
        if (plan.waterPruneRemoved > 0 && plan.waterPrunePass++ < 7 && !plan.wetColumns.isEmpty()) {
            plan.waterPruneCursor = 0;
            plan.waterPruneRemoved = 0;
            return;
        }
        plan.targetWaterColumns = plan.wetColumns.size();
        plan.waterColumns = 0;
        plan.waterCursor = 0;
        plan.waterPatternReady = true;
    }

    /**
     * Wet neighbours are always safe. A dry neighbour is unsafe if it wasn't surveyed or if its
     * ground is below the water level.
     */
    private static boolean unsafeDryWaterNeighbour(Plan plan, int x, int z) {
        long key = columnKey(x, z);
        if (plan.wetColumns.contains(key)) return false;
        Integer y = plan.groundY.get(key);
        return y == null || y < plan.waterLevel;
    }

    /**
     * Rotates the column into along and across coordinates by waterAngle. Ocean and coast put the
     * column's position along the axis into the range 0..1 using the half extent of the box, add
     * some noise, and select the low side, so water fills one side of the area. Rivers select a
     * band around a meandering centre line. Swamps select scattered low-noise ponds.
     */
    private static boolean waterPatternSelected(Plan plan, Column c, double coverage) {
        double dx = c.x - plan.centerX;
        double dz = c.z - plan.centerZ;
        double cs = Math.cos(plan.waterAngle);
        double sn = Math.sin(plan.waterAngle);
        double along = dx * cs + dz * sn;
        double across = -dx * sn + dz * cs;
        double broad = naturalNoise(c.x, c.z, plan.seed ^ 0x3C6EF372FE94F82BL,
                Math.max(12.0, Math.min(plan.spanX, plan.spanZ) / 4.0));
        return switch (plan.waterForm) {
            case OCEAN, COAST -> {
                double half = Math.max(1.0, (Math.abs(cs) * plan.spanX + Math.abs(sn) * plan.spanZ) * 0.5);
                double normalized = (along / half + 1.0) * 0.5 + broad * 0.10;
                yield normalized < coverage;
            }
            case RIVER -> {
                double meander = broad * Math.min(plan.spanX, plan.spanZ) * 0.20;
                // The half width grows with coverage. For example, a minimum span of 128 with
                // coverage 0.13 gives 0.13 * 128 * 0.52 ≈ 8.65, so a band about 17 blocks wide. It
                // never drops below 1.25.
                double halfWidth = Math.max(1.25, coverage * Math.min(plan.spanX, plan.spanZ) * 0.52);
                yield Math.abs(across - meander) < halfWidth;
            }
            case SWAMP -> {
                double fine = naturalNoise(c.x, c.z, plan.seed ^ 0xA54FF53A5F1D36F1L, 8.0);
                double wetness = (broad * 0.72 + fine * 0.28 + 1.0) * 0.5;
                // The threshold min(0.72, coverage * 1.18 + 0.04) gives 0.217 for a coverage of
                // 0.15.
                yield wetness < Math.min(0.72, coverage * 1.18 + 0.04);
            }
            case NONE -> false;
        };
    }

    /** Intensity of the native biome decoration pass for each overwrite mode. */
    private static double nativeDecorationIntensity(Project p) {
        return switch (Project.normalizeOverwrite(p.overwriteMode)) {
            case "LOW" -> 0.08;
            case "HIGH" -> 0.42;
            case "AGGRESSIVE" -> 0.62;
            default -> 0.24;
        };
    }

    /**
     * Areas of 65536 columns or more skip to phase 6, missing both native decoration and the
     * ecology resurvey. Otherwise each sampled chunk runs the biome's allowed features, each with
     * a seeded chance of firing. Tree placements are capped by TreeSafety, vegetation by a budget
     * tied to plant and special deficits, and other stages are uncapped.
     */
    private static boolean nativeDecoration(ServerLevel level, Project p, Plan plan) {
        if (plan.area >= 65_536) {
            p.naturalPhase = 6;
            p.naturalCursor = 0;
            return false;
        }
        double intensity = nativeDecorationIntensity(p);
        if (intensity <= 0.0 || plan.nativeChunks.isEmpty()) {
            p.naturalPhase = 5;
            p.naturalCursor = 0;
            return false;
        }
        Holder.Reference<Biome> biome = level.registryAccess()
                .lookupOrThrow(Registries.BIOME)
                .get(Identifier.parse(p.biome))
                .orElse(null);
        if (biome == null) {
            // Unknown biome: skip native decoration.
            p.naturalPhase = 5;
            p.naturalCursor = 0;
            return false;
        }
        List<HolderSet<PlacedFeature>> stages = biome.value().getGenerationSettings().features();
        List<NativeFeature> features = nativeFeaturesFor(p, stages);
        if (features.isEmpty()) {
            p.naturalPhase = 5;
            p.naturalCursor = 0;
            return false;
        }
        // With every intensity below 1, passCount is 1, and each feature fires with a chance equal
        // to the intensity, for example 0.24 under the default mode.
        int passCount = (int) Math.ceil(intensity);
        int sampleCount = nativeSampleCount(plan);
        int chunkBudget = Math.max(1, Math.min(6, workBudget(plan) / 512));
        int processed = 0;
        while (processed < chunkBudget && plan.nativePass < passCount
                && canContinue(plan, processed, 1)) {
            if (plan.nativeCursor >= sampleCount) {
                plan.nativeCursor = 0;
                plan.nativePass++;
                if (plan.nativePass >= passCount) break;
            }
            long packed = nativeChunkAt(plan, plan.nativeCursor++, sampleCount);
            processed++;
            int cx = ChunkPos.getX(packed);
            int cz = ChunkPos.getZ(packed);
            BlockPos origin = new BlockPos(cx << 4, level.getMinY(), cz << 4);
            // The features are looked up again on every call, and featureIndex is part of the roll
            // seed, so the same chunk, feature and pass always roll the same way.
            for (int featureIndex = 0; featureIndex < features.size(); featureIndex++) {
                NativeFeature nativeFeature = features.get(featureIndex);
                // Only vegetal decoration may exceed one pass; the fractional part becomes a chance.
                double featureIntensity = nativeFeature.stage() == GenerationStep.Decoration.VEGETAL_DECORATION.ordinal()
                        ? intensity : Math.min(1.0, intensity);
                int whole = (int) Math.floor(featureIntensity);
                double fractional = featureIntensity - whole;
                double chance;
                if (plan.nativePass < whole) chance = 1.0;
                else if (plan.nativePass == whole) chance = fractional;
                else chance = 0.0;
                boolean treeFeature = NativeWorldgen.treeFeature(nativeFeature.feature().value());
                // Tree features are scaled down by how much of the tree target is already met.
                if (treeFeature && !plan.trees.isEmpty()) {
                    int target = sumTarget(plan.trees);
                    int existing = sumHave(plan.trees);
                    chance *= target <= 0 ? 0.0 : Math.max(0.0,
                            Math.min(1.0, (target - existing) / (double) target));
                }
                // In bamboo jungles only native tree features run.
                if (!treeFeature && Identifier.parse(p.biome).getPath().equals("bamboo_jungle")) continue;
                if (chance <= 0.0) continue;
                long rollSeed = mix(plan.seed ^ packed ^ ((long) nativeFeature.stage() << 48)
                        ^ ((long) featureIndex << 24) ^ plan.nativePass * 0x9E3779B97F4A7C15L);
                if (unit(rollSeed) >= chance) continue;
                try {
                    // Each placement uses a deterministic random source and a cap on changed blocks.
                    int changed;
                    if (treeFeature) {
                        changed = TreeSafety.placeCount(level, p, TreeSafety.TREE_CAP, () -> NativeWorldgen.placeNative(
                                nativeFeature.feature().value(), level,
                                RandomSource.create(rollSeed), origin));
                    } else if (nativeFeature.stage() == GenerationStep.Decoration.VEGETAL_DECORATION.ordinal()) {
                        // Vegetation draws on one shared budget. Each placement may change at most
                        // max(12, total / 6) blocks of what is left, and it is skipped once
                        // nothing remains.
                        int totalBudget = nativeVegetationBudget(plan, p);
                        int remaining = totalBudget - plan.nativeChangedBlocks;
                        if (remaining <= 0) continue;
                        int perFeature = Math.min(remaining,
                                Math.max(12, Math.max(1, totalBudget) / 6));
                        changed = TreeSafety.placeCount(level, p, perFeature,
                                () -> NativeWorldgen.placeNative(nativeFeature.feature().value(), level,
                                        RandomSource.create(rollSeed), origin));
                        plan.nativeChangedBlocks += changed;
                    } else {
                        changed = TreeSafety.placeCount(level, p, Integer.MAX_VALUE,
                                () -> NativeWorldgen.placeNative(nativeFeature.feature().value(), level,
                                        RandomSource.create(rollSeed), origin));
                    }
                    if (changed > 0) plan.nativePlacements++;
                } catch (RuntimeException ex) {
                    // A failing native feature is logged and skipped.
                    BelteRa.LOG.warn("Native biome feature failed safely for {} stage {} feature {} in chunk {},{}: {}",
                            p.id, nativeFeature.stage(), featureIndex, cx, cz, ex.toString());
                }
            }
        }
        if (plan.nativePass >= passCount) {
            p.naturalPhase = 5;
            p.naturalCursor = 0;
            BelteRa.LOG.info("Native decoration pass {} completed with {} successful feature groups",
                    p.id, plan.nativePlacements);
        }
        return false;
    }

    /**
     * Caps how many chunks are sampled on large areas. Below 65536 columns every chunk is used.
     */
    private static int nativeSampleCount(Plan plan) {
        int total = plan.nativeChunks.size();
        if (plan.area >= 1_048_576) return Math.min(total, 384);
        if (plan.area >= 262_144) return Math.min(total, 256);
        if (plan.area >= 65_536) return Math.min(total, 192);
        return total;
    }

    /**
     * When sampling fewer chunks than exist, the sorted list is cut into equal strata and one
     * seeded chunk is taken from each. For example, with 400 chunks and 192 samples, sample 0
     * covers indices 0 and 1 and picks one of them.
     */
    private static long nativeChunkAt(Plan plan, int sample, int samples) {
        int total = plan.nativeChunks.size();
        if (samples >= total) return plan.nativeChunks.get(sample);
        int start = (int) ((long) sample * total / samples);
        int end = (int) ((long) (sample + 1) * total / samples);
        int width = Math.max(1, end - start);
        int offset = Math.floorMod((int) mix(plan.seed ^ sample * -7046029254386353131L), width);
        return plan.nativeChunks.get(Math.min(total - 1, start + offset));
    }

    /**
     * Returns zero when the plant and special goals have no deficit, so vegetal features are
     * skipped. Otherwise it allows a share of the deficit, at least 8. For example, a deficit of
     * 100 under the default mode gives 45 blocks.
     */
    private static int nativeVegetationBudget(Plan plan, Project p) {
        int deficit = 0;
        for (Goal g : plan.plants) deficit += g.deficit();
        for (Goal g : plan.specials) deficit += g.deficit();
        if (deficit <= 0) return 0;
        double allowance = switch (Project.normalizeOverwrite(p.overwriteMode)) {
            case "LOW" -> 0.35;
            case "HIGH" -> 0.55;
            case "AGGRESSIVE" -> 0.65;
            default -> 0.45;
        };
        return Math.max(8, (int) Math.ceil(deficit * allowance));
    }

    /**
     * Always allows the vegetal and top-layer stages, and adds surface structures or local
     * modifications for the few named biomes. Stages past the end of the biome's list are skipped.
     */
    private static List<NativeFeature> nativeFeaturesFor(Project p, List<HolderSet<PlacedFeature>> stages) {
        LinkedHashSet<Integer> allowed = new LinkedHashSet<>();
        allowed.add(GenerationStep.Decoration.VEGETAL_DECORATION.ordinal());
        allowed.add(GenerationStep.Decoration.TOP_LAYER_MODIFICATION.ordinal());
        String biome = Identifier.parse(p.biome).getPath();
        if (biome.equals("ice_spikes") || biome.equals("frozen_ocean")
                || biome.equals("deep_frozen_ocean") || biome.equals("basalt_deltas")) {
            allowed.add(GenerationStep.Decoration.SURFACE_STRUCTURES.ordinal());
        }
        if (biome.equals("frozen_ocean") || biome.equals("deep_frozen_ocean")) {
            allowed.add(GenerationStep.Decoration.LOCAL_MODIFICATIONS.ordinal());
        }
        List<NativeFeature> result = new ArrayList<>();
        for (int stage : allowed) {
            if (stage >= stages.size()) continue;
            for (Holder<PlacedFeature> holder : stages.get(stage)) {
                result.add(new NativeFeature(stage, holder));
            }
        }
        return result;
    }

    /**
     * Recounts trees, plants and specials after the ground, water and native phases have changed
     * the world. The reset zeroes placed too, so the counts afterwards come only from what is
     * really there. The scan reaches ground + 38, higher than the first survey, to catch taller
     * trees.
     */
    private static boolean resurveyEcology(ServerLevel level, Project p, Plan plan) {
        if (!plan.ecologyReset) {
            for (Goal g : plan.trees) {
                g.existing = 0;
                g.placed = 0;
                g.roots.clear();
                g.attempts = 0;
                g.cursor = 0;
            }
            plan.treeBuckets.clear();
            plan.treeIndexReady = false;
            for (Goal g : plan.plants) {
                g.existing = 0;
                g.placed = 0;
                g.attempts = 0;
                g.cursor = 0;
            }
            for (Goal g : plan.specials) {
                g.existing = 0;
                g.placed = 0;
                g.attempts = 0;
                g.cursor = 0;
            }
            plan.ecologyReset = true;
        }
        int budget = workBudget(plan);
        int i = 0;
        while (i < budget && plan.ecologyResurveyCursor < plan.columns.size()
                && canContinue(plan, i, 8)) {
            Column column = plan.columns.get(plan.ecologyResurveyCursor);
            long key = columnKey(column.x, column.z);
            if (plan.validColumns.contains(key)) {
                int ground = plan.groundY.getOrDefault(key, p.y - 1);
                int top = Math.min(level.getMaxY(), ground + 38);
                for (int y = Math.max(level.getMinY(), ground - 4); y <= top; y++) {
                    BlockPos pos = new BlockPos(column.x, y, column.z);
                    BlockState state = level.getBlockState(pos);
                    for (Goal g : plan.trees) {
                        if (!Scanner.matches(state, g.criterion.blocks)) continue;
                        BlockPos root = Naturalizer.naturalTreeRoot(level, pos, state.getBlock());
                        if (root != null && Naturalizer.inside(p, root)) g.roots.add(root.asLong());
                    }
                    for (Goal g : plan.plants) {
                        if (Scanner.matches(state, g.criterion.blocks)
                                && !isUpperOrContinuation(level, pos, state, g.criterion)) {
                            g.existing++;
                        }
                    }
                    for (Goal g : plan.specials) {
                        if (Scanner.matches(state, g.criterion.blocks)) g.existing++;
                    }
                }
            }
            i++;
            plan.ecologyResurveyCursor++;
        }
        if (plan.ecologyResurveyCursor < plan.columns.size()) return false;
        // The tree index is marked stale above, and the tree counts are taken from the rebuilt
        // root sets, so native trees count toward targets and spacing.
        for (Goal g : plan.trees) g.existing = g.roots.size();
        p.naturalPhase = 6;
        p.naturalCursor = 0;
        return false;
    }

    /** Recounts plant credit after trees are planted; skipped for areas of 65536 columns or more. */
    private static boolean resurveyPlantsAfterTrees(ServerLevel level, Project p, Plan plan) {
        if (plan.area >= 65_536) {
            p.naturalPhase = 8;
            p.naturalCursor = 0;
            return false;
        }
        if (!plan.postTreePlantReset) {
            for (Goal g : plan.plants) {
                g.existing = 0;
                g.placed = 0;
                g.attempts = 0;
                g.cursor = 0;
                g.blocked = false;
            }
            plan.plantGoal = 0;
            plan.postTreePlantReset = true;
        }
        int budget = workBudget(plan);
        int i = 0;
        while (i < budget && plan.postTreePlantResurveyCursor < plan.columns.size()
                && canContinue(plan, i, 8)) {
            Column column = plan.columns.get(plan.postTreePlantResurveyCursor);
            long key = columnKey(column.x, column.z);
            if (plan.validColumns.contains(key)) {
                int ground = plan.groundY.getOrDefault(key, p.y - 1);
                int top = Math.min(level.getMaxY(), ground + 38);
                for (int y = Math.max(level.getMinY(), ground - 4); y <= top; y++) {
                    BlockPos pos = new BlockPos(column.x, y, column.z);
                    BlockState state = level.getBlockState(pos);
                    for (Goal g : plan.plants) {
                        if (Scanner.matches(state, g.criterion.blocks)
                                && !isUpperOrContinuation(level, pos, state, g.criterion)) {
                            g.existing++;
                        }
                    }
                }
            }
            i++;
            plan.postTreePlantResurveyCursor++;
        }
        if (plan.postTreePlantResurveyCursor < plan.columns.size()) return false;
        p.naturalPhase = 8;
        p.naturalCursor = 0;
        return false;
    }

    /**
     * Each iteration works on the most deficient tree goal. A goal with no sapling id gets its
     * deficit credited as placed, which takes it out of mostDeficient. Consecutive failures, reset
     * by any success, end the phase when a search finds no site and they exceed max(24, columns /
     * 2), which is 2048 for 4096 columns.
     */
    private static boolean trees(ServerLevel level, Project p, Plan plan) {
        if (plan.trees.isEmpty()) {
            p.naturalPhase = 7;
            p.naturalCursor = 0;
            return false;
        }
        int budget = Math.max(1, workBudget(plan) / 10);
        for (int completed = 0; completed < budget && canContinue(plan, completed, 1); completed++) {
            Goal goal = mostDeficient(plan.trees);
            if (goal == null) {
                p.naturalPhase = 7;
                p.naturalCursor = 0;
                return false;
            }
            if (goal.starter.isEmpty()) {
                goal.placed += goal.deficit();
                continue;
            }
            Column site = bestTreeSite(level, p, plan, goal);
            if (site == null) {
                if (++plan.treeFailures > Math.max(24, plan.columns.size() / 2)) {
                    BelteRa.LOG.warn("Biome filler {} could not reach tree target: have {} / {}",
                            p.id, sumHave(plan.trees), sumTarget(plan.trees));
                    p.naturalPhase = 7;
                    p.naturalCursor = 0;
                    return false;
                }
                continue;
            }
            BlockPos pos = Naturalizer.surfaceAir(level, p, site.x, site.z);
            if (pos != null && Naturalizer.growTree(level, pos, p, goal.starter)) {
                goal.placed++;
                // The new root is indexed at once, so the next site search in the same call
                // already keeps its distance from it.
                if (goal.roots.add(pos.asLong())) registerTreeRoot(plan, pos);
                plan.treeFailures = 0;
            } else {
                plan.failedTreeColumns.add(columnKey(site.x, site.z));
                plan.treeFailures++;
            }
        }
        return false;
    }

    /**
     * Works through plant goals in list order using plantGoal. A goal that uses more than max(64,
     * columns * 4) attempts is given up: its target drops to what it has, and the shortfall moves
     * to the best open goal of the same habitat. plantGoal steps back when that goal comes earlier
     * in the list.
     */
    private static boolean plants(ServerLevel level, Project p, Plan plan) {
        if (plan.plants.isEmpty()) {
            p.naturalPhase = 10;
            p.naturalCursor = 0;
            return false;
        }
        int budget = workBudget(plan);
        for (int completed = 0; completed < budget && plan.plantGoal < plan.plants.size()
                && canContinue(plan, completed, 16); completed++) {
            Goal g = plan.plants.get(plan.plantGoal);
            if (g.blocked || g.deficit() <= 0) { plan.plantGoal++; continue; }
            if (g.blocks.isEmpty()) { g.placed += g.deficit(); plan.plantGoal++; continue; }
            if (g.attempts > Math.max(64, plan.columns.size() * 4)) {
                int missing = g.deficit();
                BelteRa.LOG.warn("Biome filler {} could not reach plant target {}: have {} / {}; reallocating {} habitat-compatible placements",
                        p.id, g.criterion.name, g.have(), g.target, missing);
                g.target = g.have();
                g.blocked = true;
                int fallback = plantFallbackIndex(plan, g);
                if (fallback >= 0) {
                    Goal f = plan.plants.get(fallback);
                    f.target += missing;
                    f.attempts = 0;
                    plan.plantGoal = Math.min(plan.plantGoal, fallback);
                } else {
                    plan.plantGoal++;
                }
                continue;
            }
            Column c = nextPlantColumn(plan, g);
            g.attempts++;
            if (c == null || !plan.validColumns.contains(columnKey(c.x, c.z))) continue;
            // Varying the block by attempts as well as the column mixes the goal's blocks across
            // its sites.
            Block chosen = g.blocks.get(Math.floorMod((int) (c.order ^ g.attempts), g.blocks.size()));
            if (placePlant(level, p, plan, c, chosen)) g.placed++;
        }
        if (plan.plantGoal >= plan.plants.size()) {
            p.naturalPhase = 10;
            p.naturalCursor = 0;
        }
        return false;
    }

    /**
     * Places special blocks goal by goal, walking the spread with each goal's own cursor. A goal
     * stops after max(64, columns * 3) attempts, and a goal with no concrete blocks is skipped.
     */
    private static boolean specials(ServerLevel level, Project p, Plan plan) {
        if (plan.specials.isEmpty()) {
            p.naturalPhase = 9;
            p.naturalCursor = 0;
            return false;
        }
        int budget = Math.max(4, workBudget(plan) / 2);
        for (int completed = 0; completed < budget && plan.specialGoal < plan.specials.size()
                && canContinue(plan, completed, 4); completed++) {
            Goal g = plan.specials.get(plan.specialGoal);
            if (g.deficit() <= 0) { plan.specialGoal++; continue; }
            if (g.blocks.isEmpty()) { plan.specialGoal++; continue; }
            if (g.attempts > Math.max(64, plan.columns.size() * 3)) {
                BelteRa.LOG.warn("Biome filler {} could not reach special target {}: have {} / {}",
                        p.id, g.criterion.name, g.have(), g.target);
                plan.specialGoal++;
                continue;
            }
            Column c = spreadAt(plan, g.cursor++);
            g.attempts++;
            if (!plan.validColumns.contains(columnKey(c.x, c.z))) continue;
            Block chosen = g.blocks.get(Math.floorMod((int) (c.order + g.attempts), g.blocks.size()));
            if (placeSpecial(level, p, c, chosen)) {
                g.placed++;
                p.naturalSpecialChanges++;
            }
        }
        if (plan.specialGoal >= plan.specials.size()) {
            p.naturalPhase = 9;
            p.naturalCursor = 0;
        }
        return false;
    }

    /**
     * Spawns characteristic mobs goal by goal, with at most 100 attempts each. When the last goal
     * ends, the run logs its results, drops the plan, sets the phase past the last one and returns
     * true.
     */
    private static boolean entities(ServerLevel level, Project p, Plan plan) {
        int budget = Math.max(2, workBudget(plan) / 8);
        for (int completed = 0; completed < budget && plan.entityGoal < plan.entities.size()
                && canContinue(plan, completed, 2); completed++) {
            Goal g = plan.entities.get(plan.entityGoal);
            if (g.deficit() <= 0 || g.target <= 0) { plan.entityGoal++; continue; }
            if (g.attempts > 100) { plan.entityGoal++; continue; }
            g.attempts++;
            if (spawnEntity(level, p, plan, g)) {
                g.placed++;
                p.naturalMobsSpawned++;
            }
        }
        if (plan.entityGoal < plan.entities.size()) return false;
        BelteRa.LOG.info("Biome fill achieved {}: trees {}/{}, plants {}/{}, specials {}/{}, water columns {}/{}, ground columns {}/{}, characteristic mobs {}/{}",
                p.id, sumHave(plan.trees), sumTarget(plan.trees), sumHave(plan.plants), sumTarget(plan.plants),
                sumHave(plan.specials), sumTarget(plan.specials), plan.waterColumns, plan.targetWaterColumns,
                plan.groundColumns, plan.targetGroundColumns, sumHave(plan.entities), sumTarget(plan.entities));
        PLANS.remove(p.id);
        p.naturalPhase = 11;
        return true;
    }

    /** Tree-mass biomes should not be reduced below their authored forest density. */
    private static void applyTreeDensityFloor(Plan plan) {
        if (plan.trees.isEmpty()) return;
        double baseline = 0.0;
        for (Goal g : plan.trees) baseline += average(g.criterion);
        double density = baseline / plan.baselineArea;
        if (density < 0.010) return;
        int floor = (int) Math.ceil(plan.area * plan.tuning.forestTreeFloor());
        raiseTotalTargets(plan.trees, floor);
    }

    /** Lush biomes should retain their authored understory instead of looking barren. */
    private static void applyPlantDensityFloor(Plan plan) {
        if (plan.plants.isEmpty()) return;
        double baseline = 0.0;
        for (Goal g : plan.plants) baseline += average(g.criterion);
        double density = baseline / plan.baselineArea;
        if (density < 0.085) return;
        int floor = (int) Math.ceil(plan.area * plan.tuning.lushPlantFloor());
        raiseTotalTargets(plan.plants, floor);
    }

    /**
     * Shares the shortfall out by each goal's average, and the last goal takes whatever remains.
     * For example, raising 10 to 33 with averages 6 and 2 adds round(23 * 0.75) = 17 and then 6.
     * The min(remaining, ...) keeps the total from overshooting.
     */
    private static void raiseTotalTargets(List<Goal> goals, int wanted) {
        int current = sumTarget(goals);
        if (current >= wanted || goals.isEmpty()) return;
        double weight = 0.0;
        for (Goal g : goals) weight += average(g.criterion);
        int remaining = wanted - current;
        for (int i = 0; i < goals.size(); i++) {
            Goal g = goals.get(i);
            int add = i == goals.size() - 1
                    ? remaining
                    : Math.min(remaining, (int) Math.round((wanted - current) * (average(g.criterion) / Math.max(1.0, weight))));
            g.target += Math.max(0, add);
            remaining -= Math.max(0, add);
        }
    }

    /**
     * Scans up to 160 spread columns, continuing from treeCursor. It rejects invalid, failed, wet
     * or steep columns, columns too close to the area edge, and sites with fluid. Each remaining
     * site must also keep a jittered spacing from every indexed root. The search returns at once
     * on a score above the open threshold, and otherwise returns the best score seen, or null.
     */
    private static Column bestTreeSite(ServerLevel level, Project p, Plan plan, Goal goal) {
        if (spreadSize(plan) == 0) return null;
        ensureTreeIndex(plan);
        int target = Math.max(1, sumTarget(plan.trees));
        TreePattern pattern = treePattern(p.biome);
        double speciesScale = treeSpacingScale(p.biome);
        // The spacing follows density: with an area of 4096, a target of 33 and scale 1,
        // sqrt(124.1) * 0.68 ≈ 7.6 rounds to 8. It is then capped by the tuning spacing and never
        // goes below 2.
        int densitySpacing = Math.max(2,
                (int) Math.round(Math.sqrt((double) plan.area / target) * 0.68 * speciesScale));
        int baseSpacing = Math.max(2, Math.min(plan.tuning.treeSpacing(), densitySpacing));
        int margin = treeSiteMargin(p, goal);
        int tries = Math.min(spreadSize(plan), Math.min(160, Math.max(64, target * 8)));
        Column best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < tries; i++) {
            Column c = spreadAt(plan, plan.treeCursor++);
            long key = columnKey(c.x, c.z);
            if (!plan.validColumns.contains(key) || plan.failedTreeColumns.contains(key)) continue;
            if (plan.wetColumns.contains(key)
                    || p.fixedArea() && !treeFootprintFits(p, c, margin)
                    || !treeTerrainAllowed(plan, c, pattern)) continue;
            BlockPos air = Naturalizer.surfaceAir(level, p, c.x, c.z);
            if (air == null || !level.getFluidState(air).isEmpty()
                    || !level.getFluidState(air.below()).isEmpty()) continue;
            // Strong clustering shifts the jitter lower, allowing tighter groups. For example,
            // with strength 0.54 the multiplier ranges from 0.62 to 1.24 of the base spacing.
            double jitter = 0.72 - pattern.clusterStrength * 0.18
                    + unit(c.order ^ plan.seed ^ 0x243F6A8885A308D3L)
                    * (0.50 + pattern.clusterStrength * 0.22);
            double spacing = Math.max(2.0, baseSpacing * jitter);
            if (nearestTreeDistanceSq(plan, air, spacing) < spacing * spacing) continue;
            double score = treeDistributionScore(plan, c, pattern);
            if (score > bestScore) {
                bestScore = score;
                best = c;
            }
            if (score >= pattern.openThreshold) return c;
        }
        return best;
    }

    /**
     * clusterScale is the noise scale of groves, clusterStrength weights broad noise and narrows
     * the jitter, openThreshold is the score that ends a site search early, and maxSlope is the
     * height difference a site may have.
     */
    private record TreePattern(double clusterScale, double clusterStrength,
                               double openThreshold, int maxSlope) {}

    /**
     * The first match wins, so order matters. For example, old_growth_pine_taiga takes the
     * old-growth row before the taiga row, and windswept_savanna takes the savanna row before the
     * windswept one.
     */
    private static TreePattern treePattern(String biome) {
        String s = Identifier.parse(biome).getPath();
        if (s.equals("bamboo_jungle")) return new TreePattern(18.0, 0.92, 0.18, 3);
        if (s.equals("jungle")) return new TreePattern(22.0, 0.84, 0.22, 4);
        if (s.equals("sparse_jungle")) return new TreePattern(34.0, 0.42, 0.58, 4);
        if (s.equals("dark_forest") || s.equals("pale_garden")) return new TreePattern(20.0, 0.88, 0.20, 4);
        if (s.startsWith("old_growth_")) return new TreePattern(30.0, 0.70, 0.30, 6);
        if (s.contains("taiga")) return new TreePattern(34.0, 0.58, 0.38, 5);
        if (s.equals("cherry_grove")) return new TreePattern(38.0, 0.52, 0.42, 7);
        if (s.contains("savanna")) return new TreePattern(46.0, 0.30, 0.66, 5);
        if (s.contains("windswept")) return new TreePattern(52.0, 0.22, 0.72, 12);
        if (s.equals("swamp") || s.equals("mangrove_swamp")) return new TreePattern(30.0, 0.56, 0.40, 3);
        if (s.equals("forest") || s.equals("flower_forest") || s.contains("birch_forest")) {
            return new TreePattern(34.0, 0.54, 0.40, 5);
        }
        if (s.contains("badlands") || s.contains("plains") || s.equals("meadow")) {
            return new TreePattern(56.0, 0.18, 0.78, 7);
        }
        return new TreePattern(38.0, 0.45, 0.48, 6);
    }

    /**
     * Returns a value in [0, 1], because the two weights always sum to 1. Stronger clustering
     * gives more weight to the broad grove noise.
     */
    private static double treeDistributionScore(Plan plan, Column c, TreePattern pattern) {
        double broad = (naturalNoise(c.x, c.z, plan.seed ^ 0x6A09E667F3BCC909L,
                pattern.clusterScale) + 1.0) * 0.5;
        double detail = (naturalNoise(c.x, c.z, plan.seed ^ 0xBB67AE8584CAA73BL,
                Math.max(7.0, pattern.clusterScale * 0.34)) + 1.0) * 0.5;
        return broad * (0.72 + pattern.clusterStrength * 0.10)
                + detail * (0.28 - pattern.clusterStrength * 0.10);
    }

    /**
     * Compares the ground with eight nearby columns, two steps along each axis and one step
     * diagonally. Neighbours that weren't surveyed are ignored, and a column with no recorded
     * ground is rejected.
     */
    private static boolean treeTerrainAllowed(Plan plan, Column c, TreePattern pattern) {
        Integer y = plan.groundY.get(columnKey(c.x, c.z));
        if (y == null) return false;
        int maxDelta = 0;
        for (int[] d : new int[][] {{2,0},{-2,0},{0,2},{0,-2},{1,1},{1,-1},{-1,1},{-1,-1}}) {
            Integer n = plan.groundY.get(columnKey(c.x + d[0], c.z + d[1]));
            if (n != null) maxDelta = Math.max(maxDelta, Math.abs(y - n));
        }
        return maxDelta <= pattern.maxSlope;
    }


    /**
     * Large two-by-two or canopy-heavy saplings need 6 blocks of margin inside the area, and all
     * others need 5.
     */
    private static int treeSiteMargin(Project p, Goal goal) {
        String starter = goal == null ? "" : goal.starter;
        if (starter.endsWith("dark_oak_sapling") || starter.endsWith("pale_oak_sapling")) return 6;
        String biome = Identifier.parse(p.biome).getPath();
        if (starter.endsWith("jungle_sapling")
                && (biome.equals("jungle") || biome.equals("bamboo_jungle"))) return 6;
        if (starter.endsWith("spruce_sapling") && biome.startsWith("old_growth_")) return 6;
        return 5;
    }

    /**
     * Checks only the four corners of the margin square at the project's base height.
     */
    private static boolean treeFootprintFits(Project p, Column c, int margin) {
        if (!p.fixedArea()) return true;
        int y = p.y;
        return Naturalizer.inside(p, new BlockPos(c.x - margin, y, c.z - margin))
                && Naturalizer.inside(p, new BlockPos(c.x - margin, y, c.z + margin))
                && Naturalizer.inside(p, new BlockPos(c.x + margin, y, c.z - margin))
                && Naturalizer.inside(p, new BlockPos(c.x + margin, y, c.z + margin));
    }

    private static double treeSpacingScale(String biome) {
        String s = Identifier.parse(biome).getPath();
        if (s.equals("bamboo_jungle")) return 0.48;
        if (s.equals("jungle")) return 0.55;
        if (s.equals("dark_forest") || s.equals("pale_garden")) return 0.62;
        if (s.startsWith("old_growth_")) return 0.78;
        if (s.equals("sparse_jungle")) return 1.25;
        if (s.contains("plains") || s.equals("meadow") || s.contains("badlands")) return 1.55;
        return 1.0;
    }

    /**
     * Spreads plants either by probing the habitat cycle or, for patch plants, around a few seeded
     * cluster centres for each goal. Each call advances the goal's cursor, so repeated calls land
     * on different points.
     */
    private static Column nextPlantColumn(Plan plan, Goal g) {
        if (spreadSize(plan) == 0) return null;
        boolean aquatic = aquaticGoal(g);
        int habitatSize = habitatSize(plan, aquatic);
        if (habitatSize <= 0) return null;
        int serial = g.cursor++;
        long goalSeed = plan.seed ^ mix(g.criterion.name.hashCode() * -7046029254386353131L);
        if (!patchPlant(g)) {
            for (int i = 0; i < 12; i++) {
                Column c = habitatAt(plan, aquatic, serial * 17 + i * 29);
                if (c != null && plantColumnAllowed(plan, g, c)) return c;
            }
            return null;
        }
        // Patch plants are placed around a few seeded cluster centres per goal.
        int clusters = Math.max(1, Math.min(16, (int) Math.ceil(Math.sqrt(Math.max(1, g.target)) / 1.7)));
        int cluster = (int) Math.floor(unit(goalSeed ^ serial * 7146057691288625177L) * clusters);
        long clusterSeed = mix(goalSeed ^ cluster * -7723592293110705685L);
        Column center = habitatAt(plan, aquatic, (int) clusterSeed);
        if (center == null) return null;
        for (int retry = 0; retry < 8; retry++) {
            long pointSeed = mix(clusterSeed ^ (serial + retry * 37) * 2685821657736338717L);
            double angle = unit(pointSeed) * Math.PI * 2.0;
            // Taking the square root of the uniform value spreads points evenly over the disc
            // instead of bunching them at the centre. A point may fall off the area, and
            // plantColumnAllowed then rejects it.
            double radius = plantPatchRadius(g) * Math.sqrt(unit(pointSeed ^ 0x369DEA0F31A53F85L));
            int x = (int) Math.round(center.x + Math.cos(angle) * radius);
            int z = (int) Math.round(center.z + Math.sin(angle) * radius);
            long key = columnKey(x, z);
            Column c = new Column(x, z, mix(key ^ goalSeed));
            if (plantColumnAllowed(plan, g, c)) return c;
        }
        for (int i = 0; i < 12; i++) {
            Column c = habitatAt(plan, aquatic, (int) mix(goalSeed ^ serial * 31L + i * 101L));
            if (c != null && plantColumnAllowed(plan, g, c)) return c;
        }
        return null;
    }

    /** Returns the best open plant goal of the same habitat to take over a blocked goal's deficit, or -1. */
    private static int plantFallbackIndex(Plan plan, Goal failed) {
        boolean aquatic = aquaticGoal(failed);
        int best = -1;
        int bestScore = Integer.MIN_VALUE;
        for (int i = 0; i < plan.plants.size(); i++) {
            Goal g = plan.plants.get(i);
            if (g == failed || g.blocked || g.blocks.isEmpty() || aquaticGoal(g) != aquatic) continue;
            // Prefer common ground cover before restricted patch blocks.
            int score = 0;
            for (Block b : g.blocks) {
                Identifier id = BuiltInRegistries.BLOCK.getKey(b);
                String s = id == null ? "" : id.getPath();
                if (b == Blocks.SHORT_GRASS || b == Blocks.FERN || b == Blocks.SEAGRASS || b == Blocks.KELP) score += 12;
                else if (s.contains("flower") || s.contains("petal") || s.equals("dandelion") || s.equals("poppy")) score += 8;
                else if (s.contains("mushroom") || b == Blocks.SEA_PICKLE || b == Blocks.LILY_PAD) score -= 5;
                else score += 2;
            }
            if (score > bestScore) { bestScore = score; best = i; }
        }
        return best;
    }

    private static boolean aquaticGoal(Goal g) {
        for (Block b : g.blocks) if (isAquaticPlant(b) || b == Blocks.SEA_PICKLE) return true;
        return false;
    }

    /**
     * Aquatic goals may use only wet columns. Land goals stay off wet columns unless they grow
     * lily pads or sugar cane.
     */
    private static boolean plantColumnAllowed(Plan plan, Goal g, Column c) {
        long key = columnKey(c.x, c.z);
        if (!plan.validColumns.contains(key)) return false;
        if (aquaticGoal(g)) return plan.wetColumns.contains(key);
        boolean waterside = g.blocks.contains(Blocks.LILY_PAD) || g.blocks.contains(Blocks.SUGAR_CANE);
        return waterside || !plan.wetColumns.contains(key);
    }

    /**
     * Returns the largest radius that any of the goal's blocks calls for, starting from 3.5.
     */
    private static double plantPatchRadius(Goal g) {
        double radius = 3.5;
        for (Block b : g.blocks) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(b);
            if (id == null) continue;
            String s = id.getPath();
            if (s.contains("bamboo")) radius = Math.max(radius, 8.0);
            else if (s.contains("petal") || s.contains("flower") || s.equals("blue_orchid")) radius = Math.max(radius, 5.5);
            else if (s.contains("mushroom")) radius = Math.max(radius, 3.0);
            else if (s.contains("kelp") || s.contains("seagrass") || s.equals("sea_pickle")) radius = Math.max(radius, 7.0);
        }
        return radius;
    }

    private static boolean patchPlant(Goal g) {
        for (Block b : g.blocks) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(b);
            if (id == null) continue;
            String s = id.getPath();
            if (s.contains("flower") || s.contains("mushroom") || s.contains("petal") || s.contains("berry")
                    || s.contains("bamboo") || s.contains("kelp") || s.contains("seagrass")
                    || s.equals("blue_orchid") || s.equals("sugar_cane") || s.equals("sea_pickle")) return true;
        }
        return false;
    }

    /**
     * Aquatic plants go on the lowest water block near the column, with a Random seeded by project
     * seed, position and block id, so the same site always gives the same height or pickle count.
     * Land plants go on the surface air block when it holds no vegetation or holds the same block,
     * and only if the site isn't overcrowded.
     */
    private static boolean placePlant(ServerLevel level, Project p, Plan plan, Column c, Block block) {
        if (isAquaticPlant(block) || block == Blocks.SEA_PICKLE) {
            BlockPos water = aquaticPlantSite(level, p, c, block);
            if (water == null) return false;
            Random random = new Random(p.seed ^ water.asLong() ^ ((long) BuiltInRegistries.BLOCK.getId(block) << 28));
            if (block == Blocks.KELP || block == Blocks.KELP_PLANT) {
                int available = 0;
                while (available < 8 && Naturalizer.inside(p, water.above(available))
                        && level.getBlockState(water.above(available)).is(Blocks.WATER)) {
                    available++;
                }
                if (available <= 0) return false;
                // The height lies in [1, min(6, available)]. For example, 3 water blocks give a
                // height of 1 to 3, with kelp_plant below and a single kelp block on top.
                int height = Math.min(available, 1 + random.nextInt(Math.min(6, available)));
                for (int i = 0; i < height - 1; i++) {
                    level.setBlock(water.above(i), Blocks.KELP_PLANT.defaultBlockState(), Block.UPDATE_ALL);
                }
                level.setBlock(water.above(height - 1), Blocks.KELP.defaultBlockState(), Block.UPDATE_ALL);
                p.naturalPlantChanges++;
                return true;
            }
            BlockState state = block.defaultBlockState();
            if (block == Blocks.SEA_PICKLE) {
                state = state.setValue(SeaPickleBlock.PICKLES, 1 + random.nextInt(4));
            }
            if (!state.canSurvive(level, water)) return false;
            level.setBlock(water, state, Block.UPDATE_ALL);
            p.naturalPlantChanges++;
            return true;
        }

        BlockPos pos = Naturalizer.surfaceAir(level, p, c.x, c.z);
        if (pos == null) return false;
        BlockState current = level.getBlockState(pos);
        if (!Naturalizer.vegetationLike(current) || current.is(block)) {
            if (overcrowdedPlantSite(level, p, plan, pos, block)) return false;
            return Naturalizer.placeVegetation(level, pos, p, block);
        }
        return false;
    }

    /** Rejects a site whose neighbouring columns already carry too much vegetation. */
    private static boolean overcrowdedPlantSite(ServerLevel level, Project p, Plan plan, BlockPos pos, Block block) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        String name = id == null ? "" : id.getPath();
        if (name.contains("bamboo") || name.contains("cactus") || name.contains("sugar_cane") || name.contains("vine"))
            return false;
        int radius = 1;
        int near = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx == 0 && dz == 0) continue;
                BlockPos ground = Naturalizer.surfaceGround(level, p, pos.getX() + dx, pos.getZ() + dz);
                if (ground != null) {
                    BlockState s = level.getBlockState(ground.above());
                    if (Naturalizer.vegetationLike(s)) near++;
                }
            }
        }
        int cap = switch (Project.normalizeOverwrite(p.overwriteMode)) {
            case "LOW" -> 3;
            case "HIGH" -> 6;
            case "AGGRESSIVE" -> 7;
            default -> 5;
        };
        return near >= cap;
    }

    /**
     * Probes 18 points at growing radius: the column itself, then offsets up to 1 for probes 1 to
     * 5, 2 for 6 to 10, 3 for 11 to 15 and 4 for the last two. Sea pickles also need a coral block
     * below, and kelp_plant is tested as kelp because only kelp can start a stack.
     */
    private static BlockPos aquaticPlantSite(ServerLevel level, Project p, Column c, Block block) {
        for (int i = 0; i < 18; i++) {
            long r = mix(c.order ^ p.seed ^ i * -7046029254386353131L);
            int radius = i == 0 ? 0 : 1 + (i - 1) / 5;
            int x = c.x + (int) Math.round((unit(r) * 2.0 - 1.0) * radius);
            int z = c.z + (int) Math.round((unit(r ^ 0x243F6A8885A308D3L) * 2.0 - 1.0) * radius);
            BlockPos water = lowestWater(level, p, x, z);
            if (water == null || !Naturalizer.inside(p, water)) continue;
            if (block == Blocks.SEA_PICKLE && !level.getBlockState(water.below()).is(BlockTags.CORAL_BLOCKS)) continue;
            BlockState test = (block == Blocks.KELP_PLANT ? Blocks.KELP : block).defaultBlockState();
            if (test.canSurvive(level, water)) return water;
        }
        return null;
    }

    /**
     * In ocean and river biomes the block first goes into water, and otherwise replaces a natural
     * ground block. Elsewhere it goes on the air above the ground, and replaces carvable ground
     * only if it can't survive there. Ground that is protected or supports a tree is never
     * replaced.
     */
    private static boolean placeSpecial(ServerLevel level, Project p, Column c, Block block) {
        BlockPos ground = Naturalizer.surfaceGround(level, p, c.x, c.z);
        if (ground == null) return false;
        if (openWater(p)) {
            BlockPos water = lowestWater(level, p, c.x, c.z);
            if (water != null) {
                BlockState state = block.defaultBlockState();
                if (state.canSurvive(level, water) && !p.protectedBlocks.contains(water.asLong())) {
                    level.setBlock(water, state, Block.UPDATE_ALL);
                    return true;
                }
            }
            if (!isNaturalFeatureBlock(block) || p.protectedBlocks.contains(ground.asLong())
                    || TreeSafety.supportsTree(level, ground)) return false;
            level.setBlock(ground, block.defaultBlockState(), Block.UPDATE_ALL);
            return true;
        }
        BlockPos air = ground.above();
        BlockState state = block.defaultBlockState();
        if (Naturalizer.safe(level, air, p) && state.canSurvive(level, air)) {
            level.setBlock(air, state, Block.UPDATE_ALL);
            return true;
        }
        if (!isNaturalFeatureBlock(block) || p.protectedBlocks.contains(ground.asLong())
                || TreeSafety.supportsTree(level, ground) || !terrainCarvable(level.getBlockState(ground))) return false;
        level.setBlock(ground, state, Block.UPDATE_ALL);
        return true;
    }

    /**
     * Picks the species by attempt, refuses tags, unknown types and, below HIGH, monsters. It then
     * tries 24 seeded points in a disc around a group centre. The centre is keyed by the number
     * placed so far, so each success starts a new group elsewhere. A point must be in the area,
     * match the habitat, be clear of the same species, and pass the spawn placement rules.
     */
    private static boolean spawnEntity(ServerLevel level, Project p, Plan plan, Goal g) {
        if (g.criterion.blocks.isEmpty() || spreadSize(plan) == 0) return false;
        String id = g.criterion.blocks.get(Math.floorMod(g.attempts, g.criterion.blocks.size()));
        if (id.startsWith("#")) return false;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(id));
        if (type == null) return false;
        MobRule rule = mobRule(level, p, id);
        if (rule != null && rule.category() == MobCategory.MONSTER
                && !Set.of("HIGH", "AGGRESSIVE").contains(Project.normalizeOverwrite(p.overwriteMode))) return false;

        int group = g.placed;
        long groupSeed = mix(plan.seed ^ id.hashCode() * -7046029254386353131L
                ^ group * 7146057691288625177L);
        Column center = spreadAt(plan, (int) groupSeed);
        if (center == null) return false;
        for (int tries = 0; tries < 24; tries++) {
            long pointSeed = mix(groupSeed ^ (tries + 1) * -7723592293110705685L);
            double angle = unit(pointSeed) * Math.PI * 2.0;
            double radius = Math.sqrt(unit(pointSeed ^ 0x243F6A8885A308D3L))
                    * (aquaticMob(id) ? 12.0 : 8.0);
            int x = (int) Math.round(center.x + Math.cos(angle) * radius);
            int z = (int) Math.round(center.z + Math.sin(angle) * radius);
            if (!plan.validColumns.contains(columnKey(x, z))) continue;
            BlockPos pos = aquaticMob(id) ? lowestWater(level, p, x, z) : Naturalizer.surfaceAir(level, p, x, z);
            if (pos == null || !Naturalizer.inside(p, pos) || !mobHabitat(level, p, id, pos)
                    || sameSpeciesNearby(level, type, pos, aquaticMob(id) ? 7 : 9)) continue;
            var spawnRandom = RandomSource.create(pointSeed ^ plan.seed);
            if (!SpawnPlacements.isSpawnPositionOk(type, level, pos)
                    || !SpawnPlacements.checkSpawnRules(type, level, EntitySpawnReason.NATURAL, pos, spawnRandom)) continue;
            if (type.spawn(level, pos, EntitySpawnReason.NATURAL) != null) return true;
        }
        return false;
    }

    /**
     * The box is inflated by the radius horizontally and by max(4, radius / 2) vertically. For
     * example, radius 9 gives 4.5.
     */
    private static boolean sameSpeciesNearby(ServerLevel level, EntityType<?> type, BlockPos pos, double radius) {
        AABB box = new AABB(pos).inflate(radius, Math.max(4.0, radius / 2.0), radius);
        return !level.getEntitiesOfClass(LivingEntity.class, box,
                entity -> entity.isAlive() && entity.getType() == type).isEmpty();
    }

    /** Looks up the loaded biome's native spawn rule for the entity, or null if it has none. */
    private static MobRule mobRule(ServerLevel level, Project p, String id) {
        EntityType<?> target = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(id));
        if (target == null) return null;
        Holder.Reference<Biome> holder = level.registryAccess().lookupOrThrow(Registries.BIOME)
                .get(Identifier.parse(p.biome)).orElse(null);
        if (holder == null) return null;
        NativeWorldgen.SpawnRule rule = NativeWorldgen.spawnRule(holder.value(), target);
        return rule == null ? null : new MobRule(rule.category(), rule.min(), rule.max());
    }

    /**
     * Aquatic mobs need water at the spawn block. The named species need their own floor, and some
     * also need water nearby. The rest accept natural ground or the profile's substrate.
     */
    private static boolean mobHabitat(ServerLevel level, Project p, String id, BlockPos pos) {
        if (aquaticMob(id)) return level.getBlockState(pos).is(Blocks.WATER);
        BlockState below = level.getBlockState(pos.below());
        if (id.endsWith(":turtle")) return below.is(BlockTags.SAND) && nearWater(level, pos, 8);
        if (id.endsWith(":camel")) return below.is(BlockTags.SAND);
        if (id.endsWith(":mooshroom")) return below.is(Blocks.MYCELIUM);
        if (id.endsWith(":polar_bear")) return below.is(Blocks.SNOW_BLOCK) || below.is(Blocks.ICE)
                || below.is(Blocks.PACKED_ICE) || below.is(Blocks.BLUE_ICE);
        if (id.endsWith(":frog")) return Naturalizer.naturalGround(below) && nearWater(level, pos, 10);
        if (id.endsWith(":hoglin")) return below.is(Blocks.CRIMSON_NYLIUM) || below.is(Blocks.NETHERRACK);
        if (id.endsWith(":magma_cube") || id.endsWith(":sulfur_cube") || id.endsWith(":enderman")) return true;
        return Naturalizer.naturalGround(below) || Scanner.matches(below, p.profile.substrate);
    }

    /**
     * Samples every second block across the square and 2 below to 1 above. For example, radius 8
     * checks a 9 x 9 grid times 4 heights, 324 blocks.
     */
    private static boolean nearWater(ServerLevel level, BlockPos pos, int radius) {
        for (int dx = -radius; dx <= radius; dx += 2) {
            for (int dz = -radius; dz <= radius; dz += 2) {
                for (int dy = -2; dy <= 1; dy++) {
                    if (level.getBlockState(pos.offset(dx, dy, dz)).is(Blocks.WATER)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true for a block that already matches, so callers count that column as done. Blocks
     * that are protected, hold a block entity, aren't terrain, or support a tree are left alone.
     */
    private static boolean replaceGround(ServerLevel level, Project p, BlockPos ground, Block target) {
        if (!Naturalizer.inside(p, ground) || p.protectedBlocks.contains(ground.asLong())) return false;
        BlockState current = level.getBlockState(ground);
        if (current.hasBlockEntity() || !terrainCarvable(current) || TreeSafety.supportsTree(level, ground)) return false;
        if (current.is(target)) return true;
        level.setBlock(ground, target.defaultBlockState(), Block.UPDATE_ALL);
        p.naturalGroundChanges++;
        return true;
    }

    /** Lowers one column to the planned water level and fills it, refusing protected or non-terrain blocks. */
    private static boolean carveWater(ServerLevel level, Project p, Plan plan, int x, int z, int depth) {
        BlockPos surface = Naturalizer.surfaceGround(level, p, x, z);
        if (surface == null || !Naturalizer.inside(p, surface)) return false;
        if (p.protectedBlocks.contains(surface.asLong()) || TreeSafety.supportsTree(level, surface)) return false;

        long key = columnKey(x, z);
        boolean interior = plan.wetColumns.contains(columnKey(x + 1, z))
                && plan.wetColumns.contains(columnKey(x - 1, z))
                && plan.wetColumns.contains(columnKey(x, z + 1))
                && plan.wetColumns.contains(columnKey(x, z - 1));
        int originalY = surface.getY();
        int waterY = Math.min(originalY, plan.waterLevel);
        if (interior && originalY < plan.waterLevel && plan.waterLevel - originalY <= 2) {
            waterY = plan.waterLevel;
        }
        int bottomY = waterY - Math.max(1, depth);

        for (int y = bottomY; y <= Math.max(originalY, waterY); y++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(pos);
            if (p.protectedBlocks.contains(pos.asLong()) || state.hasBlockEntity()) return false;
            if (y <= originalY && !terrainCarvable(state)) return false;
            if (y > originalY && !(state.isAir() || Naturalizer.vegetationLike(state) || state.is(Blocks.WATER))) return false;
        }

        // The floor is a hashed pick from the weighted ground list, so the primary block is
        // favoured.
        Block floor = plan.groundBlocks.isEmpty()
                ? Blocks.SAND
                : plan.groundBlocks.get(Math.floorMod((int) mix(key ^ p.seed), plan.groundBlocks.size()));
        BlockPos bottom = new BlockPos(x, bottomY, z);
        if (!level.getBlockState(bottom).is(floor)) {
            // UPDATE_CLIENTS sends the change to clients without neighbour updates, so carved
            // water doesn't trigger flow or block updates on each set.
            level.setBlock(bottom, floor.defaultBlockState(), Block.UPDATE_CLIENTS);
            p.naturalGroundChanges++;
        }
        for (int y = bottomY + 1; y <= waterY; y++) {
            BlockPos pos = new BlockPos(x, y, z);
            if (!level.getBlockState(pos).is(Blocks.WATER)) {
                level.setBlock(pos, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
                p.naturalWaterChanges++;
            }
        }
        for (int y = waterY + 1; y <= originalY; y++) {
            BlockPos pos = new BlockPos(x, y, z);
            if (!level.getBlockState(pos).isAir()) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        return true;
    }

    /** Removes the whole tree at the given root through TreeSafety. */
    private static boolean removeTreeIfContained(ServerLevel level, Project p, BlockPos root, Block log) {
        return TreeSafety.removeWhole(level, p, root, log);
    }

    /**
     * Builds a box around all region cells, padded by a few blocks, and then counts only living,
     * non-spectator mobs of the goal's ids whose block lies inside the project.
     */
    private static int countEntities(ServerLevel level, Project p, Goal g) {
        if (g.criterion.blocks.isEmpty() || p.region.isEmpty()) return 0;
        int count = 0;
        int minX = p.region.stream().mapToInt(c -> c.x() * 4).min().orElse(p.x) - 4;
        int maxX = p.region.stream().mapToInt(c -> c.x() * 4 + 3).max().orElse(p.x) + 5;
        int minZ = p.region.stream().mapToInt(c -> c.z() * 4).min().orElse(p.z) - 4;
        int maxZ = p.region.stream().mapToInt(c -> c.z() * 4 + 3).max().orElse(p.z) + 5;
        AABB box = new AABB(minX, level.getMinY(), minZ, maxX, level.getMaxY(), maxZ);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                entity -> entity.isAlive() && !entity.isSpectator())) {
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString();
            if (g.criterion.blocks.contains(id) && Naturalizer.inside(p, e.blockPosition())) count++;
        }
        return count;
    }

    /**
     * Used only when there is no ground palette: matches the profile substrate or any
     * surface_block_count criterion.
     */
    private static boolean matchesGround(Plan plan, BlockState state) {
        if (Scanner.matches(state, plan.source.substrate)) return true;
        for (Profile.Criterion c : concat(plan.source.core, plan.source.optional)) {
            if (c.type.equals("surface_block_count") && Scanner.matches(state, c.blocks)) return true;
        }
        return false;
    }

    private static boolean matchesPrimaryGround(Plan plan, BlockState state) {
        return !plan.groundBlocks.isEmpty() && state.is(plan.groundBlocks.getFirst());
    }

    /**
     * Accepts any block of the palette, and terracotta on badlands cliff columns.
     */
    private static boolean surfaceAccepted(Plan plan, Project p, Column c, BlockState state) {
        if (plan.groundBlocks.isEmpty()) return matchesGround(plan, state);
        for (Block b : new LinkedHashSet<>(plan.groundBlocks)) {
            if (state.is(b)) return true;
        }
        return isBadlands(p.biome) && badlandsCliffColumn(plan, c) && state.is(BlockTags.TERRACOTTA);
    }

    /**
     * Looks up to 10 blocks above the ground for any water block.
     */
    private static boolean columnHasWater(ServerLevel level, Project p, int x, int z) {
        BlockPos ground = Naturalizer.surfaceGround(level, p, x, z);
        if (ground == null) return false;
        for (int y = ground.getY() + 1; y <= Math.min(level.getMaxY(), ground.getY() + 10); y++) {
            if (level.getBlockState(new BlockPos(x, y, z)).is(Blocks.WATER)) return true;
        }
        return false;
    }

    /**
     * Returns the first water block within 12 above the ground, which is the floor of a water
     * column.
     */
    private static BlockPos lowestWater(
            ServerLevel level,
            Project project,
            int x,
            int z
    ) {
        BlockPos ground = Naturalizer.surfaceGround(
                level,
                project,
                x,
                z
        );

        if (ground == null) {
            return null;
        }

        for (
                int y = ground.getY() + 1;
                y <= Math.min(
                        level.getMaxY(),
                        ground.getY() + 12
                );
                y++
        ) {
            BlockPos pos = new BlockPos(x, y, z);
            if (level.getBlockState(pos).is(Blocks.WATER)) return pos;
        }

        return null;
    }

    /**
     * Biomes named here use a fixed palette with the primary block first. Others return an empty
     * list and fall back to profile blocks.
     */
    private static List<Block> surfacePalette(String biome) {
        String id = Identifier.parse(biome).getPath();
        if (id.equals("badlands") || id.equals("eroded_badlands")) return List.of(Blocks.RED_SAND);
        if (id.equals("wooded_badlands")) return List.of(Blocks.RED_SAND, Blocks.COARSE_DIRT, Blocks.GRASS_BLOCK);
        if (id.equals("stony_shore")) return List.of(Blocks.STONE, Blocks.GRAVEL, Blocks.ANDESITE, Blocks.DIORITE, Blocks.GRANITE);
        if (id.equals("desert") || id.equals("beach") || id.equals("snowy_beach")) return List.of(Blocks.SAND);
        if (id.equals("mushroom_fields")) return List.of(Blocks.MYCELIUM);
        if (id.equals("mangrove_swamp")) return List.of(Blocks.MUD, Blocks.GRASS_BLOCK);
        return List.of();
    }

    private static boolean isBadlands(String biome) {
        String id = Identifier.parse(biome).getPath();
        return id.equals("badlands") || id.equals("eroded_badlands") || id.equals("wooded_badlands");
    }

    /**
     * A column is a cliff when any axis neighbour's ground differs by 2 or more. Neighbours that
     * weren't surveyed are ignored.
     */
    private static boolean badlandsCliffColumn(Plan plan, Column c) {
        Integer center = plan.groundY.get(columnKey(c.x, c.z));
        if (center == null) return false;
        int maxDelta = 0;
        for (int[] d : new int[][] {{1,0},{-1,0},{0,1},{0,-1}}) {
            Integer other = plan.groundY.get(columnKey(c.x + d[0], c.z + d[1]));
            if (other != null) maxDelta = Math.max(maxDelta, Math.abs(center - other));
        }
        return maxDelta >= 2;
    }

    /**
     * Excludes fluids, air, snow layers and moss carpet as ground. It accepts natural ground plus
     * packed and blue ice.
     */
    private static boolean terrainGroundCandidate(Block block) {
        if (block == null || block == Blocks.AIR || block == Blocks.WATER
                || block == Blocks.LAVA || block == Blocks.SNOW || block == Blocks.MOSS_CARPET) return false;
        return Naturalizer.naturalGround(block.defaultBlockState())
                || block == Blocks.PACKED_ICE || block == Blocks.BLUE_ICE;
    }

    /**
     * Lists the blocks that the ground and water phases may replace or dig: air, water, natural
     * ground, base stone, sand, dirt, mud, terracotta, several named stones, and ores.
     */
    private static boolean terrainCarvable(BlockState state) {
        if (state.isAir() || state.is(Blocks.WATER) || Naturalizer.naturalGround(state)) return true;
        if (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.BASE_STONE_NETHER)
                || state.is(BlockTags.SAND) || state.is(BlockTags.DIRT)
                || state.is(BlockTags.MUD) || state.is(BlockTags.TERRACOTTA)) return true;
        Block b = state.getBlock();
        if (b == Blocks.TUFF || b == Blocks.CALCITE || b == Blocks.DRIPSTONE_BLOCK
                || b == Blocks.SANDSTONE || b == Blocks.RED_SANDSTONE
                || b == Blocks.PACKED_ICE || b == Blocks.BLUE_ICE) return true;
        Identifier id = BuiltInRegistries.BLOCK.getKey(b);
        return id != null && (id.getPath().endsWith("_ore")
                || id.getPath().contains("deepslate_") && id.getPath().endsWith("_ore"));
    }

    /**
     * Blocks that placeSpecial may set into the ground instead of on top of it.
     */
    private static boolean isNaturalFeatureBlock(Block block) {
        BlockState s = block.defaultBlockState();
        return terrainCarvable(s) || block == Blocks.MAGMA_BLOCK
                || block == Blocks.SCULK || block == Blocks.SCULK_VEIN
                || block == Blocks.MOSS_BLOCK
                || BuiltInRegistries.BLOCK.getKey(block).getPath().contains("coral_block");
    }

    /**
     * Matches by id suffix, so any namespace works.
     */
    private static boolean aquaticMob(String id) {
        return id.endsWith(":tropical_fish") || id.endsWith(":pufferfish")
                || id.endsWith(":cod") || id.endsWith(":salmon") || id.endsWith(":nautilus")
                || id.endsWith(":dolphin") || id.endsWith(":axolotl");
    }

    private static boolean isAquaticPlant(Block block) {
        return block == Blocks.SEAGRASS || block == Blocks.TALL_SEAGRASS
                || block == Blocks.KELP || block == Blocks.KELP_PLANT;
    }

    /**
     * Counts a plant only at its lowest block. It is skipped when the block below also matches the
     * criterion, or when its half property is "upper".
     */
    private static boolean isUpperOrContinuation(ServerLevel level, BlockPos pos, BlockState state, Profile.Criterion c) {
        if (Scanner.matches(level.getBlockState(pos.below()), c.blocks)) return true;
        Property<? extends Comparable<?>> half = state.getBlock().getStateDefinition().getProperty("half");
        return half != null && state.getValue(half).toString().equalsIgnoreCase("upper");
    }

    /**
     * Picks the goal with the largest deficit / target ratio. Ties keep the earlier goal, and null
     * means all deficits are closed. For example, target 10 with 4 had (0.6) is chosen over target
     * 20 with 15 had (0.25).
     */
    private static Goal mostDeficient(List<Goal> goals) {
        Goal best = null;
        double ratio = 0.0;
        for (Goal g : goals) {
            if (g.deficit() <= 0) continue;
            double r = g.deficit() / (double) Math.max(1, g.target);
            if (best == null || r > ratio) {
                best = g;
                ratio = r;
            }
        }
        return best;
    }

    /**
     * Rounds the scaled average and clamps it to zero or more.
     */
    private static int scaled(Profile.Criterion c, double areaScale, double multiplier) {
        return Math.max(0, (int) Math.round(average(c) * areaScale * multiplier));
    }

    /**
     * Tall or stacked plants are scaled down by the smallest factor that applies. For example,
     * bamboo under the default mode uses 0.60 * 0.58 = 0.348 of the area-scaled average.
     */
    private static int scaledPlant(Goal g, double areaScale, double multiplier) {
        double visual = 0.96;
        for (Block b : g.blocks) {
            if (b == Blocks.BAMBOO) visual = Math.min(visual, 0.58);
            else if (b == Blocks.CACTUS || b == Blocks.SUGAR_CANE) visual = Math.min(visual, 0.72);
            else if (b == Blocks.VINE || b == Blocks.CAVE_VINES || b == Blocks.CAVE_VINES_PLANT) {
                visual = Math.min(visual, 0.76);
            } else if (b == Blocks.KELP || b == Blocks.KELP_PLANT) visual = Math.min(visual, 0.74);
        }
        return scaled(g.criterion, areaScale, multiplier * visual);
    }

    private static double average(Profile.Criterion c) {
        return (c.min + c.max) / 2.0;
    }

    private static int sumTarget(List<Goal> goals) {
        int n = 0;
        for (Goal g : goals) n += g.target;
        return n;
    }

    private static int sumHave(List<Goal> goals) {
        int n = 0;
        for (Goal g : goals) n += g.have();
        return n;
    }

    private static double sq(double d) {
        return d * d;
    }

    /**
     * Packs x into the high 32 bits and z into the low 32 bits, masking z so a negative z doesn't
     * set the high bits. For example, (1, -1) gives 0x00000001FFFFFFFF.
     */
    private static long columnKey(int x, int z) {
        return (((long) x) << 32) ^ (z & 0xffffffffL);
    }

    /**
     * Xor-shift-multiply finalizer that spreads every input bit over the output. It is
     * deterministic, so every seeded choice repeats for the same input.
     */
    private static long mix(long z) {
        z = (z ^ (z >>> 33)) * -49064778989728563L;
        z = (z ^ (z >>> 33)) * -4265267296055464877L;
        return z ^ (z >>> 33);
    }

    /**
     * Buckets are 16 x 16 blocks, which uses the same packing as column keys.
     */
    private static long treeBucketKey(int x, int z) {
        return columnKey(Math.floorDiv(x, 16), Math.floorDiv(z, 16));
    }

    /** Builds the tree-root spatial index on first use. */
    private static void ensureTreeIndex(Plan plan) {
        if (plan.treeIndexReady) return;
        plan.treeBuckets.clear();
        for (Goal g : plan.trees) {
            for (long packed : g.roots) {
                registerTreeRoot(plan, BlockPos.of(packed));
            }
        }
        plan.treeIndexReady = true;
    }

    private static void registerTreeRoot(Plan plan, BlockPos root) {
        plan.treeBuckets.computeIfAbsent(
                treeBucketKey(root.getX(), root.getZ()),
                k -> new ArrayList<>()
        ).add(root);
    }

    /**
     * Searches the buckets within ceil(radius / 16) cells, at least one, and returns the squared
     * distance or infinity. For example, radius 8 checks the 3 x 3 buckets around the position.
     */
    private static double nearestTreeDistanceSq(Plan plan, BlockPos pos, double radius) {
        if (plan.treeBuckets.isEmpty()) return Double.POSITIVE_INFINITY;
        int bx = Math.floorDiv(pos.getX(), 16);
        int bz = Math.floorDiv(pos.getZ(), 16);
        int r = Math.max(1, (int) Math.ceil(radius / 16.0));
        double best = Double.POSITIVE_INFINITY;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                List<BlockPos> bucket = plan.treeBuckets.get(columnKey(bx + dx, bz + dz));
                if (bucket == null) continue;
                for (BlockPos other : bucket) {
                    best = Math.min(best, sq(pos.getX() - other.getX()) + sq(pos.getZ() - other.getZ()));
                }
            }
        }
        return best;
    }

    private static List<Block> concreteBlocks(List<String> ids) {
        List<Block> result = new ArrayList<>();
        for (String id : ids) {
            if (id.startsWith("#")) continue;
            Block b = block(id);
            if (b != null && b != Blocks.AIR) result.add(b);
        }
        return result;
    }

    /**
     * Returns the sapling or fungus for the first log id that has a known mapping, or an empty
     * string when none does.
     */
    private static String starterForCriterion(Profile.Criterion c) {
        for (String id : c.blocks) {
            if (id.startsWith("#")) continue;
            String result = switch (id) {
                case "minecraft:oak_log" -> "minecraft:oak_sapling";
                case "minecraft:spruce_log" -> "minecraft:spruce_sapling";
                case "minecraft:birch_log" -> "minecraft:birch_sapling";
                case "minecraft:poplar_log" -> "minecraft:poplar_sapling";
                case "minecraft:jungle_log" -> "minecraft:jungle_sapling";
                case "minecraft:acacia_log" -> "minecraft:acacia_sapling";
                case "minecraft:dark_oak_log" -> "minecraft:dark_oak_sapling";
                case "minecraft:cherry_log" -> "minecraft:cherry_sapling";
                case "minecraft:pale_oak_log" -> "minecraft:pale_oak_sapling";
                case "minecraft:mangrove_log" -> "minecraft:mangrove_propagule";
                case "minecraft:crimson_stem" -> "minecraft:crimson_fungus";
                case "minecraft:warped_stem" -> "minecraft:warped_fungus";
                default -> "";
            };
            if (!result.isEmpty()) return result;
        }
        return "";
    }

    private static Block block(String id) {
        return BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
    }

    /**
     * The first match wins: frozen_river counts as a river, mangrove_swamp as a swamp, and
     * stony_shore and snowy_beach as coast.
     */
    private static WaterForm waterForm(String biome) {
        String s = Identifier.parse(biome).getPath();
        if (s.contains("ocean")) return WaterForm.OCEAN;
        if (s.contains("river")) return WaterForm.RIVER;
        if (s.contains("swamp")) return WaterForm.SWAMP;
        if (s.contains("beach") || s.contains("shore")) return WaterForm.COAST;
        return WaterForm.NONE;
    }

    /**
     * Oceans and rivers put special blocks into water before ground.
     */
    private static boolean openWater(Project p) {
        WaterForm f = waterForm(p.biome);
        return f == WaterForm.OCEAN || f == WaterForm.RIVER;
    }

    /**
     * Takes the top 53 bits of the mixed value and scales by 2^-53, giving a double in [0, 1).
     */
    private static double unit(long v) {
        return (mix(v) >>> 11) * 0x1.0p-53;
    }

    /**
     * Smoothstep, which makes the interpolation weights ease in and out at the grid points.
     */
    private static double smooth(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * Gives the grid points of the scaled grid hashed values in [-1, 1), and interpolates between
     * them with smoothed weights, so the result stays in that range.
     */
    private static double valueNoise(double x, double z, long seed, double scale) {
        double sx = x / scale;
        double sz = z / scale;
        int x0 = (int) Math.floor(sx);
        int z0 = (int) Math.floor(sz);
        double fx = smooth(sx - x0);
        double fz = smooth(sz - z0);
        double a = unit(seed ^ columnKey(x0, z0)) * 2.0 - 1.0;
        double b = unit(seed ^ columnKey(x0 + 1, z0)) * 2.0 - 1.0;
        double c = unit(seed ^ columnKey(x0, z0 + 1)) * 2.0 - 1.0;
        double d = unit(seed ^ columnKey(x0 + 1, z0 + 1)) * 2.0 - 1.0;
        return lerp(lerp(a, b, fx), lerp(c, d, fx), fz);
    }

    /**
     * Sums three octaves at halving scales, with weights summing to 1, so the output also stays
     * within [-1, 1).
     */
    private static double naturalNoise(double x, double z, long seed, double scale) {
        return valueNoise(x, z, seed, scale) * 0.58
                + valueNoise(x, z, seed ^ 0x6A09E667F3BCC909L, Math.max(4.0, scale / 2.0)) * 0.29
                + valueNoise(x, z, seed ^ 0xBB67AE8584CAA73BL, Math.max(3.0, scale / 4.0)) * 0.13;
    }

    /**
     * Returns a new list, so callers never change the profile's own lists.
     */
    private static <T> List<T> concat(List<T> a, List<T> b) {
        List<T> result = new ArrayList<>(a.size() + b.size());
        result.addAll(a);
        result.addAll(b);
        return result;
    }
}
