// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.VegetationBlock.Rule;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** The vanilla blocks the mod and its biome profiles name, with plain vanilla-like behaviour. */
public final class Blocks {
    private Blocks() {}

    private static final Rule ON_SAND = (s, level, pos) -> level.getBlockState(pos.below()).is(BlockTags.SAND) || level.getBlockState(pos.below()).is(BlockTags.TERRACOTTA) || VegetationBlock.onDirt(level.getBlockState(pos.below()));
    private static final Rule ON_SOLID = (s, level, pos) -> level.getBlockState(pos.below()).isSolid();
    private static final Rule IN_WATER = (s, level, pos) -> VegetationBlock.inWaterOnFloor(level, pos);
    private static final Rule ON_NETHER = (s, level, pos) -> {
        BlockState ground = level.getBlockState(pos.below());
        return ground.is(BlockTags.NYLIUM) || ground.is(Blocks.SOUL_SOIL) || VegetationBlock.onDirt(ground);
    };

    public static final Block AIR = register("air", new Block(props().air()));
    public static final Block CAVE_AIR = register("cave_air", new Block(props().air()));
    /**
     * Water is a plain Block with one state and no level property, unlike vanilla's liquid block,
     * whose state carries a level from 0 to 15.
     */
    public static final Block WATER = register("water", new Block(props().air().fluid(FluidState.WATER)));
    public static final Block LAVA = register("lava", new Block(props().air().fluid(FluidState.LAVA).lightLevel(s -> 15)));

