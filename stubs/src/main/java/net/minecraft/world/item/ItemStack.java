// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.item;


/** A count of one item; an empty stack holds air or nothing. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /**
     * This stub's stack holds only an item and a count, while Minecraft's also carries data
     * components, so a copy here keeps no name, enchantment or damage.
     */
    private final Item item;
    private int count;

    public ItemStack(Item item) { this(item, 1); }
    public ItemStack(Item item, int count) { this.item = item; this.count = count; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void shrink(int amount) { setCount(count - amount); }
    public void grow(int amount) { setCount(count + amount); }
    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public boolean is(Item other) { return getItem() == other; }
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }
    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count); }
    public ItemStack split(int amount) { int taken = Math.min(amount, getCount()); ItemStack part = new ItemStack(item, taken); shrink(taken); return part; }
    public boolean isFoil() { return !isEmpty() && item.isFoil(this); }
    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    @Override public String toString() { return getCount() + " " + getItem(); }
}
