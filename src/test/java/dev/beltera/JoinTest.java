package dev.beltera;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
class JoinTest {
    private static int journals(ServerPlayer player) {
        int n = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) if (player.getInventory().getItem(i).is(BelteRa.JOURNAL.get())) n += player.getInventory().getItem(i).getCount();
        return n;
    }

    @Test
    void aJoiningPlayerWithoutAJournalGetsOneAndNoSecond() throws Exception {
        var world = java.nio.file.Files.createTempDirectory("world");
        try (Play play = new Play(world)) {
            assertEquals(1, journals(play.player));
        }
        try (Play again = new Play(world)) {
            assertEquals(1, journals(again.player), "a carried journal is not doubled on the next join");
            for (int i = 0; i < 36; i++) again.player.getInventory().setItem(i, new ItemStack(Blocks.STONE.asItem(), 64));
        }
        try (Play full = new Play(world)) {
            assertEquals(0, journals(full.player));
            assertTrue(full.level.getAllEntities().stream().anyMatch(e -> e instanceof ItemEntity item && item.getItem().is(BelteRa.JOURNAL.get())
                    && item.blockPosition().equals(full.player.blockPosition())), "dropped at the player's feet");
        }
    }
}
