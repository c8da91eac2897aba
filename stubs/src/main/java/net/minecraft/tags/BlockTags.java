// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/** Block tags; Blocks binds their members. */
public final class BlockTags {
    private BlockTags() {}
    /**
     * Only some of Minecraft's block tags are defined here; the game has many more tag keys than
     * this stub.
     */
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> WART_BLOCKS = create("wart_blocks");
    public static final TagKey<Block> SAPLINGS = create("saplings");
    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> MUD = create("mud");
    public static final TagKey<Block> SAND = create("sand");
    public static final TagKey<Block> TERRACOTTA = create("terracotta");
    public static final TagKey<Block> ICE = create("ice");
    public static final TagKey<Block> SNOW = create("snow");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<Block> BASE_STONE_NETHER = create("base_stone_nether");
    public static final TagKey<Block> NYLIUM = create("nylium");
    public static final TagKey<Block> SMALL_FLOWERS = create("small_flowers");
    public static final TagKey<Block> TALL_FLOWERS = create("tall_flowers");
    public static final TagKey<Block> FLOWERS = create("flowers");
    public static final TagKey<Block> CROPS = create("crops");
    public static final TagKey<Block> CAVE_VINES = create("cave_vines");
    public static final TagKey<Block> CORALS = create("corals");
    public static final TagKey<Block> CORAL_BLOCKS = create("coral_blocks");
    public static final TagKey<Block> REPLACEABLE = create("replaceable");

    private static TagKey<Block> create(String name) { return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)); }
}
