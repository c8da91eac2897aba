// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.data.worldgen.features;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/** Keys of the tree features in the server's configured-feature registry. */
public final class TreeFeatures {
    private TreeFeatures() {}
    /**
     * The game's TreeFeatures also holds many more keys, such as fancy_oak and super_birch_bees;
     * this stub defines only these thirteen, each in the minecraft namespace.
     */
    public static final ResourceKey<ConfiguredFeature<?, ?>> OAK = key("oak");
    public static final ResourceKey<ConfiguredFeature<?, ?>> BIRCH = key("birch");
    public static final ResourceKey<ConfiguredFeature<?, ?>> SPRUCE = key("spruce");
    public static final ResourceKey<ConfiguredFeature<?, ?>> PINE = key("pine");
    public static final ResourceKey<ConfiguredFeature<?, ?>> MEGA_SPRUCE = key("mega_spruce");
    public static final ResourceKey<ConfiguredFeature<?, ?>> JUNGLE_TREE = key("jungle_tree");
    public static final ResourceKey<ConfiguredFeature<?, ?>> MEGA_JUNGLE_TREE = key("mega_jungle_tree");
    public static final ResourceKey<ConfiguredFeature<?, ?>> ACACIA = key("acacia");
    public static final ResourceKey<ConfiguredFeature<?, ?>> DARK_OAK = key("dark_oak");
    public static final ResourceKey<ConfiguredFeature<?, ?>> PALE_OAK = key("pale_oak");
    public static final ResourceKey<ConfiguredFeature<?, ?>> CHERRY = key("cherry");
    public static final ResourceKey<ConfiguredFeature<?, ?>> MANGROVE = key("mangrove");
    public static final ResourceKey<ConfiguredFeature<?, ?>> AZALEA_TREE = key("azalea_tree");

    private static ResourceKey<ConfiguredFeature<?, ?>> key(String name) { return ResourceKey.create(Registries.CONFIGURED_FEATURE, Identifier.withDefaultNamespace(name)); }
}
