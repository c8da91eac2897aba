/*
 * An always-glinting item whose use tells Projects to finish the server player's nearest project.
 */
package dev.beltera;

import dev.beltera.project.Projects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class DebugFinishStickItem extends Item {
	public DebugFinishStickItem(Properties properties) {
		super(properties);
	}

	@Override
	public boolean isFoil(ItemStack stack) {
		// Always shows the enchantment glint, whatever the stack holds.
		return true;
	}

	/**
	 * Forces the nearest project of a server player to convert; debugFinish checks creative.
	 */
	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		// On the client there is no ServerPlayer and nothing happens, but SUCCESS is still
		// returned on both sides.
		if (player instanceof ServerPlayer serverPlayer) Projects.debugFinish(serverPlayer);
		return InteractionResult.SUCCESS;
	}
}
