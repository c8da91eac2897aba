// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world;

import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack stack);
    default void setChanged() {}
    default boolean contains(Predicate<ItemStack> test) {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty() && test.test(getItem(i))) return true;
        return false;
    }
}