    public static final Block STONE = solid("stone");
    public static final Block GRANITE = solid("granite");
    public static final Block DIORITE = solid("diorite");
    public static final Block ANDESITE = solid("andesite");
    public static final Block DEEPSLATE = solid("deepslate");
    public static final Block TUFF = solid("tuff");
    public static final Block CALCITE = solid("calcite");
    public static final Block DRIPSTONE_BLOCK = solid("dripstone_block");
    /**
     * Pointed dripstone has no support rule here, while vanilla breaks it when the block it hangs
     * from or stands on goes.
     */
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", new Block(props().noCollision()));
    public static final Block BEDROCK = solid("bedrock");
    public static final Block OBSIDIAN = solid("obsidian");
    /**
     * Gravel, like sand and red sand below, is a plain block without gravity, whereas vanilla
     * makes all three fall when nothing holds them up.
     */
    public static final Block GRAVEL = solid("gravel");
    public static final Block SAND = solid("sand");
    public static final Block RED_SAND = solid("red_sand");
    public static final Block SANDSTONE = solid("sandstone");
    public static final Block RED_SANDSTONE = solid("red_sandstone");
    public static final Block CLAY = solid("clay");
    public static final Block DIRT = solid("dirt");
    public static final Block COARSE_DIRT = solid("coarse_dirt");
    public static final Block ROOTED_DIRT = solid("rooted_dirt");
    public static final Block PODZOL = solid("podzol");
    public static final Block GRASS_BLOCK = solid("grass_block");
    public static final Block MYCELIUM = solid("mycelium");
    public static final Block MUD = solid("mud");
    public static final Block MUDDY_MANGROVE_ROOTS = solid("muddy_mangrove_roots");
    public static final Block MOSS_BLOCK = solid("moss_block");
    public static final Block PALE_MOSS_BLOCK = solid("pale_moss_block");
    public static final Block FARMLAND = solid("farmland");
    public static final Block DIRT_PATH = solid("dirt_path");
    public static final Block SNOW_BLOCK = solid("snow_block");
    public static final Block POWDER_SNOW = solid("powder_snow");
    public static final Block ICE = solid("ice");
    public static final Block PACKED_ICE = solid("packed_ice");
    public static final Block BLUE_ICE = solid("blue_ice");
    public static final Block TERRACOTTA = solid("terracotta");
    public static final Block WHITE_TERRACOTTA = solid("white_terracotta");
    public static final Block ORANGE_TERRACOTTA = solid("orange_terracotta");
    public static final Block YELLOW_TERRACOTTA = solid("yellow_terracotta");
    public static final Block BROWN_TERRACOTTA = solid("brown_terracotta");
    public static final Block RED_TERRACOTTA = solid("red_terracotta");
    public static final Block LIGHT_GRAY_TERRACOTTA = solid("light_gray_terracotta");
    public static final Block COAL_ORE = solid("coal_ore");
    public static final Block IRON_ORE = solid("iron_ore");
    public static final Block EMERALD_ORE = solid("emerald_ore");
    public static final Block AMETHYST_BLOCK = solid("amethyst_block");
    public static final Block GLASS = solid("glass");
    public static final Block OAK_PLANKS = solid("oak_planks");
    public static final Block COBBLESTONE = solid("cobblestone");
    public static final Block MOSSY_COBBLESTONE = solid("mossy_cobblestone");
    public static final Block MELON = solid("melon");
    public static final Block PUMPKIN = solid("pumpkin");
    public static final Block HAY_BLOCK = solid("hay_block");
    public static final Block BONE_BLOCK = solid("bone_block");
    public static final Block CHEST = register("chest", new ChestBlock(props()));
    /**
     * The torch has no support rule here, unlike vanilla, where a torch breaks when the block it
     * rests on goes.
     */
    public static final Block TORCH = register("torch", new Block(props().noCollision().lightLevel(s -> 14)));
    public static final Block REDSTONE_WIRE = register("redstone_wire", new Block(props().noCollision()));
    public static final Block GLOWSTONE = register("glowstone", new Block(props().lightLevel(s -> 15)));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(props().lightLevel(s -> 15)));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(props().lightLevel(s -> 3)));

    public static final Block OAK_LOG = solid("oak_log");
    public static final Block SPRUCE_LOG = solid("spruce_log");
    public static final Block BIRCH_LOG = solid("birch_log");
    public static final Block JUNGLE_LOG = solid("jungle_log");
    public static final Block ACACIA_LOG = solid("acacia_log");
    public static final Block DARK_OAK_LOG = solid("dark_oak_log");
    public static final Block MANGROVE_LOG = solid("mangrove_log");
    public static final Block CHERRY_LOG = solid("cherry_log");
    public static final Block PALE_OAK_LOG = solid("pale_oak_log");
    public static final Block CRIMSON_STEM = solid("crimson_stem");
    public static final Block WARPED_STEM = solid("warped_stem");
    public static final Block MANGROVE_ROOTS = solid("mangrove_roots");
    public static final Block OAK_LEAVES = solid("oak_leaves");
    public static final Block SPRUCE_LEAVES = solid("spruce_leaves");
    public static final Block BIRCH_LEAVES = solid("birch_leaves");
    public static final Block JUNGLE_LEAVES = solid("jungle_leaves");
    public static final Block ACACIA_LEAVES = solid("acacia_leaves");
    public static final Block DARK_OAK_LEAVES = solid("dark_oak_leaves");
    public static final Block MANGROVE_LEAVES = solid("mangrove_leaves");
    public static final Block CHERRY_LEAVES = solid("cherry_leaves");
    public static final Block PALE_OAK_LEAVES = solid("pale_oak_leaves");
    public static final Block AZALEA_LEAVES = solid("azalea_leaves");
    public static final Block FLOWERING_AZALEA_LEAVES = solid("flowering_azalea_leaves");
    public static final Block NETHER_WART_BLOCK = solid("nether_wart_block");
    public static final Block WARPED_WART_BLOCK = solid("warped_wart_block");
    public static final Block SHROOMLIGHT = register("shroomlight", new Block(props().lightLevel(s -> 15)));
    public static final Block BROWN_MUSHROOM_BLOCK = solid("brown_mushroom_block");
    public static final Block RED_MUSHROOM_BLOCK = solid("red_mushroom_block");
    public static final Block MUSHROOM_STEM = solid("mushroom_stem");

    /**
     * Each grower gets just one single-tree and one two-by-two feature id, either possibly null;
     * vanilla growers also roll variants, such as fancy oak and bee-nest trees from an oak
     * sapling.
     */
    public static final Block OAK_SAPLING = sapling("oak_sapling", TreeGrower.of("minecraft:oak", null));
    public static final Block SPRUCE_SAPLING = sapling("spruce_sapling", TreeGrower.of("minecraft:spruce", "minecraft:mega_spruce"));
    public static final Block BIRCH_SAPLING = sapling("birch_sapling", TreeGrower.of("minecraft:birch", null));
    public static final Block JUNGLE_SAPLING = sapling("jungle_sapling", TreeGrower.of("minecraft:jungle_tree", "minecraft:mega_jungle_tree"));
    public static final Block ACACIA_SAPLING = sapling("acacia_sapling", TreeGrower.of("minecraft:acacia", null));
    public static final Block DARK_OAK_SAPLING = sapling("dark_oak_sapling", TreeGrower.of(null, "minecraft:dark_oak"));
    public static final Block PALE_OAK_SAPLING = sapling("pale_oak_sapling", TreeGrower.of(null, "minecraft:pale_oak"));
    public static final Block CHERRY_SAPLING = sapling("cherry_sapling", TreeGrower.of("minecraft:cherry", null));
    /**
     * Only the ground check applies; vanilla also lets a propagule hang from mangrove leaves.
     */
    public static final Block MANGROVE_PROPAGULE = register("mangrove_propagule", new SaplingBlock(TreeGrower.of("minecraft:mangrove", null), props(),
            (s, level, pos) -> VegetationBlock.onDirt(level.getBlockState(pos.below())) || level.getBlockState(pos.below()).is(CLAY)));
    public static final Block CRIMSON_NYLIUM = solid("crimson_nylium");
    public static final Block WARPED_NYLIUM = solid("warped_nylium");
    public static final Block CRIMSON_FUNGUS = register("crimson_fungus", new FungusBlock("minecraft:crimson_fungus_planted", CRIMSON_NYLIUM, props()));
    public static final Block WARPED_FUNGUS = register("warped_fungus", new FungusBlock("minecraft:warped_fungus_planted", WARPED_NYLIUM, props()));
    /**
     * Azaleas are plain plants here; vanilla azaleas also accept clay below and grow an azalea
     * tree from bone meal.
     */
    public static final Block AZALEA = plant("azalea", VegetationBlock.ON_DIRT);
    public static final Block FLOWERING_AZALEA = plant("flowering_azalea", VegetationBlock.ON_DIRT);

    public static final Block SHORT_GRASS = replaceablePlant("short_grass", VegetationBlock.ON_DIRT);
    public static final Block FERN = replaceablePlant("fern", VegetationBlock.ON_DIRT);
    public static final Block DEAD_BUSH = replaceablePlant("dead_bush", ON_SAND);
    public static final Block TALL_GRASS = register("tall_grass", new DoublePlantBlock(props().replaceable()));
    public static final Block LARGE_FERN = register("large_fern", new DoublePlantBlock(props().replaceable()));
    public static final Block SUNFLOWER = register("sunflower", new DoublePlantBlock(props()));
    public static final Block LILAC = register("lilac", new DoublePlantBlock(props()));
    public static final Block ROSE_BUSH = register("rose_bush", new DoublePlantBlock(props()));
    public static final Block PEONY = register("peony", new DoublePlantBlock(props()));
    public static final Block DANDELION = plant("dandelion", VegetationBlock.ON_DIRT);
    public static final Block POPPY = plant("poppy", VegetationBlock.ON_DIRT);
    public static final Block BLUE_ORCHID = plant("blue_orchid", VegetationBlock.ON_DIRT);
    public static final Block ALLIUM = plant("allium", VegetationBlock.ON_DIRT);
    public static final Block AZURE_BLUET = plant("azure_bluet", VegetationBlock.ON_DIRT);
    public static final Block RED_TULIP = plant("red_tulip", VegetationBlock.ON_DIRT);
    public static final Block ORANGE_TULIP = plant("orange_tulip", VegetationBlock.ON_DIRT);
    public static final Block WHITE_TULIP = plant("white_tulip", VegetationBlock.ON_DIRT);
    public static final Block PINK_TULIP = plant("pink_tulip", VegetationBlock.ON_DIRT);
    public static final Block OXEYE_DAISY = plant("oxeye_daisy", VegetationBlock.ON_DIRT);
    public static final Block CORNFLOWER = plant("cornflower", VegetationBlock.ON_DIRT);
    public static final Block LILY_OF_THE_VALLEY = plant("lily_of_the_valley", VegetationBlock.ON_DIRT);
    public static final Block PINK_PETALS = register("pink_petals", new FlowerBedBlock(props()));
    public static final Block WILDFLOWERS = register("wildflowers", new FlowerBedBlock(props()));
    /**
     * Mushrooms here need only a solid block below; vanilla also asks for low light unless the
     * ground is mycelium or podzol.
     */
    public static final Block BROWN_MUSHROOM = plant("brown_mushroom", ON_SOLID);
    public static final Block RED_MUSHROOM = plant("red_mushroom", ON_SOLID);
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new SweetBerryBushBlock(props()));
    /**
     * Vanilla cactus also breaks next to lava and when a liquid is above it; this rule checks only
     * solid sides and the ground.
     */
    public static final Block CACTUS = register("cactus", new VegetationBlock(props(), (s, level, pos) -> {
        for (var side : new net.minecraft.core.Direction[] {net.minecraft.core.Direction.NORTH, net.minecraft.core.Direction.SOUTH, net.minecraft.core.Direction.EAST, net.minecraft.core.Direction.WEST})
            if (level.getBlockState(pos.relative(side)).isSolid()) return false;
        BlockState ground = level.getBlockState(pos.below());
        return ground.is(s.getBlock()) || ground.is(BlockTags.SAND);
    }));
    public static final Block SUGAR_CANE = register("sugar_cane", new VegetationBlock(props(), (s, level, pos) -> {
        BlockState ground = level.getBlockState(pos.below());
        if (ground.is(s.getBlock())) return true;
        if (!VegetationBlock.onDirt(ground) && !ground.is(BlockTags.SAND)) return false;
        for (var side : new net.minecraft.core.Direction[] {net.minecraft.core.Direction.NORTH, net.minecraft.core.Direction.SOUTH, net.minecraft.core.Direction.EAST, net.minecraft.core.Direction.WEST})
            if (level.getBlockState(pos.below().relative(side)).getFluidState() == FluidState.WATER) return true;
        return false;
    }));
    public static final Block BAMBOO = register("bamboo", new BambooStalkBlock(props()));
    public static final Block VINE = register("vine", new VineBlock(props()));
    public static final Block COCOA = register("cocoa", new CocoaBlock(props()));
    /**
     * Vanilla also accepts ice below and wants no fluid at all in the pad's block; this rule
     * refuses ice and turns away only a source at the pad.
     */
    public static final Block LILY_PAD = register("lily_pad", new VegetationBlock(props(),
            (s, level, pos) -> level.getBlockState(pos.below()).getFluidState() == FluidState.WATER && !level.getBlockState(pos).getFluidState().isSource()));
    public static final Block SEAGRASS = register("seagrass", new VegetationBlock(props().replaceable().fluid(FluidState.WATER), IN_WATER));
    public static final Block TALL_SEAGRASS = register("tall_seagrass", new DoublePlantBlock(props().replaceable().fluid(FluidState.WATER), IN_WATER));
    public static final Block KELP = register("kelp", new VegetationBlock(props().fluid(FluidState.WATER), (s, level, pos) -> level.getBlockState(pos).getFluidState() == FluidState.WATER
            && (level.getBlockState(pos.below()).isSolid() || level.getBlockState(pos.below()).is(Blocks.KELP_PLANT))));
    public static final Block KELP_PLANT = register("kelp_plant", new VegetationBlock(props().fluid(FluidState.WATER), (s, level, pos) -> level.getBlockState(pos).getFluidState() == FluidState.WATER
            && (level.getBlockState(pos.below()).isSolid() || level.getBlockState(pos.below()).is(s.getBlock()))));
    /**
     * Light here ignores waterlogging: vanilla gives a dry pickle 0, while this gives 6, 9, 12 or
     * 15 for one to four pickles in any case.
     */
    public static final Block SEA_PICKLE = register("sea_pickle", new SeaPickleBlock(props().fluid(FluidState.WATER).lightLevel(s -> 3 + 3 * s.getValue(SeaPickleBlock.PICKLES))));
    public static final Block TUBE_CORAL = coral("tube_coral");
    public static final Block BRAIN_CORAL = coral("brain_coral");
    public static final Block BUBBLE_CORAL = coral("bubble_coral");
    public static final Block FIRE_CORAL = coral("fire_coral");
    public static final Block HORN_CORAL = coral("horn_coral");
    public static final Block TUBE_CORAL_FAN = coral("tube_coral_fan");
    public static final Block BRAIN_CORAL_FAN = coral("brain_coral_fan");
    public static final Block BUBBLE_CORAL_FAN = coral("bubble_coral_fan");
    public static final Block FIRE_CORAL_FAN = coral("fire_coral_fan");
    public static final Block HORN_CORAL_FAN = coral("horn_coral_fan");
    public static final Block TUBE_CORAL_BLOCK = solid("tube_coral_block");
    public static final Block BRAIN_CORAL_BLOCK = solid("brain_coral_block");
    public static final Block BUBBLE_CORAL_BLOCK = solid("bubble_coral_block");
    public static final Block FIRE_CORAL_BLOCK = solid("fire_coral_block");
    public static final Block HORN_CORAL_BLOCK = solid("horn_coral_block");
    public static final Block SNOW = register("snow", new VegetationBlock(props().replaceable(), ON_SOLID));
    /**
     * Vanilla moss carpet only asks for a block below that is not air, not a solid one.
     */
    public static final Block MOSS_CARPET = register("moss_carpet", new VegetationBlock(props(), ON_SOLID));
    public static final Block PALE_MOSS_CARPET = register("pale_moss_carpet", new VegetationBlock(props(), ON_SOLID));
    public static final Block GLOW_LICHEN = register("glow_lichen", new Block(props().noCollision().replaceable().lightLevel(s -> 7)));
    public static final Block HANGING_ROOTS = register("hanging_roots", new VegetationBlock(props().replaceable(), (s, level, pos) -> level.getBlockState(pos.above()).isSolid()));
    public static final Block SPORE_BLOSSOM = register("spore_blossom", new VegetationBlock(props(), (s, level, pos) -> level.getBlockState(pos.above()).isSolid()));
    public static final Block CAVE_VINES = register("cave_vines", new VegetationBlock(props(), (s, level, pos) -> level.getBlockState(pos.above()).isSolid() || level.getBlockState(pos.above()).is(BlockTags.CAVE_VINES)));
    public static final Block CAVE_VINES_PLANT = register("cave_vines_plant", new VegetationBlock(props(), (s, level, pos) -> level.getBlockState(pos.above()).isSolid() || level.getBlockState(pos.above()).is(BlockTags.CAVE_VINES)));
    public static final Block BIG_DRIPLEAF = plant("big_dripleaf", (s, level, pos) -> VegetationBlock.onDirt(level.getBlockState(pos.below())) || level.getBlockState(pos.below()).is(CLAY));
    public static final Block SMALL_DRIPLEAF = plant("small_dripleaf", (s, level, pos) -> VegetationBlock.onDirt(level.getBlockState(pos.below())) || level.getBlockState(pos.below()).is(CLAY));

    public static final Block NETHERRACK = solid("netherrack");
    public static final Block SOUL_SAND = solid("soul_sand");
    public static final Block SOUL_SOIL = solid("soul_soil");
    public static final Block BASALT = solid("basalt");
    public static final Block BLACKSTONE = solid("blackstone");
    public static final Block CRIMSON_ROOTS = replaceablePlant("crimson_roots", ON_NETHER);
    public static final Block WARPED_ROOTS = replaceablePlant("warped_roots", ON_NETHER);
    public static final Block NETHER_SPROUTS = replaceablePlant("nether_sprouts", ON_NETHER);
    public static final Block WEEPING_VINES = register("weeping_vines", new VegetationBlock(props(), (s, level, pos) -> level.getBlockState(pos.above()).isSolid() || level.getBlockState(pos.above()).is(s.getBlock())));
    public static final Block TWISTING_VINES = register("twisting_vines", new VegetationBlock(props(), (s, level, pos) -> level.getBlockState(pos.below()).isSolid() || level.getBlockState(pos.below()).is(s.getBlock())));
    public static final Block END_STONE = solid("end_stone");
    /**
     * Chorus blocks are plain here, with no check for end stone or chorus under them as vanilla
     * has.
     */
    public static final Block CHORUS_PLANT = solid("chorus_plant");
    public static final Block CHORUS_FLOWER = solid("chorus_flower");
    public static final Block SCULK = solid("sculk");
    public static final Block SCULK_VEIN = register("sculk_vein", new Block(props().noCollision().replaceable()));
    public static final Block SCULK_SENSOR = solid("sculk_sensor");
    public static final Block SCULK_CATALYST = solid("sculk_catalyst");

    static {
        tag(BlockTags.LOGS, OAK_LOG, SPRUCE_LOG, BIRCH_LOG, JUNGLE_LOG, ACACIA_LOG, DARK_OAK_LOG, MANGROVE_LOG, CHERRY_LOG, PALE_OAK_LOG, CRIMSON_STEM, WARPED_STEM);
        tag(BlockTags.LEAVES, OAK_LEAVES, SPRUCE_LEAVES, BIRCH_LEAVES, JUNGLE_LEAVES, ACACIA_LEAVES, DARK_OAK_LEAVES, MANGROVE_LEAVES, CHERRY_LEAVES, PALE_OAK_LEAVES, AZALEA_LEAVES, FLOWERING_AZALEA_LEAVES);
        tag(BlockTags.WART_BLOCKS, NETHER_WART_BLOCK, WARPED_WART_BLOCK);
        tag(BlockTags.SAPLINGS, OAK_SAPLING, SPRUCE_SAPLING, BIRCH_SAPLING, JUNGLE_SAPLING, ACACIA_SAPLING, DARK_OAK_SAPLING, PALE_OAK_SAPLING, CHERRY_SAPLING, MANGROVE_PROPAGULE, AZALEA, FLOWERING_AZALEA);
        tag(BlockTags.DIRT, DIRT, GRASS_BLOCK, PODZOL, COARSE_DIRT, MYCELIUM, ROOTED_DIRT, MOSS_BLOCK, PALE_MOSS_BLOCK, MUD, MUDDY_MANGROVE_ROOTS);
        tag(BlockTags.MUD, MUD, MUDDY_MANGROVE_ROOTS);
        tag(BlockTags.SAND, SAND, RED_SAND);
        tag(BlockTags.TERRACOTTA, TERRACOTTA, WHITE_TERRACOTTA, ORANGE_TERRACOTTA, YELLOW_TERRACOTTA, BROWN_TERRACOTTA, RED_TERRACOTTA, LIGHT_GRAY_TERRACOTTA);
        tag(BlockTags.ICE, ICE, PACKED_ICE, BLUE_ICE);
        tag(BlockTags.SNOW, SNOW, SNOW_BLOCK, POWDER_SNOW);
        tag(BlockTags.BASE_STONE_OVERWORLD, STONE, GRANITE, DIORITE, ANDESITE, TUFF, DEEPSLATE);
        tag(BlockTags.BASE_STONE_NETHER, NETHERRACK, BASALT, BLACKSTONE);
        tag(BlockTags.NYLIUM, CRIMSON_NYLIUM, WARPED_NYLIUM);
        tag(BlockTags.SMALL_FLOWERS, DANDELION, POPPY, BLUE_ORCHID, ALLIUM, AZURE_BLUET, RED_TULIP, ORANGE_TULIP, WHITE_TULIP, PINK_TULIP, OXEYE_DAISY, CORNFLOWER, LILY_OF_THE_VALLEY);
        tag(BlockTags.TALL_FLOWERS, SUNFLOWER, LILAC, ROSE_BUSH, PEONY);
        tag(BlockTags.FLOWERS, DANDELION, POPPY, BLUE_ORCHID, ALLIUM, AZURE_BLUET, RED_TULIP, ORANGE_TULIP, WHITE_TULIP, PINK_TULIP, OXEYE_DAISY, CORNFLOWER, LILY_OF_THE_VALLEY,
                SUNFLOWER, LILAC, ROSE_BUSH, PEONY, PINK_PETALS, WILDFLOWERS, FLOWERING_AZALEA, SPORE_BLOSSOM);
        tag(BlockTags.CAVE_VINES, CAVE_VINES, CAVE_VINES_PLANT);
        tag(BlockTags.CORALS, TUBE_CORAL, BRAIN_CORAL, BUBBLE_CORAL, FIRE_CORAL, HORN_CORAL, TUBE_CORAL_FAN, BRAIN_CORAL_FAN, BUBBLE_CORAL_FAN, FIRE_CORAL_FAN, HORN_CORAL_FAN);
        tag(BlockTags.CORAL_BLOCKS, TUBE_CORAL_BLOCK, BRAIN_CORAL_BLOCK, BUBBLE_CORAL_BLOCK, FIRE_CORAL_BLOCK, HORN_CORAL_BLOCK);
        tag(BlockTags.REPLACEABLE, AIR, CAVE_AIR, WATER, LAVA, SHORT_GRASS, FERN, DEAD_BUSH, TALL_GRASS, LARGE_FERN, SEAGRASS, TALL_SEAGRASS, VINE, SNOW, GLOW_LICHEN,
                HANGING_ROOTS, CRIMSON_ROOTS, WARPED_ROOTS, NETHER_SPROUTS, SCULK_VEIN);
    }

    private static Properties props() { return Properties.of(); }
    private static Block register(String name, Block block) {
        Identifier id = Identifier.withDefaultNamespace(name);
        // The id is set after the block is built; vanilla needs it on the properties before the
        // constructor runs and fails otherwise.
        block.properties().setId(ResourceKey.create(Registries.BLOCK, id));
        return Registry.register(BuiltInRegistries.BLOCK, id, block);
    }
    private static Block solid(String name) { return register(name, new Block(props())); }
    private static Block plant(String name, Rule rule) { return register(name, new VegetationBlock(props(), rule)); }
    private static Block replaceablePlant(String name, Rule rule) { return register(name, new VegetationBlock(props().replaceable(), rule)); }
    private static Block sapling(String name, TreeGrower grower) { return register(name, new SaplingBlock(grower, props())); }
    /**
     * Corals break here when out of water; vanilla corals stay and turn into their dead form
     * instead.
     */
    private static Block coral(String name) { return register(name, new VegetationBlock(props().fluid(FluidState.WATER), IN_WATER)); }
    private static void tag(net.minecraft.tags.TagKey<Block> tag, Block... blocks) { ((net.minecraft.core.MappedRegistry<Block>) BuiltInRegistries.BLOCK).bind(tag, blocks); }
}
