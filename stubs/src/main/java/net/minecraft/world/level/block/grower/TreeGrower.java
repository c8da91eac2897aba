// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.block.grower;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Which tree a sapling grows: a one-block tree, and where four saplings stand in a square, a 2x2
 * tree. Species without a one-block tree (dark oak) grow only from four.
 */
public record TreeGrower(Optional<String> tree, Optional<String> megaTree) {
    public static TreeGrower of(String tree, String megaTree) { return new TreeGrower(Optional.ofNullable(tree), Optional.ofNullable(megaTree)); }

    /**
     * Tree names are plain strings with no secondary trees or flower-dependent variants, unlike
     * Minecraft's TreeGrower, which holds configured-feature keys and can pick a secondary or
     * bee-nest tree by chance.
     */
    public boolean growTree(ServerLevel level, BlockPos pos, BlockState sapling, RandomSource random) {
        if (megaTree.isPresent()) {
            for (int dx = 0; dx >= -1; dx--) for (int dz = 0; dz >= -1; dz--) {
                BlockPos corner = pos.offset(dx, 0, dz);
                if (square(level, corner, sapling)) {
                    for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++) level.setBlock(corner.offset(x, 0, z), Blocks.AIR.defaultBlockState(), 4);
                    if (place(level, megaTree.get(), corner, random)) return true;
                    for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++) level.setBlock(corner.offset(x, 0, z), sapling, 4);
                    return false;
                }
            }
        }
        if (tree.isEmpty()) return false;
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 4);
        if (place(level, tree.get(), pos, random)) return true;
        level.setBlock(pos, sapling, 4);
        return false;
    }

    private static boolean square(ServerLevel level, BlockPos corner, BlockState sapling) {
        for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++) if (!level.getBlockState(corner.offset(x, 0, z)).is(sapling.getBlock())) return false;
        return true;
    }

    private static boolean place(ServerLevel level, String feature, BlockPos pos, RandomSource random) {
        return level.registryAccess().lookupOrThrow(Registries.CONFIGURED_FEATURE).get(Identifier.parse(feature))
                .map(h -> h.value().place(level, level.getChunkSource().getGenerator(), random, pos)).orElse(false);
    }
}
