// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** A tab of the creative inventory: a title, an icon and the items it shows. */
public final class CreativeModeTab {
    public interface Output { void accept(Item item); }
    public interface ItemDisplayParameters {}
    @FunctionalInterface public interface DisplayItemsGenerator { void accept(ItemDisplayParameters parameters, Output output); }

    private final Component title;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;

    private CreativeModeTab(Component title, Supplier<ItemStack> icon, DisplayItemsGenerator generator) { this.title = title; this.icon = icon; this.generator = generator; }
    public Component getDisplayName() { return title; }
    public ItemStack getIconItem() { return icon.get(); }
    /**
     * This stub runs the generator anew on every call with empty parameters, while Minecraft
     * builds the list once through buildContents and keeps it.
     */
    public List<Item> getDisplayItems() { List<Item> items = new ArrayList<>(); generator.accept(new ItemDisplayParameters() {}, items::add); return items; }

    public static final class Builder {
        private Component title = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator generator = (p, o) -> {};
        public Builder title(Component title) { this.title = title; return this; }
        public Builder icon(Supplier<ItemStack> icon) { this.icon = icon; return this; }
        public Builder displayItems(DisplayItemsGenerator generator) { this.generator = generator; return this; }
        public CreativeModeTab build() { return new CreativeModeTab(title, icon, generator); }
    }
}
