// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

/** Where a block would go: the clicked block if it can be replaced, else the block in front of the face. */
public class BlockPlaceContext extends UseOnContext {
    private final BlockPos target;

    public BlockPlaceContext(UseOnContext context) {
        super(context);
        BlockPos clicked = context.getClickedPos();
        target = context.getLevel().getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(context.getClickedFace());
    }

    @Override public BlockPos getClickedPos() { return target; }
    public boolean canPlace() { return getLevel().getBlockState(target).canBeReplaced() && !getLevel().isOutsideBuildHeight(target); }
}
