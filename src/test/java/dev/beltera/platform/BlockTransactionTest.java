/*
 * Starts a bare server and opens a BlockTransaction on the overworld, then makes one plain
 * setBlock call. Checks that the capture holds exactly one snapshot and that restoring it turns
 * the position back to air. The server stops in finally, even when an assertion fails.
 */
package dev.beltera.platform;

import static org.junit.jupiter.api.Assertions.*;

import dev.beltera.InGame;

import java.nio.file.Files;
import java.util.List;

import launcher.game.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
class BlockTransactionTest {
    @Test
    void plainSetBlockIsCapturedAndRolledBack() throws Exception {
        ServerLevel level = Host.startServer(Files.createTempDirectory("world")).overworld();
        try {
            BlockPos pos = new BlockPos(3, 64, 3);
            BlockTransaction transaction = BlockTransaction.begin(level);
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
            List<BlockTransaction.Snapshot> captured = transaction.finishCapture();
            assertEquals(1, captured.size());
            assertTrue(level.getBlockState(pos).is(Blocks.STONE));
            // Snapshots are restored newest first, so if one position changed several times, the
            // oldest state is written last.
            captured.reversed().forEach(s -> s.restore(true, false));
            assertTrue(level.getBlockState(pos).isAir());
        } finally {
            Host.stopServer();
        }
    }
}
