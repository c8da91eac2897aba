/*
 * Reworks a project's region toward its biome profile by removing vegetation and trees the profile
 * does not list, swapping ground blocks, growing trees from saplings or fungi, placing plants and
 * water, and spawning a few native mobs. step is the per-tick entry point: it hands surface
 * profiles to SurfaceFiller and walks volume profiles cell by cell through numbered phases.
 * Progress is kept on the Project (naturalPhase, naturalCursor, the change and mob counters), so a
 * pass can stop at any cell and resume on a later tick. Each cell's Random is derived from the
 * project seed, the cell coordinates and the phase. Every placement first passes checks for
 * protected blocks, block entities, loaded chunks, the natural-block allowlists and, in fixed-area
 * projects, the footprint.
 */
package dev.beltera.naturalize;

import dev.beltera.BelteRa;
import dev.beltera.config.Config;
import dev.beltera.platform.NativeWorldgen;
import dev.beltera.profile.Profile;
import dev.beltera.profile.Profiles;
import dev.beltera.project.Project;
import dev.beltera.region.Cell;
import dev.beltera.region.Scanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FlowerBedBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Holds only static methods; all per-project progress lives on the Project passed in, and the only
 * static state is the diagnostic key set.
 */
public final class Naturalizer {
  /**
   * Keys are a project id, plus a reason tag for the safety diagnostics. The set is shared by all
   * projects and never cleared, so each diagnostic appears at most once per key while the server
   * runs.
   */
  private static final Set<String> TREE_DIAGNOSTIC = new HashSet<>();
  /**
   * Tuning for one overwrite mode: attempts is the number of decoration tries per volume cell,
   * groundRadius is the half-width of a ground patch, and the four doubles are acceptance
   * probabilities that are later scaled by the density setting.
   */
  private record Mode(int attempts, int groundRadius, double ground, double vegetation, double tree, double water) {}
  private static Mode mode(Project p) {
    // A null mode and any unrecognised name both fall to the default branch, so they behave as
    // MEDIUM; the name is upper-cased with the root locale, so "high" matches HIGH.
    return switch (p.overwriteMode == null ? "MEDIUM" : p.overwriteMode.toUpperCase(Locale.ROOT)) {
      case "LOW" -> new Mode(2, 0, .20, .32, .045, .025);
      case "HIGH" -> new Mode(7, 1, .72, .86, .15, .11);
      case "AGGRESSIVE" -> new Mode(10, 1, 1.0, 1.0, .24, .20);
      default -> new Mode(4, 0, .46, .66, .09, .06);
    };
  }
  /**
   * Broader than naturalGround: it also accepts air, replaceable blocks, logs, leaves, plants and
   * water. safeTree relies on it when it decides which blocks a new tree may grow into.
   */
  public static boolean natural(BlockState s) {
    // Semantic natural allowlist: tags plus a few exact vanilla blocks.
    return naturalGround(s) || s.isAir() || s.is(BlockTags.REPLACEABLE) || s.is(BlockTags.DIRT) || s.is(BlockTags.MUD) ||
    s.is(BlockTags.TERRACOTTA) || s.is(BlockTags.ICE) || s.is(BlockTags.SNOW) || s.is(BlockTags.LOGS) ||
    s.is(BlockTags.LEAVES) || s.is(BlockTags.FLOWERS) || s.is(BlockTags.CROPS) || s.is(BlockTags.CAVE_VINES) ||
    s.is(BlockTags.CORALS) || s.is(BlockTags.SAND) || s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.BASE_STONE_NETHER) ||
    s.is(BlockTags.NYLIUM) || s.is(Blocks.WATER) || s.is(Blocks.GRAVEL) ||
    s.is(Blocks.CLAY) || s.is(Blocks.MOSS_BLOCK) ||
    s.is(Blocks.MOSS_CARPET) || s.is(Blocks.SHORT_GRASS) ||
    s.is(Blocks.FERN) || s.is(Blocks.BAMBOO) ||
    s.is(Blocks.CACTUS) || s.is(Blocks.VINE) ||
    s.is(Blocks.SUGAR_CANE) || s.is(Blocks.KELP) ||
    s.is(Blocks.KELP_PLANT) || s.is(Blocks.BROWN_MUSHROOM) ||
    s.is(Blocks.RED_MUSHROOM) || s.is(Blocks.MYCELIUM) ||
    s.is(Blocks.END_STONE) || s.is(Blocks.SOUL_SAND) ||
    s.is(Blocks.SOUL_SOIL);
  }
  /** Conservative substrate/ground allowlist. */
  static boolean naturalGround(BlockState s) {
    // Narrower than natural: air, plants, logs, leaves and water are all excluded, so a block that
    // passes can serve as solid ground that is not a building block.
    return s.is(Blocks.GRASS_BLOCK) || s.is(Blocks.PODZOL) ||
      s.is(BlockTags.DIRT) || s.is(BlockTags.MUD) || s.is(BlockTags.TERRACOTTA) || s.is(BlockTags.ICE) ||
      s.is(BlockTags.SNOW) || s.is(BlockTags.SAND) || s.is(BlockTags.BASE_STONE_OVERWORLD) ||
      s.is(BlockTags.BASE_STONE_NETHER) || s.is(BlockTags.NYLIUM) || s.is(Blocks.GRAVEL) ||
      s.is(Blocks.CLAY) || s.is(Blocks.MOSS_BLOCK) ||
      s.is(Blocks.MYCELIUM) || s.is(Blocks.END_STONE) ||
      s.is(Blocks.SOUL_SAND) || s.is(Blocks.SOUL_SOIL);
  }
  /** Surface blocks that new vegetation may displace; tree blocks never qualify. */
  private static boolean replaceableSurface(BlockState state) {
    // Log and leaf blocks are rejected before any other test, so a tree is never overwritten even
    // when one of its blocks is tagged replaceable.
    return !TreeSafety.treeBlock(state) && (state.isAir() || state.is(BlockTags.REPLACEABLE) || vegetationLike(state) ||
      state.is(Blocks.MOSS_CARPET) || state.is(Blocks.SNOW));
  }

  /**
   * Checks a single placement site, where pos is the block that will receive the plant and the
   * block below is its support. Checks run from cheapest to most specific, and each failure goes
   * through safeFail, which always returns false. The support must match the profile substrate or
   * be natural ground and must not hold a block entity.
   */
  public static boolean safe(ServerLevel level, BlockPos pos, Project p) {
    if (!level.hasChunkAt(pos)) return safeFail(p, pos, "chunk not loaded");
    if (!replaceableSurface(level.getBlockState(pos))) return safeFail(p, pos, "surface not replaceable: " + level.getBlockState(pos));
    // Protected positions are stored as packed BlockPos longs, so the lookup uses asLong rather
    // than the position object.
    if (p.protectedBlocks.contains(pos.asLong())) return safeFail(p, pos, "surface protected");
    BlockPos below = pos.below();
    BlockState ground = level.getBlockState(below);
    if (ground.hasBlockEntity()) return safeFail(p, pos, "ground has block entity");
    if (p.protectedBlocks.contains(below.asLong())) return safeFail(p, pos, "ground protected");
    boolean ok = Scanner.matches(ground, p.profile.substrate) || naturalGround(ground);
    if (!ok) return safeFail(p, pos, "ground not natural/substrate: " + ground);
    return true;
  }
  /**
   * The key is the project id plus a fixed suffix, so only the first rejection reason for each
   * project is logged, and only while the beltera.selftest system property is true.
   */
  private static boolean safeFail(Project p, BlockPos pos, String reason) {
    // Self-test only diagnostic, logged once per project. Normal gameplay stays silent.
    if (Boolean.getBoolean("beltera.selftest") && TREE_DIAGNOSTIC.add(p.id + ":safeReason"))
      BelteRa.LOG.warn("TREE SAFE REASON {} at {}: {}", p.id, pos, reason);
    return false;
  }

  /**
   * Tree sites need more than safe: in fixed-area projects the four corners two blocks out must be
   * inside the project, and every block in a 5x5 box from the site up to 16 blocks above (5*5*17 =
   * 425 positions) must be loaded, unprotected, free of block entities, and air or natural.
   */
  private static boolean safeTree(ServerLevel level, BlockPos pos, Project p) {
    if (!safe(level, pos, p)) {
      return false;
    }
    if (p.fixedArea())
      for (int dx : new int[] { -2, 2 })
        for (int dz : new int[] { -2, 2})
          if (!inside(p, pos.offset(dx, 0, dz))) {
            return false;
          }

    // betweenClosed includes both corners, so the box spans offsets -2..2 horizontally and 0..16
    // vertically.
    for (BlockPos n : BlockPos.betweenClosed(pos.offset(-2, 0, -2), pos.offset(2, 16, 2))) {
      if (!level.hasChunkAt(n)) {
        return false;
      }
      BlockState s = level.getBlockState(n);
      // Logs inside the 3x3 column around the trunk would collide with the new tree; logs farther out are allowed.
      int dx = Math.abs(n.getX() - pos.getX()), dz = Math.abs(n.getZ() - pos.getZ());
      // A log counts as an obstacle only when both dx and dz are at most 1. For example, a log at
      // dx=2, dz=0 is accepted, while a log at dx=1, dz=1 rejects the site.
      if (!s.hasBlockEntity() && !p.protectedBlocks.contains(n.asLong()) &&
          (dx > 1 || dz > 1 || !s.is(BlockTags.LOGS)) && (s.isAir() || natural(s))) {
        continue;
      }
      if (Boolean.getBoolean("beltera.selftest") && TREE_DIAGNOSTIC.add(p.id + ":safeObstacle")) {
        BelteRa.LOG.warn(
          "TREE SAFE OBSTACLE {} at {} state={} blockEntity={} protected={} trunkCollision={} natural={}",
          p.id, n, s, s.hasBlockEntity(), p.protectedBlocks.contains(n.asLong()),
          dx <= 1 && dz <= 1 && s.is(BlockTags.LOGS), natural(s));
      }
      return false;
    }
    return true;
  }

  private static String saplingForLog(String id) {
    // Maps a log or stem id to the block that grows that tree. Any other id, including a block
    // tag, gives the empty string, which treeStarters skips and growTreeUnchecked rejects.
    return switch (id) { case "minecraft:oak_log" -> "minecraft:oak_sapling"; case "minecraft:spruce_log" -> "minecraft:spruce_sapling"; case "minecraft:birch_log" -> "minecraft:birch_sapling"; case "minecraft:jungle_log" -> "minecraft:jungle_sapling"; case "minecraft:acacia_log" -> "minecraft:acacia_sapling"; case "minecraft:dark_oak_log" -> "minecraft:dark_oak_sapling"; case "minecraft:cherry_log" -> "minecraft:cherry_sapling"; case "minecraft:pale_oak_log" -> "minecraft:pale_oak_sapling"; case "minecraft:mangrove_log" -> "minecraft:mangrove_propagule"; case "minecraft:crimson_stem" -> "minecraft:crimson_fungus"; case "minecraft:warped_stem" -> "minecraft:warped_fungus"; default -> ""; };
  }
  private static List<Profile.Criterion> allCriteria(Project p) {
    // The registered profile for the project's biome takes precedence; p.profile is used only when
    // Profiles.all has no entry for that biome.
    Profile source = Profiles.all.getOrDefault(p.biome, p.profile);
    // Core criteria come before optional ones. Callers that deduplicate with a LinkedHashSet keep
    // this order.
    List<Profile.Criterion> result = new ArrayList<>(source.core);
    result.addAll(source.optional);
    return result;
  }
  /**
   * Only the first block of each grown_tree criterion is mapped to a starter, and the
   * LinkedHashSet drops repeated saplings while keeping first-seen order.
   */
  private static List<String> treeStarters(Project p) {
    LinkedHashSet<String> result = new LinkedHashSet<>();
    for (Profile.Criterion c : allCriteria(p))
      if (c.type.equals("grown_tree") && !c.blocks.isEmpty()) {
        String mapped = saplingForLog(c.blocks.getFirst());
        if (!mapped.isEmpty()) {
          result.add(mapped);
        }
      }
    return new ArrayList<>(result);
  }

  /**
   * sapling is a bare path such as "jungle_sapling" without a namespace, which is how
   * growTreeUnchecked passes it. Example: biome "minecraft:jungle" with "jungle_sapling" gives
   * .34, and any other pairing not listed gives 0.
   */
  private static double megaTreeChance(String biome, String sapling) {
    String b = Identifier.parse(biome).getPath();
    if (sapling.equals("jungle_sapling")) {
      if (b.equals("bamboo_jungle")) {
        return .70;
      }
      if (b.equals("jungle")) {
        return .34;
      }
      return 0;
    }
    if (sapling.equals("spruce_sapling") &&
        (b.equals("old_growth_spruce_taiga") || b.equals("old_growth_pine_taiga"))) {
      return .33;
    }
    return 0;
  }

  static boolean growTree(ServerLevel level, BlockPos pos, Project p, String starter) {
    int before = p.naturalTreeChanges;
    // TreeSafety.place runs the growth callback. When it reports false, the tree counter is reset
    // to its value from before the call, so an increment made inside the callback is not kept.
    boolean placed = TreeSafety.place(level, p, () -> growTreeUnchecked(level, pos, p, starter));
    if (!placed) p.naturalTreeChanges = before;
    return placed;
  }
  private static boolean treeFail(Project p, BlockPos pos, String reason) {
    // Unlike safeFail, the key here is the bare project id, so only one tree failure per project
    // is logged during a self-test run.
    if (Boolean.getBoolean("beltera.selftest") && TREE_DIAGNOSTIC.add(p.id))
      BelteRa.LOG.warn("TREE SELFTEST DIAGNOSTIC {} {} at {}: {}", p.biome, p.overwriteMode, pos, reason);
    return false;
  }
  private static boolean growTreeUnchecked(ServerLevel level, BlockPos pos, Project p, String starter) {
    if (starter.isEmpty()) return treeFail(p, pos, "empty starter");
    // The safeTree result is checked before the registry lookup, so an unusable site is reported
    // even when the starter id is valid.
    if (!safeTree(level, pos, p)) return treeFail(p, pos, "safeTree rejected site; ground=" + level.getBlockState(pos.below()) + " current=" + level.getBlockState(pos));
    Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(starter));
    // An unknown id resolves to air in the defaulted block registry, so the AIR comparison is what
    // catches a bad starter name.
    if (block == null || block == Blocks.AIR) return treeFail(p, pos, "missing starter block " + starter);
    if (block instanceof SaplingBlock sapling) {
      // Stage 1 is the last sapling stage, so the first advanceTree call tries to grow the tree
      // instead of only advancing the stage.
      BlockState state = sapling.defaultBlockState().setValue(SaplingBlock.STAGE, 1);
      // Large dark-oak/pale-oak species intrinsically require a 2x2 sapling footprint. Smaller species may also roll
      // for a real 2x2 jungle/spruce tree; retain a one-block canopy margin around that larger base in Fixed mode.
      String path = Identifier.parse(starter).getPath();
      double chance = megaTreeChance(p.biome, path);
      // Shift binds tighter than xor, so only the starter hash is shifted by 17 before it is mixed
      // with the seed and the packed position. The same project, site and starter always give the
      // same roll.
      boolean megaRoll = new Random(p.seed ^ pos.asLong() ^ ((long) starter.hashCode()) << 17).nextDouble() < chance;
      boolean twoByTwo = path.equals("dark_oak_sapling") || path.equals("pale_oak_sapling") || megaRoll;
      // The margin is measured from pos in each diagonal direction. A 2x2 base extends one block
      // further in +x and +z, so it gets one more block of margin.
      int margin = twoByTwo ? 6 : 5;
      if (p.fixedArea()) {
        for (int dx : new int[] { -margin, margin })
          for (int dz : new int[] { -margin, margin })
            if (!inside(p, pos.offset(dx, 0, dz))) {
              return treeFail(p, pos, "tree margin crosses footprint");
            }
      }
      // pos is the north-west block of the 2x2 base, since the offsets run 0..1 in +x and +z. All
      // four sites are checked before any sapling is placed, so a rejected site leaves the world
      // untouched.
      if (twoByTwo) {
        for (int dx = 0; dx < 2; dx++) {
          for (int dz = 0; dz < 2; dz++) {
            BlockPos n = pos.offset(dx, 0, dz);
            if (!safeTree(level, n, p) || !state.canSurvive(level, n)) {
              return treeFail(p, pos, "2x2 sapling site rejected");
            }
          }
        }
        for (int dx = 0; dx < 2; dx++) {
          for (int dz = 0; dz < 2; dz++) {
            level.setBlock(pos.offset(dx, 0, dz), state, Block.UPDATE_ALL);
          }
        }
      } else {
        if (!state.canSurvive(level, pos)) {
          return treeFail(p, pos, "sapling cannot survive on " + level.getBlockState(pos.below()));
        }
        level.setBlock(pos, state, Block.UPDATE_ALL);
      }
      // Let vanilla grow the sapling, retrying a few times since growth can fail.
      for (int attempt = 0; attempt < 3; attempt++) {
        BlockState current = level.getBlockState(pos);
        if (!current.is(sapling)) {
          p.naturalTreeChanges++;
          return true;
        }
        sapling.advanceTree(level, pos, current, level.getRandom());
      }
      boolean grew = !level.getBlockState(pos).is(sapling);
      // For a 2x2 base, growth counts as success when any of the four blocks is no longer a
      // sapling, not only the block at pos.
      if (!grew && twoByTwo) {
        for (int dx = 0; dx < 2; dx++) {
          for (int dz = 0; dz < 2; dz++) {
            grew |= !level.getBlockState(pos.offset(dx, 0, dz)).is(sapling);
          }
        }
      }
      // If nothing grew, clear the placed 2x2 saplings again.
      if (grew) {
        p.naturalTreeChanges++;
        return true;
      }
      if (twoByTwo) {
        for (int dx = 0; dx < 2; dx++) {
          for (int dz = 0; dz < 2; dz++) {
            if (level.getBlockState(pos.offset(dx, 0, dz)).is(sapling)) {
              level.setBlock(pos.offset(dx, 0, dz), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            } else if (level.getBlockState(pos).is(sapling)) {
              level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
          }
        }
      }
      return treeFail(p, pos, "sapling failed to grow after vanilla attempts");
    }
    // This branch covers starters that are not saplings but accept bonemeal, such as fungi.
    if (block instanceof BonemealableBlock b) {
      // Other starters such as fungi grow through vanilla bonemeal; the starter is removed again if nothing grew.
      BlockState s = block.defaultBlockState();
      // An unsupported site returns false directly, without a treeFail diagnostic.
      if (!s.canSurvive(level, pos)) {
        return false;
      }
      level.setBlock(pos, s, Block.UPDATE_ALL);
      // At most four bonemeal rounds run, and the loop stops early once the starter block has
      // turned into something else. Each round first asks NativeWorldgen.bonemealTarget whether
      // bonemeal applies to the current state.
      for (int i = 0; i < 4 && level.getBlockState(pos).is(block); i++) {
        BlockState current = level.getBlockState(pos);
        if (NativeWorldgen.bonemealTarget(b, level, pos, current)) {
          NativeWorldgen.bonemeal(b, level, pos, current);
        }
      }
      if (!level.getBlockState(pos).is(block)) {
        p.naturalTreeChanges++;
        return true;
      }
      level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }
    // This line is also reached after a bonemeal starter failed to grow and was cleared, so that
    // case logs the same reason.
    return treeFail(p, pos, "starter is not a supported growable block");
  }
  private static boolean addTree(ServerLevel l, BlockPos p, Project proj, Random r, Mode m) {
    List<String> starters = treeStarters(proj);
    // The tree probability is applied before any site checks. For example, in MEDIUM mode with
    // m.tree() = .09, about 91% of calls return false here.
    if (starters.isEmpty() || r.nextDouble() > m.tree()) {
      return false;
    }
    return growTree(l, p, proj, starters.get(r.nextInt(starters.size())));
  }
  /**
   * Decoration ids are collected first, then the blocks of plant_count and mature_block_count
   * criteria. Tag ids starting with "#" are skipped, ids that resolve to air are dropped, and
   * repeated blocks appear only once.
   */
  private static List<Block> vegetation(Project p) {
    LinkedHashSet<Block> result = new LinkedHashSet<>();
    for (String id : p.profile.decorations) {
      Block b = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
      if (b != null && b != Blocks.AIR) {
        result.add(b);
      }
    }
    for (Profile.Criterion c : allCriteria(p))
      if (c.type.equals("plant_count") || c.type.equals("mature_block_count"))
        for (String id : c.blocks) {
          if (id.startsWith("#")) {
            continue;
          }
          Block b = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
          if (b != null && b != Blocks.AIR) {
            result.add(b);
          }
        }
    return new ArrayList<>(result);
  }

  /**
   * Builds a weighted list: the first resolvable substrate block is added four times and each
   * surface_block_count block is added once. Example: substrate [grass_block] with criteria blocks
   * [podzol, coarse_dirt] gives six entries, so grass_block is picked with probability 4/6.
   */
  private static List<Block> groundBlocks(Project p) {
    List<Block> result = new ArrayList<>();
    for (String id : p.profile.substrate) {
      if (id.startsWith("#")) {
        continue;
      }
      Block b = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
      if (b != null && b != Blocks.AIR) {
        // Keep the primary substrate common and the surface accents rare.
        for (int i = 0; i < 4; i++) {
          result.add(b);
        }
        // Only the first usable substrate entry is weighted; later substrate ids are ignored.
        break;
      }
    }
    for (Profile.Criterion c : allCriteria(p))
      if (c.type.equals("surface_block_count"))
        for (String id : c.blocks) {
          if (id.startsWith("#")) {
            continue;
          }
          Block b = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
          if (b != null && b != Blocks.AIR) {
            // Duplicates are kept, so a block listed in several criteria gets a proportionally
            // higher chance.
            result.add(b);
          }
        }
    return result;
  }
  /**
   * Returns true only when a block was actually changed, and each change increments
   * naturalGroundChanges.
   */
  private static boolean replaceGround(ServerLevel level, BlockPos ground, Project p, Block target) {
    if ((p.fixedArea() && !inside(p, ground)) || !level.hasChunkAt(ground) || p.protectedBlocks.contains(ground.asLong())) {
      return false;
    }
    BlockState current = level.getBlockState(ground);
    // Ground that TreeSafety.supportsTree reports is left alone, along with block entities and
    // anything that is not natural ground.
    if (current.hasBlockEntity() || !naturalGround(current) || TreeSafety.supportsTree(level, ground)) {
      return false;
    }
    BlockState replacement = target.defaultBlockState();
    // The target must itself be natural ground. A replacement whose default state equals the
    // current state is skipped, so it does not count as a change.
    if (!naturalGround(replacement) || replacement == current) {
      return false;
    }
    level.setBlock(ground, replacement, Block.UPDATE_ALL);
    p.naturalGroundChanges++;
    return true;
  }
  /**
   * Topmost natural ground in the column, looking through air, fluids, trees and vegetation. Returns null when any
   * other block covers it.
   */
  static BlockPos surfaceGround(ServerLevel level, int x, int z) {
    // WORLD_SURFACE gives the first free y, so subtracting one starts the scan at the highest
    // non-air block. The scan covers at most 128 blocks and never goes below the level's minimum
    // y.
    int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
    for (int i = 0; i < 128 && y >= level.getMinY(); i++, y--) {
      BlockPos pos = new BlockPos(x, y, z);
      BlockState s = level.getBlockState(pos);
      if (naturalGround(s)) return pos;
      // Passive/natural overlays above the true natural ground are allowed, but the first impassable block is an
      // insufficient certificate. Continuing and certifying stone below it creates a floating surface.
      if (s.isAir() || !s.getFluidState().isEmpty() || s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES) ||
          vegetationLike(s) || s.is(Blocks.MOSS_CARPET)) continue;
      return null;
    }
    return null;
  }

  /**
   * Uses the project's stored column height as a hint and scans from 12 above it down to 32 below,
   * clamped to world bounds. Snow layers are stepped over, and ground is accepted when it is
   * natural or matches the substrate.
   */
  static BlockPos surfaceGround(ServerLevel level, Project p, int x, int z) {
    Cell cell = Cell.at(x, p.y, z, false);
    Integer hint = p.heights.get(Project.column(cell));
    if (hint != null) {
      int start = Math.min(level.getMaxY() - 1, hint + 12);
      int end = Math.max(level.getMinY(), hint - 32);
      for (int y = start; y >= end; y--) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState s = level.getBlockState(pos);
        if (s.is(Blocks.SNOW)) continue;
        if (naturalGround(s) || Scanner.matches(s, p.profile.substrate)) return pos;
        // A solid non-overlay block stops the hinted scan only when it lies at least five blocks
        // below the hint. Example with hint 70: planks at y 68 are passed over, while planks at y
        // 65 end the scan and the unhinted search is used instead.
        if (!s.isAir() && s.getFluidState().isEmpty() && !s.is(BlockTags.LOGS) && !s.is(BlockTags.LEAVES) &&
            !vegetationLike(s) && !s.is(Blocks.MOSS_CARPET) && y <= hint && y < hint - 4) break;
      }
    }
    // Reached when there is no hint or the hinted window found no ground; the plain column scan
    // decides.
    return surfaceGround(level, x, z);
  }

  /**
   * Gives the block above the topmost natural ground, or null when surfaceGround finds none.
   */
  static BlockPos surfaceAir(ServerLevel level, int x, int z) {
    BlockPos ground = surfaceGround(level, x, z);
    return ground == null ? null : ground.above();
  }

  static BlockPos surfaceAir(ServerLevel level, Project p, int x, int z) {
    BlockPos ground = surfaceGround(level, p, x, z);
    return ground == null ? null : ground.above();
  }
  /**
   * Cells are four blocks wide, so cell.x()*4 + dx covers all 16 columns of the cell. Every column
   * with certified ground gets an independently chosen block from the weighted list.
   */
  private static void aggressiveGroundCell(ServerLevel level, Cell cell, Project p, Random r) {
    List<Block> options = groundBlocks(p);
    if (options.isEmpty()) {
      return;
    }
    for (int dx = 0; dx < 4; dx++)
      for (int dz = 0; dz < 4; dz++) {
        int x = cell.x() * 4 + dx, z = cell.z() * 4 + dz;
        BlockPos ground = surfaceGround(level, x, z);
        if (ground != null) {
          replaceGround(level, ground, p, options.get(r.nextInt(options.size())));
        }
      }
  }
  private static boolean addGroundDetail(ServerLevel level, BlockPos airPos, Project p, Random r, Mode m) {
    // The density setting is capped at 2. Example: MEDIUM with density 1 accepts 46% of calls, and
    // AGGRESSIVE with density 2 always passes because 1.0*2 exceeds any nextDouble value.
    if (r.nextDouble() > m.ground() * Math.min(2.0, Config.DENSITY.get())) return false;
    List<Block> options = groundBlocks(p);
    if (options.isEmpty()) return false;
    Block block = options.get(r.nextInt(options.size()));
    boolean changed = false;
    int radius = m.groundRadius();
    for (int dx = -radius; dx <= radius; dx++)
      for (int dz = -radius; dz <= radius; dz++) {
        // With radius 0 only the centre block is tried, with no extra roll. With radius 1 each of
        // the 3x3 blocks is tried when nextDouble is at most .74, so roughly three in four are
        // attempted.
        if (radius <= 0 || !(r.nextDouble() > .74)) {
          changed |= replaceGround(level, airPos.below().offset(dx, 0, dz), p, block);
        }
      }
    return changed;
  }
  private static boolean hasWaterProfile(Project p) {
    for (Profile.Criterion c : allCriteria(p))
      if (c.type.equals("fluid_count") && c.blocks.contains("minecraft:water")) {
        return true;
      }
    return false;
  }
  private static String biomePath(Project p) { return Identifier.parse(p.biome).getPath(); }
  /**
   * Requires both a fluid_count criterion that lists water and a biome path containing swamp,
   * river, ocean or beach.
   */
  private static boolean wantsWater(Project p) {
    if (!hasWaterProfile(p)) return false;
    String path = biomePath(p);
    return path.contains("swamp") || path.contains("river") || path.contains("ocean") || path.contains("beach");
  }
  /**
   * Narrower than wantsWater: swamps and beaches are excluded. Ocean and river projects take the
   * aquatic terrain, decoration and mob paths instead of the land ones.
   */
  private static boolean openWaterBiome(Project p) {
    String path = biomePath(p);
    return hasWaterProfile(p) && (path.contains("ocean") || path.contains("river"));
  }

  /**
   * Counts how many complete square rings around the cell lie inside the region, stopping at max.
   * Example: if rings 1 and 2 are fully inside and ring 3 touches a missing cell, the result is 2.
   * Only horizontal offsets are checked.
   */
  private static int distanceToEdge(Project p, Cell cell, int max) {
    int distance = 0;
    for (int r = 1; r <= max; r++) {
      boolean enclosed = true;
      for (int dx = -r; dx <= r && enclosed; dx++)
        for (int dz = -r; dz <= r; dz++) {
          if (Math.max(Math.abs(dx), Math.abs(dz)) == r && !p.region.contains(cell.offset(dx, 0, dz))) {
            enclosed = false;
            break;
          }
        }
      if (!enclosed) break;
      distance = r;
    }
    return distance;
  }

  private static void aquaticTerrainCell(ServerLevel level, Cell cell, Project p, Random r) {
    List<Block> seabed = groundBlocks(p);
    // Sand is the seabed fallback when the profile yields no usable ground blocks.
    if (seabed.isEmpty()) seabed = List.of(Blocks.SAND);
    String mode = p.overwriteMode == null ? "MEDIUM" : p.overwriteMode.toUpperCase(Locale.ROOT);
    int quota = switch (mode) { case "LOW" -> 5; case "HIGH" -> 14; case "AGGRESSIVE" -> 16; default -> 10; };
    int maxDepth = switch (mode) { case "LOW" -> 2; case "HIGH" -> 4; case "AGGRESSIVE" -> 5; default -> 3; };
    // The distance to the region edge controls depth, so columns near the border stay shallow and
    // the basin deepens toward the middle.
    int edge = distanceToEdge(p, cell, 4);
    List<Integer> columns = new ArrayList<>(); for (int i = 0; i < 16; i++) columns.add(i);
    // Shuffling the 16 column indices and taking the first quota entries selects distinct columns
    // within the cell.
    Collections.shuffle(columns, r);
    for (int i = 0; i < quota; i++) {
      int n = columns.get(i);
      int x = cell.x() * 4 + (n % 4), z = cell.z() * 4 + (n / 4);
      BlockPos surface = surfaceGround(level, x, z);
      if (surface == null || p.protectedBlocks.contains(surface.asLong())) continue;
      // Example: MEDIUM with edge 4 gives min(3, 5) = 3 blocks deep, while an edge cell with edge
      // 0 gives depth 1. AGGRESSIVE adds 0 or 1 extra only when edge is above 0.
      int depth = Math.min(maxDepth, 1 + edge + (mode.equals("AGGRESSIVE") && edge > 0 ? r.nextInt(2) : 0));
      BlockPos bottom = surface.below(depth);
      boolean safe = true;
      // Every block from the new floor up to the old surface must be unprotected natural ground or
      // fluid and must have no block entity. Otherwise the column is skipped and nothing in it
      // changes.
      for (int check = bottom.getY(); check <= surface.getY(); check++) {
        BlockPos at = new BlockPos(x, check, z); BlockState state = level.getBlockState(at);
        if (p.protectedBlocks.contains(at.asLong()) || state.hasBlockEntity() || (!naturalGround(state) && state.getFluidState().isEmpty())) { safe = false; break; }
      }
      if (!safe) continue;
      Block floor = seabed.get(r.nextInt(seabed.size()));
      if (!level.getBlockState(bottom).is(floor)) { level.setBlock(bottom, floor.defaultBlockState(), Block.UPDATE_ALL); p.naturalGroundChanges++; }
      // Water fills from just above the new floor up to and including the old surface block, so
      // the ground level drops by depth blocks.
      for (int y = bottom.getY() + 1; y <= surface.getY(); y++) {
        BlockPos waterPos = new BlockPos(x, y, z);
        if (!level.getBlockState(waterPos).is(Blocks.WATER)) {
          level.setBlock(waterPos, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
          p.naturalWaterChanges++;
        }
      }
    }
  }
  private static boolean addWater(ServerLevel level, BlockPos airPos, Project p, Random r, Mode m) {
    if (!wantsWater(p)) return false;
    if (r.nextDouble() > m.water() * Math.min(2.0, Config.DENSITY.get())) return false;
    // The water patch is a size-by-size square with airPos.below() at its minimum x and z corner.
    // For example, HIGH fills a 2x2 square.
    int size = switch (p.overwriteMode == null ? "MEDIUM" : p.overwriteMode.toUpperCase(Locale.ROOT)) { case "HIGH" -> 2; case "AGGRESSIVE" -> 3; default -> 1; };
    BlockPos base = airPos.below(); int y = base.getY();
    // All-or-nothing: every column is checked before any water is placed.
    for (int dx = 0; dx < size; dx++) for (int dz = 0; dz < size; dz++) {
      BlockPos g = new BlockPos(base.getX()+dx, y, base.getZ()+dz);
      if ((p.fixedArea() && !inside(p,g)) || !level.hasChunkAt(g) || p.protectedBlocks.contains(g.asLong()) || p.protectedBlocks.contains(g.above().asLong())) return false;
      // Each water block replaces natural ground and needs air directly above it, so the water
      // sits flush with the surrounding terrain.
      if (!naturalGround(level.getBlockState(g)) || !level.getBlockState(g.above()).isAir()) return false;
    }
    for (int dx = 0; dx < size; dx++) for (int dz = 0; dz < size; dz++) {
      BlockPos waterPos = new BlockPos(base.getX()+dx, y, base.getZ()+dz);
      if (!level.getBlockState(waterPos).is(Blocks.WATER)) {
        level.setBlock(waterPos, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
        p.naturalWaterChanges++;
      }
    }
    return true;
  }
  /**
   * Converts a block position to its project cell, using the profile's volume flag to decide
   * whether the height is part of the cell.
   */
  static boolean inside(Project p, BlockPos pos) { return p.containsCell(Cell.at(pos.getX(), pos.getY(), pos.getZ(), p.profile.volume())); }
  private static boolean placeSpecialVegetation(ServerLevel level, BlockPos origin, Project p, Block b) {
    // The Random is seeded from the project, origin and block id, so the same request probes the
    // same candidate spots. The shift binds tighter than xor, so only the id is shifted.
    Random r = new Random(p.seed ^ origin.asLong() ^ ((long) BuiltInRegistries.BLOCK.getId(b)) << 24);
    int tries = (b == Blocks.VINE || b == Blocks.COCOA) ? 96 : 48;
    for (int i = 0; i < tries; i++) {
      int radius = b == Blocks.COCOA ? 4 : 3;
      // Vines and cocoa search 0 to 9 blocks upward to reach trunks and overhangs. Other special
      // plants stay within one block above or below the origin.
      int dy = b == Blocks.VINE ? r.nextInt(10) : (b == Blocks.COCOA ? r.nextInt(10) : (r.nextInt(3) - 1));
      BlockPos pos = origin.offset(r.nextInt(radius*2+1)-radius, dy, r.nextInt(radius*2+1)-radius);
      // Every candidate must be inside the project, whether or not the project is a fixed area,
      // and must be unprotected air.
      if (!inside(p,pos) || !level.getBlockState(pos).isAir() || p.protectedBlocks.contains(pos.asLong())) continue;
      if (b == Blocks.VINE) {
        // Attach to the first face, in random order, that can support the vine.
        List<Direction> faces = new ArrayList<>(List.of(Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST, Direction.UP));
        Collections.shuffle(faces, r);
        for (Direction d : faces) {
          BlockState s = Blocks.VINE.defaultBlockState().setValue(VineBlock.getPropertyForFace(d), true);
          if (s.canSurvive(level,pos)) { level.setBlock(pos,s,Block.UPDATE_ALL); return true; }
        }
      } else if (b == Blocks.COCOA) {
        // Mature cocoa is age 2; try each horizontal facing until one has a supporting block.
        List<Direction> faces = new ArrayList<>(List.of(Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST));
        Collections.shuffle(faces, r);
        for (Direction d : faces) {
          BlockState s = Blocks.COCOA.defaultBlockState()
            .setValue(CocoaBlock.FACING, d)
            .setValue(CocoaBlock.AGE, 2);
          if (s.canSurvive(level, pos)) { level.setBlock(pos, s, Block.UPDATE_ALL); return true; }
        }
      } else if (b == Blocks.LILY_PAD) {
        BlockState s = Blocks.LILY_PAD.defaultBlockState();
        // A failed survival check moves on to the next random spot rather than ending the search.
        if (!s.canSurvive(level,pos)) continue;
        level.setBlock(pos,s,Block.UPDATE_ALL); return true;
      } else if (b == Blocks.SUGAR_CANE) {
        BlockState s = Blocks.SUGAR_CANE.defaultBlockState();
        if (!s.canSurvive(level,pos)) continue;
        level.setBlock(pos,s,Block.UPDATE_ALL);
        // Stack up to two more canes above the first one.
        int height = 1 + r.nextInt(3);
        // Stacking stops at the first position that is outside the project, not air, or unable to
        // support cane. The first cane is kept and true is returned either way.
        for (int y = 1; y < height; y++) {
          BlockPos up = pos.above(y); if (!inside(p,up) || !level.getBlockState(up).isAir()) break;
          BlockState next = Blocks.SUGAR_CANE.defaultBlockState();
          if (!next.canSurvive(level,up)) break;
          level.setBlock(up,next,Block.UPDATE_ALL);
        }
        return true;
      }
    }
    return false;
  }

  /** Places one vegetation block at pos; vines, cocoa, lily pads and sugar cane first try a nearby attached spot. */
  static boolean placeVegetation(ServerLevel level, BlockPos pos, Project p, Block b) {
    // These four blocks first try a nearby attached spot. If that search fails, placement falls
    // through to the ordinary check at pos itself.
    if (b == Blocks.VINE || b == Blocks.COCOA ||
        b == Blocks.LILY_PAD || b == Blocks.SUGAR_CANE) {
      if (placeSpecialVegetation(level, pos, p, b)) return true;
    }
    if (!safe(level, pos, p)) {
      return false;
    }
    // This seed shifts the id by 32 instead of 24 as in placeSpecialVegetation, so the two methods
    // draw different sequences for the same site.
    Random r = new Random(p.seed ^ pos.asLong() ^
        ((long) BuiltInRegistries.BLOCK.getId(b)) << 32);
    BlockState s = b.defaultBlockState();
    if (b instanceof FlowerBedBlock) {
      // Flower bed amount ranges from 1 to 4. The facing comes from the level's Random, so it is
      // not reproducible from the project seed.
      s = s.setValue(FlowerBedBlock.AMOUNT, 1 + r.nextInt(4))
          .setValue(FlowerBedBlock.FACING,
              Direction.Plane.HORIZONTAL.getRandomDirection(level.getRandom()));
    } else if (b == Blocks.SWEET_BERRY_BUSH) {
      s = s.setValue(SweetBerryBushBlock.AGE, 1 + r.nextInt(3));
    }
    // A two-block plant needs a replaceable block above as well. Both cells are cleared first so
    // that placeAt writes the lower and upper halves into empty space.
    if (b instanceof DoublePlantBlock && replaceableSurface(level.getBlockState(pos.above())) && s.canSurvive(level, pos)) {
      if (!level.getBlockState(pos).isAir()) {
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
      }
      if (!level.getBlockState(pos.above()).isAir()) {
        level.setBlock(pos.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
      }
      DoublePlantBlock.placeAt(level, s, pos, Block.UPDATE_ALL);
      p.naturalPlantChanges++;
      return true;
    }
    // A double plant whose upper cell or survival check failed is refused here rather than being
    // placed as a lone lower half.
    if (b instanceof DoublePlantBlock || !s.canSurvive(level, pos)) {
      return false;
    }
    level.setBlock(pos, s, Block.UPDATE_ALL);
    // Bamboo grows through the NativeWorldgen bonemeal hooks, and growth stops early once the
    // block at pos changes or bonemeal no longer applies.
    if (b == Blocks.BAMBOO && b instanceof BonemealableBlock bamboo) {
      // Grow bamboo by one to three bonemeal steps so the heights vary.
      int grows = 1 + r.nextInt(3);
      for (int i = 0; i < grows; i++) {
        BlockState current = level.getBlockState(pos);
        if (!current.is(b) || !NativeWorldgen.bonemealTarget(bamboo, level, pos, current)) break;
        NativeWorldgen.bonemeal(bamboo, level, pos, current);
      }
    } else if (b == Blocks.CACTUS) {
      // The cactus is 1 to 3 blocks tall. Stacking stops at a blocked, unsupported or
      // out-of-project position, and the cactus stays counted as one plant change.
      int height = 1 + r.nextInt(3);
      for (int i = 1; i < height; i++) {
        BlockPos up = pos.above(i);
        BlockState cactus = Blocks.CACTUS.defaultBlockState();
        if (!level.getBlockState(up).isAir() || !cactus.canSurvive(level, up) || !inside(p, up)) break;
        level.setBlock(up, cactus, Block.UPDATE_ALL);
      }
    }
    p.naturalPlantChanges++;
    return true;
  }

  private static void addVegetation(ServerLevel level, BlockPos pos, Project p, Random r, List<Block> candidates, Mode m) {
    // The acceptance chance is the mode's vegetation rate times density capped at 2. Example:
    // MEDIUM at density 1 gives .66.
    if (candidates.isEmpty() || r.nextDouble() > m.vegetation() * Math.min(2.0, Config.DENSITY.get())) {
      return;
    }
    placeVegetation(level, pos, p, candidates.get(r.nextInt(candidates.size())));
  }

  private static boolean aquaticPlant(Block b) { return b == Blocks.SEAGRASS || b == Blocks.TALL_SEAGRASS || b == Blocks.KELP || b == Blocks.KELP_PLANT; }
  static boolean placeAquaticPlant(ServerLevel level, BlockPos waterPos, Block b) {
    if (!level.getBlockState(waterPos).is(Blocks.WATER)) return false;
    // Tall seagrass and kelp plant are placed as their single-block forms.
    Block use = b == Blocks.TALL_SEAGRASS ? Blocks.SEAGRASS :
      b == Blocks.KELP_PLANT ? Blocks.KELP : b;
    BlockState s = use.defaultBlockState();
    if (!s.canSurvive(level, waterPos)) return false;
    level.setBlock(waterPos, s, Block.UPDATE_ALL); return true;
  }
  /**
   * Unlike treeStarters, this collects every non-tag block of each grown_tree criterion, not only
   * the first.
   */
  private static Set<Block> targetTreeLogs(Project p) {
    Set<Block> result = new HashSet<>();
    for (Profile.Criterion c : allCriteria(p))
      if (c.type.equals("grown_tree")) {
        for (String id : c.blocks) if(!id.startsWith("#")) { Block b=BuiltInRegistries.BLOCK.getValue(Identifier.parse(id)); if(b!=null) result.add(b);}
      }
    return result;
  }
  static boolean vegetationLike(BlockState s) {
    return s.is(BlockTags.FLOWERS) || s.is(BlockTags.CROPS) || s.is(BlockTags.CAVE_VINES) || s.is(Blocks.SHORT_GRASS) || s.is(Blocks.TALL_GRASS) ||
      s.is(Blocks.FERN) || s.is(Blocks.LARGE_FERN) || s.is(Blocks.BAMBOO) || s.is(Blocks.CACTUS) || s.is(Blocks.VINE) || s.is(Blocks.SUGAR_CANE) ||
      s.is(Blocks.BROWN_MUSHROOM) || s.is(Blocks.RED_MUSHROOM) || s.is(Blocks.PINK_PETALS) || s.is(Blocks.DEAD_BUSH);
  }
  private static boolean targetVegetation(BlockState s, List<Block> target) {
    for (Block b : target) if (s.is(b)) return true;
    return false;
  }
  /** Root of the tree of the given log type that contains pos, as found by TreeSafety. */
  static BlockPos naturalTreeRoot(ServerLevel level, BlockPos pos, Block requestedLog) {
    return TreeSafety.root(level, pos, requestedLog);
  }
  static void removeNaturalTree(ServerLevel level, BlockPos root, Block log, Project p) {
    TreeSafety.removeWhole(level, p, root, log);
  }
  /**
   * Scans each of the cell's 16 columns from 3 below to 18 above the WORLD_SURFACE height. Plants
   * the profile does not list are cleared, while tree blocks are never touched by the plant
   * branch.
   */
  private static void clearIncompatibleCell(ServerLevel level, Cell cell, Project p, List<Block> targetPlants) {
    String mode = p.overwriteMode == null ? "MEDIUM" : p.overwriteMode.toUpperCase(Locale.ROOT);
    // LOW keeps all existing vegetation and trees.
    if (mode.equals("LOW")) return;
    Set<Block> targetLogs = targetTreeLogs(p);
    // Only HIGH and AGGRESSIVE remove whole trees whose logs the profile does not want.
    boolean obstructiveTrees = mode.equals("HIGH") || mode.equals("AGGRESSIVE");
    for (int dx = 0; dx < 4; dx++)
      for (int dz = 0; dz < 4; dz++) {
        int x = cell.x() * 4 + dx, z = cell.z() * 4 + dz;
        int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        for (int y = Math.max(level.getMinY(), surface - 3); y <= Math.min(level.getMaxY(), surface + 18); y++) {
          BlockPos pos = new BlockPos(x, y, z);
          if (p.protectedBlocks.contains(pos.asLong())) continue;
          BlockState s = level.getBlockState(pos);
          if (!TreeSafety.treeBlock(s) && vegetationLike(s) && !targetVegetation(s, targetPlants)) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
          } else if (obstructiveTrees && s.is(BlockTags.LOGS) && !targetLogs.contains(s.getBlock())) {
            BlockPos root = naturalTreeRoot(level, pos, s.getBlock());
            // In a fixed-area project a tree is removed only when its root lies inside the
            // project, so trees rooted outside stay in place even if their logs reach in.
            if (root != null && (!p.fixedArea() || inside(p, root))) removeNaturalTree(level, root, s.getBlock(), p);
          }
        }
      }
  }
  private static List<String> nativeEntities(Project p) {
    // Biome-defining vanilla residents for the few biomes that have them.
    return switch (p.biome) {
      case "minecraft:lush_caves" -> List.of("minecraft:axolotl", "minecraft:tropical_fish");
      case "minecraft:basalt_deltas" -> List.of("minecraft:magma_cube");
      case "minecraft:crimson_forest" -> List.of("minecraft:hoglin");
      case "minecraft:warped_forest" -> List.of("minecraft:enderman");
      case "minecraft:sulfur_caves" -> List.of("minecraft:sulfur_cube");
      default -> List.of();
    };
  }
  /**
   * area counts 16 blocks per region cell, with a floor of 16. Example: 100 cells gives 1600, so
   * MEDIUM land targets min(2, 1600/1024) = 1 mob and AGGRESSIVE open water targets min(12,
   * 1600/128) = 12.
   */
  private static int mobTarget(Project p) {
    // Target mob count, scaled by area and mode and capped; spawns still pass the game's own checks.
    String mode = p.overwriteMode == null ? "MEDIUM" : p.overwriteMode.toUpperCase(Locale.ROOT);
    int area = Math.max(16, p.region.size() * 16);
    if (mode.equals("LOW")) return 0;
    if (openWaterBiome(p)) return switch(mode){case "AGGRESSIVE"->Math.min(12,Math.max(4,area/128));case"HIGH"->Math.min(7,Math.max(2,area/256));default->Math.min(3,Math.max(1,area/512));};
    return switch(mode){case "AGGRESSIVE"->Math.min(6,Math.max(2,area/384));case"HIGH"->Math.min(4,Math.max(1,area/640));default->Math.min(2,Math.max(0,area/1024));};
  }
  private static BlockPos mobSpawnPos(ServerLevel level, Project p, Cell cell, Random r, String id) {
    // For volume profiles, up to 16 random positions inside the 4x4x4 cell are probed. Aquatic
    // residents need a water block, and the others need air above a non-air block.
    if (p.profile.volume()) {
      for (int tries = 0; tries < 16; tries++) {
        int x = cell.x()*4 + r.nextInt(4), y = cell.y()*4 + r.nextInt(4), z = cell.z()*4 + r.nextInt(4);
        BlockPos pos = new BlockPos(x,y,z);
        if (id.endsWith(":axolotl") || id.endsWith(":tropical_fish")) {
          if (level.getBlockState(pos).is(Blocks.WATER)) return pos;
        } else if (level.getBlockState(pos).isAir() && !level.getBlockState(pos.below()).isAir()) return pos;
      }
      return null;
    }
    int x = cell.x()*4 + r.nextInt(4), z = cell.z()*4 + r.nextInt(4);
    if (openWaterBiome(p)) {
      // Spawn in the first water block up to six blocks above the actual sea floor.
      BlockPos ground = surfaceGround(level, x, z);
      if (ground == null) return null;
      for (int y = ground.getY() + 1; y <= ground.getY() + 6; y++) {
        BlockPos pos = new BlockPos(x, y, z);
        if (level.getBlockState(pos).is(Blocks.WATER)) {
          return pos;
        }
      }
      return null;
    }
    // On land the mob stands at the first position above the highest motion-blocking block that is
    // not a leaf.
    return new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
  }

  private static void seedNativeMob(ServerLevel level, Project p) {
    int target = mobTarget(p);
    if (p.naturalMobsSpawned >= target || p.region.isEmpty()) return;
    List<String> ids = nativeEntities(p);
    if (ids.isEmpty()) return;
    // Seeded from the persistent attempt count, so a tick after failed tries picks new spots.
    Random r = new Random(p.seed ^ 0x6b696f6d654cL ^ (p.naturalMobAttempts * 31L));
    // Attempts are bounded per tick and in total so a crowded area cannot stall the server.
    int tries = 0;
    while (tries < 24 && p.naturalMobsSpawned < target && p.naturalMobAttempts < 192) {
      // Entity ids rotate with the number of successful spawns, so with two ids they alternate.
      String id = ids.get(Math.floorMod(p.naturalMobsSpawned, ids.size()));
      // Each try picks a random cell anywhere in the region, not only the cells near the cursor.
      Cell cell = p.region.get(r.nextInt(p.region.size()));
      BlockPos pos = mobSpawnPos(level, p, cell, r, id);
      if (pos != null && level.hasChunkAt(pos)) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(id));
        // Only successful spawns count toward the target.
        if (type != null && type.spawn(level, pos, EntitySpawnReason.EVENT) != null) {
          p.naturalMobsSpawned++;
        }
      }
      tries++;
      // Attempts count whether or not a position was found or the spawn succeeded, so failures
      // also use up the budget.
      p.naturalMobAttempts++;
    }
  }

  private static void groundCell(ServerLevel level, Cell cell, Project p, Random r, Mode m) {
    if (openWaterBiome(p)) { aquaticTerrainCell(level,cell,p,r); return; }
    List<Block> options = groundBlocks(p);
    if (options.isEmpty()) return;
    String mode = p.overwriteMode == null ? "MEDIUM" : p.overwriteMode.toUpperCase(Locale.ROOT);
    int quota = switch (mode) { case "LOW" -> 2; case "HIGH" -> 12; case "AGGRESSIVE" -> 16; default -> 7; };
    List<Integer> columns = new ArrayList<>(); for (int i = 0; i < 16; i++) columns.add(i);
    Collections.shuffle(columns, r);
    for (int i = 0; i < quota; i++) {
      int n = columns.get(i); int x = cell.x() * 4 + (n % 4), z = cell.z() * 4 + (n / 4);
      BlockPos ground = surfaceGround(level, x, z);
      if (ground == null) continue;
      replaceGround(level, ground, p, options.get(r.nextInt(options.size())));
    }
  }

  private static void decorateAquaticCell(ServerLevel level, Cell cell, Project p, Random r, List<Block> candidates) {
    List<Block> aquatic = candidates.stream().filter(Naturalizer::aquaticPlant).toList(); if (aquatic.isEmpty()) aquatic = List.of(Blocks.SEAGRASS);
    String mode = p.overwriteMode == null ? "MEDIUM" : p.overwriteMode.toUpperCase(Locale.ROOT);
    int quota = switch (mode) { case "LOW" -> 2; case "HIGH" -> 8; case "AGGRESSIVE" -> 12; default -> 5; };
    int placed = 0;
    for (int tries = 0; tries < quota * 4 && placed < quota; tries++) {
      int x = cell.x() * 4 + r.nextInt(4), z = cell.z() * 4 + r.nextInt(4);
      BlockPos ground = surfaceGround(level, x, z); if (ground == null) continue;
      BlockPos water = ground.above();
      if (level.getBlockState(water).is(Blocks.WATER) && placeAquaticPlant(level, water, aquatic.get(r.nextInt(aquatic.size())))) placed++;
    }
  }

  private static void treeCell(ServerLevel level, Cell cell, Project p, Random r) {
    List<String> starters = treeStarters(p);
    if (starters.isEmpty() || openWaterBiome(p) || p.profile.volume()) return;
    String mode = p.overwriteMode == null ? "MEDIUM" : p.overwriteMode.toUpperCase(Locale.ROOT);
    int stride = switch (mode) { case "LOW" -> 7; case "HIGH" -> 2; case "AGGRESSIVE" -> 1; default -> 3; };
    if (Math.floorMod(Objects.hash(cell.x(), cell.z(), p.seed), stride) != 0) return;
    for (int tries = 0; tries < 14; tries++) {
      int x = cell.x() * 4 + r.nextInt(4), z = cell.z() * 4 + r.nextInt(4);
      BlockPos pos = surfaceAir(level, x, z); if (pos != null && growTree(level, pos, p, starters.get(r.nextInt(starters.size())))) return;
    }
  }

  /**
   * Each try picks a random column. Swamp and beach projects try a water patch first and fall back
   * to a plant only when the water is refused. Tries are capped at four times the quota.
   */
  private static void decorateLandCell(ServerLevel level, Cell cell, Project p, Random r, List<Block> candidates) {
    String mode = p.overwriteMode == null ? "MEDIUM" : p.overwriteMode.toUpperCase(Locale.ROOT);
    int quota = switch (mode) { case "LOW" -> 2; case "HIGH" -> 9; case "AGGRESSIVE" -> 14; default -> 5; };
    int placed = 0;
    for (int tries = 0; tries < quota * 4 && placed < quota && !candidates.isEmpty(); tries++) {
      int x = cell.x() * 4 + r.nextInt(4), z = cell.z() * 4 + r.nextInt(4);
      BlockPos pos = surfaceAir(level, x, z); if (pos == null) continue;
      if (wantsWater(p) && !openWaterBiome(p) && addWater(level, pos, p, r, mode(p))) placed++;
      else if (placeVegetation(level, pos, p, candidates.get(r.nextInt(candidates.size())))) placed++;
    }
  }

  /**
   * For volume profiles each attempt walks up from the cell's bottom layer to the first air block
   * within the cell's four layers. An attempt that finds no air is skipped.
   */
  private static void decorateCell(ServerLevel level, Cell cell, Project p, Random r, Mode m, List<Block> candidates) {
    if (p.profile.volume()) {
      int baseX = cell.x() * 4, baseZ = cell.z() * 4;
      for (int attempt = 0; attempt < m.attempts(); attempt++) {
        int x = baseX + r.nextInt(4), z = baseZ + r.nextInt(4), y = cell.y() * 4;
        while (y < cell.y() * 4 + 4 && !level.getBlockState(new BlockPos(x, y, z)).isAir()) y++;
        if (y < cell.y() * 4 + 4) addVegetation(level, new BlockPos(x, y, z), p, r, candidates, m);
      }
      return;
    }
    if (openWaterBiome(p)) decorateAquaticCell(level, cell, p, r, candidates);
    else decorateLandCell(level, cell, p, r, candidates);
  }

  /** One bounded naturalizing tick. Phases: 0 clear incompatible vegetation, 1 ground, 2 trees, 3 decoration,
      4 and later native mobs. Returns true when the project needs no further ticks. */
  public static boolean step(ServerLevel level, Project p) {
    // A true result tells the caller the project is finished, which also happens when naturalizing
    // is switched off or the region is empty.
    if (!Config.NATURALIZE.get() || p.region.isEmpty()) return true;
    if (!p.autoFill) {
      // Without autofill, only incompatible trees are cleared, and only when the project asks for it.
      if (!p.profile.volume() && p.cleanupIncompatibleTrees) return SurfaceFiller.stepCleanupOnly(level, p);
      return true;
    }
    // Surface biomes use the shared surface filler; volume biomes continue below.
    if (!p.profile.volume()) return SurfaceFiller.step(level, p);
    Mode m = mode(p);
    List<Block> candidates = vegetation(p);
    String overwriteMode = p.overwriteMode == null ? "MEDIUM" : p.overwriteMode.toUpperCase(Locale.ROOT);
    // Once all cell phases are done only native mobs remain; the attempt budget ends the project if spawning keeps failing.
    if (p.naturalPhase >= 4) {
      seedNativeMob(level, p); int target = mobTarget(p);
      return p.naturalMobsSpawned >= target || nativeEntities(p).isEmpty() || p.naturalMobAttempts >= 160;
    }
    // LOW never clears vegetation, so phase 0 is skipped and the pass starts at phase 1.
    if (p.naturalPhase == 0 && overwriteMode.equals("LOW")) { p.naturalPhase = 1; p.naturalCursor = 0; }
    int baseCells = switch (overwriteMode) { case "LOW" -> 24; case "HIGH" -> 72; case "AGGRESSIVE" -> 96; default -> 48; };
    // Cells per tick grow with the region size, capped at 512.
    int cellsPerTick = Math.min(512, Math.max(baseCells, p.region.size() / 80));
    for (int processed = 0; processed < cellsPerTick && p.naturalCursor < p.region.size(); processed++) {
      Cell cell = p.region.get(p.naturalCursor); int baseX = cell.x()*4, baseZ = cell.z()*4;
      // An unloaded cell stops the tick without advancing the cursor, so the same cell is retried
      // on the next tick.
      if (!level.hasChunkAt(new BlockPos(baseX,p.y,baseZ))) return false;
      // Including the phase in the seed gives a cell a different random sequence in each phase.
      Random r = new Random(p.seed ^ cell.x()*341873128712L ^ cell.z()*132897987541L ^ cell.y() ^ (p.naturalPhase*-7046029254386353131L));
      switch (p.naturalPhase) {
        case 0 -> { if(!p.profile.volume()) clearIncompatibleCell(level,cell,p,candidates); }
        case 1 -> { if(!p.profile.volume()) groundCell(level, cell, p, r, m); }
        case 2 -> treeCell(level, cell, p, r);
        default -> decorateCell(level, cell, p, r, m, candidates);
      }
      p.naturalCursor++;
    }
    // At the end of a pass the cursor resets and the phase advances. Phases before 4 need further
    // ticks, and reaching phase 4 starts mob seeding in the same tick.
    if (p.naturalCursor >= p.region.size()) { p.naturalCursor = 0; p.naturalPhase++; if (p.naturalPhase < 4) return false; seedNativeMob(level, p); int target = mobTarget(p); return p.naturalMobsSpawned >= target || nativeEntities(p).isEmpty() || p.naturalMobAttempts >= 160; }
    return false;
  }
}
