/*
 * Finishes a forest project with the debug stick in creative mode, then checks that within 600
 * ticks it becomes established. At y 64 inside its bounds there must be at least one detected
 * tree, one flower and one short or tall grass. A margin outside the bounds must hold no flowers,
 * short grass or logs.
 */
package dev.beltera.naturalize;

import static org.junit.jupiter.api.Assertions.*;

import dev.beltera.BelteRa;
import dev.beltera.InGame;
import dev.beltera.Play;
import dev.beltera.project.Project;
import dev.beltera.tree.TreeDetector;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
class NaturalizeTest {
    @Test
    void aFinishedForestGrowsTreesAndPlantsInsideOnly() throws Exception {
        try (Play play = new Play()) {
            Project p = play.forestAtSpawn();
            play.player.setGameMode(GameType.CREATIVE);
            BelteRa.DEBUG_FINISH_STICK.get().use(play.level, play.player, InteractionHand.MAIN_HAND);
            play.tick(600);
            assertEquals("established", p.state);
            var trees = p.profile.core.getFirst();
            TreeDetector detector = new TreeDetector();
            int grown = 0, flowers = 0, grass = 0, outside = 0;
            var bounds = p.presetBounds();
            // Bounds are in units of four blocks, so unit u covers blocks 4u to 4u + 3, and the
            // scan runs six blocks past every side. For example, maxX 11 puts the inside's last x
            // at 47 and the scan's last x at 53.
            for (int x = bounds.minX() * 4 - 6; x <= bounds.maxX() * 4 + 9; x++) for (int z = bounds.minZ() * 4 - 6; z <= bounds.maxZ() * 4 + 9; z++) {
                boolean in = x >= bounds.minX() * 4 && x <= bounds.maxX() * 4 + 3 && z >= bounds.minZ() * 4 && z <= bounds.maxZ() * 4 + 3;
                BlockPos ground = new BlockPos(x, 64, z);
                var state = play.level.getBlockState(ground);
                if (!in && (state.is(BlockTags.FLOWERS) || state.is(Blocks.SHORT_GRASS) || state.is(BlockTags.LOGS))) outside++;
                if (in && state.is(BlockTags.FLOWERS)) flowers++;
                if (in && (state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS))) grass++;
                // Only oak logs that the detector accepts as a tree under the profile's first core
                // criterion count as grown.
                if (in && state.is(Blocks.OAK_LOG) && detector.tree(play.level, ground, trees)) grown++;
            }
            assertTrue(grown >= 1 && flowers >= 1 && grass >= 1, grown + " trees, " + flowers + " flowers, " + grass + " grass");
            assertEquals(0, outside);
        }
    }
}
