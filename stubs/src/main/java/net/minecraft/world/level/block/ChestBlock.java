// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.entity.ChestBlockEntity;

/** A chest; its items live in a ChestBlockEntity. */
public class ChestBlock extends Block {
    public ChestBlock(Properties properties) { super(properties.blockEntity(ChestBlockEntity::new)); }
}
