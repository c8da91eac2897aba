// Stand-in of Fabric API for the launcher: plain code written from the mod's calls.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Fired before a player breaks a block; BEFORE may cancel by returning false. */
public final class PlayerBlockBreakEvents {
    private PlayerBlockBreakEvents() {}
    @FunctionalInterface public interface Before { boolean beforeBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity); }

    public static final Event<Before> BEFORE = Event.create(list -> (level, player, pos, state, entity) -> {
        for (Before l : list) if (!l.beforeBlockBreak(level, player, pos, state, entity)) return false;
        return true;
    });
}
