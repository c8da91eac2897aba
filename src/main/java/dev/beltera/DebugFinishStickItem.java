package dev.beltera;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class DebugFinishStickItem extends Item {
	public DebugFinishStickItem(Properties properties) {
		super(properties);
	}

	/**
	 * Always shows the enchantment glint, whatever the stack holds.
	 */
	@Override
	public boolean isFoil(ItemStack stack) {
		return true;
	}
}
