/*
 * Thin wrappers around game calls: one drops a stack from a player with server-only prediction,
 * and two return fixed piston push reactions.
 */
package dev.beltera.platform;

import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.PushReaction;

public final class GameActions {
	private GameActions() {}

	public static void drop(Player player, ItemStack stack) {
		player.drop(stack, false, Prediction.SERVER_ONLY);
	}

	public static PushReaction immovable() { return PushReaction.IMMOVEABLE; }
	public static PushReaction ignoreEntity() { return PushReaction.IGNORE_ENTITY; }
}
