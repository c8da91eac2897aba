// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A use of an item on the face of a block. */
public class UseOnContext {
    private final Level level;
    private final Player player;
    private final InteractionHand hand;
    private final BlockPos clicked;
    private final Direction face;

    public UseOnContext(Level level, Player player, InteractionHand hand, BlockPos clicked, Direction face) {
        this.level = level; this.player = player; this.hand = hand; this.clicked = clicked; this.face = face;
    }
    protected UseOnContext(UseOnContext other) { this(other.level, other.player, other.hand, other.clicked, other.face); }

    public Level getLevel() { return level; }
    public Player getPlayer() { return player; }
    public BlockPos getClickedPos() { return clicked; }
    public Direction getClickedFace() { return face; }
    public ItemStack getItemInHand() { return player.getItemInHand(hand); }
}
