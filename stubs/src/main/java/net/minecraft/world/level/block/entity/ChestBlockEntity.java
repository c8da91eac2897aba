// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BlockEntity implements Container {
    private final ItemStack[] items = new ItemStack[27];

    public ChestBlockEntity(BlockPos pos, BlockState state) { super(pos, state); java.util.Arrays.fill(items, ItemStack.EMPTY); }

    @Override public int getContainerSize() { return items.length; }
    @Override public ItemStack getItem(int slot) { return items[slot]; }
    @Override public void setItem(int slot, ItemStack stack) { items[slot] = stack; }
    @Override protected String typeId() { return "minecraft:chest"; }

    /**
     * Items are written as a compound keyed by slot number, unlike Minecraft, which writes Items
     * as a list whose entries each carry a Slot byte.
     */
    @Override protected void saveAdditional(CompoundTag tag) {
        CompoundTag list = new CompoundTag();
        for (int i = 0; i < items.length; i++) if (!items[i].isEmpty()) {
            CompoundTag item = new CompoundTag();
            item.putString("id", BuiltInRegistries.ITEM.getKey(items[i].getItem()).toString());
            item.putInt("count", items[i].getCount());
            list.put(String.valueOf(i), item);
        }
        tag.put("Items", list);
    }

    /**
     * Slots missing from the tag keep their old stack here; Minecraft first resets every slot to
     * empty.
     */
    @Override protected void loadAdditional(CompoundTag tag) {
        CompoundTag list = tag.getCompoundOrEmpty("Items");
        for (String slot : list.keySet()) {
            CompoundTag item = list.getCompoundOrEmpty(slot);
            items[Integer.parseInt(slot)] = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(item.getStringOr("id", "minecraft:air"))), item.getIntOr("count", 1));
        }
    }
}
