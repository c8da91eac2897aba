// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.server;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Fills the game's registries once, before any mod starts: blocks, their items, entity types. */
public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {}

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        Block air = Blocks.AIR;
        Items.AIR.getDefaultInstance();
        for (Block block : BuiltInRegistries.BLOCK) if (block != air && block != Blocks.CAVE_AIR && block != Blocks.WATER && block != Blocks.LAVA) Items.registerBlock(block);
        EntityType.PLAYER.getCategory();
        Items.registerSpawnEggs();
    }
}
