/*
 * Checks that TreeSafety keeps an action's block changes only as a whole. A change that leaves the
 * project, passes the cap, touches a protected block or overwrites another tree's block is undone
 * entirely. Also covers whole-tree removal and TreeDetector counting a tree once at its root.
 */
package dev.beltera.naturalize;

import static org.junit.jupiter.api.Assertions.*;

import dev.beltera.InGame;
import dev.beltera.Play;
import dev.beltera.platform.NativeWorldgen;
import dev.beltera.profile.Profiles;
import dev.beltera.project.Project;
import dev.beltera.tree.TreeDetector;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
class TreeSafetyTest {
    /**
     * INSIDE lies within the SMALL project's blocks 16..47 in x and z; OUTSIDE, at x 60, does not.
     */
    private static final BlockPos INSIDE = new BlockPos(30, 64, 30), OUTSIDE = new BlockPos(60, 64, 30);

    /** A SMALL forest project over blocks 16..47. */
    private static Project project() { return Project.create(UUID.randomUUID(), Profiles.all.get("minecraft:forest"), 32, 64, 32, 1L, 0L, "SMALL", "MEDIUM"); }

    /**
     * Runs one action that sets stone at every given position. Returns placeCount's result, which
     * the tests expect to be the number of blocks kept, or 0 when everything is rolled back.
     */
    private static int stoneAt(ServerLevel level, Project p, int cap, BlockPos... positions) {
        return TreeSafety.placeCount(level, p, cap, () -> {
            for (BlockPos pos : positions) level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
            return true;
        });
    }

    @Test
    void changesAreKeptWholeOrRolledBackWhole() throws Exception {
        try (Play play = new Play()) {
            ServerLevel level = play.level;
            Project p = project();
            // Because one stone lands outside, both are undone and INSIDE is air again. With a cap
            // of 1, two stones are too many and are undone as well.
            assertEquals(0, stoneAt(level, p, 16, INSIDE, OUTSIDE), "leaves the project");
            assertTrue(level.getBlockState(INSIDE).isAir() && level.getBlockState(OUTSIDE).isAir());
            assertEquals(0, stoneAt(level, p, 1, INSIDE, INSIDE.above()), "passes the cap");
            assertFalse(TreeSafety.place(level, p, () -> level.setBlock(INSIDE, Blocks.STONE.defaultBlockState(), 3) && false), "the action failed");
            level.setBlock(INSIDE.east(), Blocks.OAK_LOG.defaultBlockState(), 3);
            // Writing over the oak log undoes the whole action: the log stays, and INSIDE, set in
            // the same action, is air.
            assertEquals(0, stoneAt(level, p, 16, INSIDE, INSIDE.east()), "overwrites another tree");
            assertTrue(level.getBlockState(INSIDE.east()).is(Blocks.OAK_LOG) && level.getBlockState(INSIDE).isAir());
            p.protectedBlocks.add(INSIDE.asLong());
            assertEquals(0, stoneAt(level, p, 16, INSIDE));
            p.protectedBlocks.clear();
            assertEquals(2, stoneAt(level, p, 16, INSIDE, INSIDE.above()));
            assertTrue(level.getBlockState(INSIDE.above()).is(Blocks.STONE));
        }
    }

    @Test
    void foreignTreesGoWholeOnlyWhenContained() throws Exception {
        try (Play play = new Play()) {
            ServerLevel level = play.level;
            Project p = project();
            // The crossing spruce is planted one block inside the x = 16 edge. removeWhole refuses
            // it, and its trunk remains. The contained one, at the center, is cleared of every
            // spruce log and leaf in a 7 by 15 by 7 box.
            BlockPos contained = new BlockPos(32, 64, 32), crossing = new BlockPos(17, 64, 32);
            assertTrue(NativeWorldgen.placeTree(level, TreeFeatures.SPRUCE, contained, 7L) && NativeWorldgen.placeTree(level, TreeFeatures.SPRUCE, crossing, 7L));
            assertEquals(contained, TreeSafety.root(level, contained.above(3), Blocks.SPRUCE_LOG));
            assertTrue(TreeSafety.supportsTree(level, contained.below()));
            assertFalse(TreeSafety.removeWhole(level, p, crossing, Blocks.SPRUCE_LOG));
            assertTrue(level.getBlockState(crossing).is(Blocks.SPRUCE_LOG));
            assertTrue(TreeSafety.removeWhole(level, p, contained, Blocks.SPRUCE_LOG));
            for (BlockPos pos : BlockPos.betweenClosed(contained.offset(-3, 0, -3), contained.offset(3, 14, 3))) {
                assertFalse(level.getBlockState(pos).is(Blocks.SPRUCE_LOG) || level.getBlockState(pos).is(Blocks.SPRUCE_LEAVES), pos.toString());
            }
        }
    }

    @Test
    void aGrownTreeCountsOnceAtItsRoot() throws Exception {
        try (Play play = new Play()) {
            ServerLevel level = play.level;
            var criterion = Profiles.all.get("minecraft:forest").core.getFirst();
            BlockPos root = new BlockPos(32, 64, 32);
            assertTrue(NativeWorldgen.placeTree(level, TreeFeatures.OAK, root, 3L));
            TreeDetector detector = new TreeDetector();
            // The detector accepts the oak at its root but not one block up the same trunk. A bare
            // log column one block shorter than the criterion's height is rejected.
            assertTrue(detector.tree(level, root, criterion));
            assertFalse(detector.tree(level, root.above(), criterion));
            BlockPos stump = new BlockPos(40, 64, 40);
            for (int y = 0; y < criterion.height - 1; y++) level.setBlock(stump.above(y), Blocks.OAK_LOG.defaultBlockState(), 3);
            assertFalse(detector.tree(level, stump, criterion), "a trunk under the criterion's height");
        }
    }
}
