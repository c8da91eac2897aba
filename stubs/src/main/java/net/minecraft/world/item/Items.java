// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    private Items() {}
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item BONE_MEAL = register("bone_meal", new BoneMealItem(new Item.Properties()));
    public static final Item GRASS_BLOCK = registerBlock(Blocks.GRASS_BLOCK);
    public static final Item WATER_BUCKET = register("water_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item COCOA_BEANS = register("cocoa_beans", new Item(new Item.Properties()));
    public static final Item SWEET_BERRIES = register("sweet_berries", new Item(new Item.Properties()));
    public static final Item BARRIER = register("barrier", new Item(new Item.Properties()));

    /** A spawn egg for each mob, named after it. */
    public static void registerSpawnEggs() {
        // Each egg here is a plain Item whose use passes and spawns nothing, unlike Minecraft's
        // spawn eggs, which hold their entity type and spawn it.
        for (var type : BuiltInRegistries.ENTITY_TYPE)
            if (type.getCategory() != net.minecraft.world.entity.MobCategory.MISC) register(BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath() + "_spawn_egg", new Item(new Item.Properties()));
    }

    private static Item register(String name, Item item) { return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), item); }

    /** The block's item, under the block's own id. */
    public static Item registerBlock(Block block) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        Item existing = BuiltInRegistries.ITEM.get(id).map(h -> h.value()).orElse(null);
        if (existing != null) return existing;
        return Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))));
    }
}
