/*
 * Decides whether a position is the base of a tree matching a profile criterion, and caches each
 * answer per position and criterion name until clear is called. Detection gathers the trunk's
 * bottom blocks sideways and keeps only the lowest-X-then-Z one as the root, so a wide trunk
 * counts once. It then measures the trunk and floods the canopy outward from leaves beside it.
 */
package dev.beltera.tree;

import dev.beltera.profile.Profile;
import dev.beltera.region.Scanner;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Recognises a tree only at its canonical root, so each tree is counted once. */
public final class TreeDetector {
    private final Map<String, Boolean> cache = new HashMap<>();
    public void clear() { cache.clear(); }
    public boolean tree(ServerLevel level, BlockPos root, Profile.Criterion criterion) {
        // False results are cached too, so a tree that grows after the first check stays unseen
        // until clear.
        String key = root.asLong() + ":" + criterion.name;
        return cache.computeIfAbsent(key, k -> detect(level, root, criterion));
    }
    private boolean detect(ServerLevel level, BlockPos root, Profile.Criterion criterion) {
        BlockState below = level.getBlockState(root.below());
        if (!(below.is(Blocks.GRASS_BLOCK) || below.is(Blocks.PODZOL) || below.is(BlockTags.DIRT) || below.is(BlockTags.NYLIUM)
            || below.is(Blocks.MUD) || below.is(Blocks.MOSS_BLOCK) || below.is(Blocks.NETHERRACK))) return false;
        Set<BlockPos> roots = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        roots.add(root); queue.add(root);
        while (!queue.isEmpty()) {
            BlockPos q = queue.remove();
            for (BlockPos n : List.of(q.north(), q.south(), q.east(), q.west())) {
                if (!level.hasChunkAt(n)) return false;
                // A neighbour joins only if it matches and the block below does not, so only the
                // lowest trunk blocks gather; an unloaded neighbour rejects the tree.
                if (Scanner.matches(level.getBlockState(n), criterion.blocks)
                    && !Scanner.matches(level.getBlockState(n.below()), criterion.blocks) && roots.add(n)) {
                    if (roots.size() > 4) return false;
                    queue.add(n);
                }
            }
        }
        // For bases (10,5), (11,5), (10,6) and (11,6) the canonical one is (10,5), so the other
        // three return false.
        BlockPos canonical = roots.stream().min(Comparator.comparingInt(Vec3i::getX).thenComparingInt(Vec3i::getZ)).orElseThrow();
        if (!(root.equals(canonical))) return false;
        int minX=roots.stream().mapToInt(Vec3i::getX).min().orElseThrow(), maxX=roots.stream().mapToInt(Vec3i::getX).max().orElseThrow();
        int minZ=roots.stream().mapToInt(Vec3i::getZ).min().orElseThrow(), maxZ=roots.stream().mapToInt(Vec3i::getZ).max().orElseThrow();
        if (maxX-minX > 1 || maxZ-minZ > 1) return false;
        int height=0;
        // Height counts consecutive layers from the base in which any trunk column still matches,
        // capped at 40.
        for (int dy=0; dy<40; dy++) { boolean trunk=false; for (BlockPos r : roots) if (Scanner.matches(level.getBlockState(r.above(dy)), criterion.blocks)) { trunk=true; break; } if (!trunk) break; height++; }
        if (height < criterion.height) return false;
        Set<BlockPos> leaves=new HashSet<>(); ArrayDeque<BlockPos> canopy=new ArrayDeque<>();
        // Seeds are leaves touching the trunk from two blocks up to one above its top.
        for (int dy=2; dy<=height+1; dy++) for (BlockPos r : roots) for (Direction dir : Direction.values()) { BlockPos n=r.above(dy).relative(dir); if(!level.hasChunkAt(n)) return false; if (Scanner.matches(level.getBlockState(n), criterion.leaves) && leaves.add(n)) canopy.add(n); }
        Set<Integer> quadrants=new HashSet<>();
        while(!canopy.isEmpty() && leaves.size()<1024) { BlockPos p=canopy.remove(); quadrants.add((p.getX()>=root.getX()?1:0)+(p.getZ()>=root.getZ()?2:0));
            // Growth stays within 6 blocks of the root horizontally and between 2 and height+5
            // above it.
            for (Direction dir : Direction.values()) { BlockPos n=p.relative(dir); if(Math.abs(n.getX()-root.getX())>6||Math.abs(n.getZ()-root.getZ())>6||n.getY()<root.getY()+2||n.getY()>root.getY()+height+5) continue; if(!level.hasChunkAt(n)) return false; if(Scanner.matches(level.getBlockState(n), criterion.leaves)&&leaves.add(n)) canopy.add(n);} }
        return leaves.size()>=criterion.leaf_min && quadrants.size()>=3;
    }
}
