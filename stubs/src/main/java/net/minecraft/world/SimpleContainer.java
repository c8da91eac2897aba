// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(int size) { items = new ItemStack[size]; Arrays.fill(items, ItemStack.EMPTY); }
    public SimpleContainer(ItemStack... stacks) { items = stacks.clone(); }
    @Override public int getContainerSize() { return items.length; }
    @Override public ItemStack getItem(int slot) { return items[slot].isEmpty() ? ItemStack.EMPTY : items[slot]; }
    @Override public void setItem(int slot, ItemStack stack) { items[slot] = stack; }
}
