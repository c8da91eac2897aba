// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.data.worldgen.features;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.Feature;

/** Keys of the tree features in the server's feature registry. */
public final class TreeFeatures {
    private TreeFeatures() {}
    public static final ResourceKey<Feature<?>> OAK = key("oak");
    public static final ResourceKey<Feature<?>> BIRCH = key("birch");
    public static final ResourceKey<Feature<?>> SPRUCE = key("spruce");
    public static final ResourceKey<Feature<?>> PINE = key("pine");
    public static final ResourceKey<Feature<?>> MEGA_SPRUCE = key("mega_spruce");
    public static final ResourceKey<Feature<?>> JUNGLE_TREE = key("jungle_tree");
    public static final ResourceKey<Feature<?>> MEGA_JUNGLE_TREE = key("mega_jungle_tree");
    public static final ResourceKey<Feature<?>> ACACIA = key("acacia");
    public static final ResourceKey<Feature<?>> DARK_OAK = key("dark_oak");
    public static final ResourceKey<Feature<?>> PALE_OAK = key("pale_oak");
    public static final ResourceKey<Feature<?>> CHERRY = key("cherry");
    public static final ResourceKey<Feature<?>> MANGROVE = key("mangrove");
    public static final ResourceKey<Feature<?>> AZALEA_TREE = key("azalea_tree");

    private static ResourceKey<Feature<?>> key(String name) { return ResourceKey.create(Registries.FEATURE, Identifier.withDefaultNamespace(name)); }
}
