package dev.beltera;

import dev.beltera.network.Network;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class BiomeJournalItem extends Item {
	public BiomeJournalItem(Properties properties) {
		super(properties);
	}

	/**
	 * Always shows the enchantment glint, whatever the stack holds.
	 */
	@Override
	public boolean isFoil(ItemStack stack) {
		return true;
	}

	/**
	 * On the client the journal screen opens through the hook the client sets; the server has
	 * nothing to do.
	 */
	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (level.isClientSide()) Network.clientJournalOpen.run();
		return InteractionResult.SUCCESS;
	}
}
