// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Bone meal: used on a block that can grow (a sapling, bamboo, a fungus, a berry bush), it grows it. */
public class BoneMealItem extends Item {
    public BoneMealItem(Properties properties) { super(properties); }

    @Override public InteractionResult useOn(UseOnContext context) {
        BlockState state = context.getLevel().getBlockState(context.getClickedPos());
        if (!(state.getBlock() instanceof BonemealableBlock block) || !(context.getLevel() instanceof ServerLevel level)
                || !block.isValidBonemealTarget(level, context.getClickedPos(), state, BonemealSource.INTERACTION)) return InteractionResult.PASS;
        block.performBonemeal(level, level.getRandom(), context.getClickedPos(), state, BonemealSource.INTERACTION);
        if (context.getPlayer() == null || !context.getPlayer().isCreative()) context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
