// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.levelgen.feature;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * A plain tree of one wood: a trunk (2x2 for the big shapes) on solid ground, with a canopy of its
 * leaves. Grass under the trunk becomes dirt. Nothing is placed when the trunk has no room.
 */
public class TreeFeature extends Feature<Void> {
    public enum Shape { BLOB, BIRCH, SPRUCE, PINE, ACACIA, CHERRY, JUNGLE, MEGA_JUNGLE, MEGA_SPRUCE, DARK_OAK, MANGROVE, AZALEA }

    private final Block log, leaves;
    private final Shape shape;
    private final int baseHeight, randomHeight;

    /**
     * Log, leaves, shape and height range come in directly here, where Minecraft's TreeFeature
     * takes a tree configuration with trunk and foliage placers.
     */
    public TreeFeature(Block log, Block leaves, Shape shape, int baseHeight, int randomHeight) {
        this.log = log; this.leaves = leaves; this.shape = shape; this.baseHeight = baseHeight; this.randomHeight = randomHeight;
    }

    public Block log() { return log; }
    public Block leaves() { return leaves; }
    private boolean wide() { return shape == Shape.MEGA_JUNGLE || shape == Shape.MEGA_SPRUCE || shape == Shape.DARK_OAK; }

    @Override public boolean place(ServerLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        int height = baseHeight + random.nextInt(randomHeight + 1);
        int size = wide() ? 2 : 1;
        if (origin.getY() <= level.getMinY() || origin.getY() + height + 2 > level.getMaxY()) return false;
        List<BlockPos> trunk = new ArrayList<>();
        BlockPos bend = origin;
        int bendAt = shape == Shape.ACACIA ? height - 2 - random.nextInt(2) : height;
        Direction lean = Direction.Plane.HORIZONTAL.getRandomDirection(random);
        for (int y = 0; y < height; y++) {
            if (y >= bendAt && y < height) bend = bend.relative(lean);
            for (int dx = 0; dx < size; dx++) for (int dz = 0; dz < size; dz++) trunk.add((y >= bendAt ? bend : origin).offset(dx, y, dz));
        }
        for (int dx = 0; dx < size; dx++) for (int dz = 0; dz < size; dz++) {
            if (!level.getBlockState(origin.offset(dx, -1, dz)).isSolid()) return false;
        }
        for (BlockPos pos : trunk) {
            BlockState there = level.getBlockState(pos);
            if (!replaceable(there) && !there.is(BlockTags.LEAVES) && !there.is(BlockTags.SAPLINGS)) return false;
        }
        for (int dx = 0; dx < size; dx++) for (int dz = 0; dz < size; dz++) {
            BlockPos below = origin.offset(dx, -1, dz);
            BlockState ground = level.getBlockState(below);
            if (ground.is(Blocks.GRASS_BLOCK) || ground.is(Blocks.MYCELIUM) || ground.is(Blocks.PODZOL) || ground.is(Blocks.FARMLAND)) level.setBlock(below, Blocks.DIRT.defaultBlockState(), 19);
        }
        for (BlockPos pos : trunk) level.setBlock(pos, log.defaultBlockState(), 19);
        BlockPos top = trunk.getLast().offset(1 - size, 0, 1 - size);
        canopy(level, random, top, height, size);
        if (shape == Shape.JUNGLE || shape == Shape.MEGA_JUNGLE) decorateJungle(level, random, trunk);
        return true;
    }

    /**
     * Canopies are stacks of square leaf layers here rather than Minecraft's foliage placers, so
     * mangrove and azalea get the plain blob canopy and mangroves get no roots.
     */
    private void canopy(ServerLevel level, RandomSource random, BlockPos top, int height, int size) {
        switch (shape) {
            case BLOB, BIRCH, JUNGLE, MANGROVE, AZALEA -> {
                for (int dy = -2; dy <= 1; dy++) layer(level, random, top.above(dy), dy <= -1 ? 2 : 1, size, dy == 1 || dy == -2);
            }
            case SPRUCE, MEGA_SPRUCE, PINE -> {
                int radius = 0, max = shape == Shape.MEGA_SPRUCE ? 4 : shape == Shape.PINE ? 1 : 2 + random.nextInt(2);
                int depth = shape == Shape.PINE ? 4 : Math.max(3, height * 2 / 3);
                leaf(level, top.above(1));
                for (int dy = 0; dy >= -depth; dy--) {
                    layer(level, random, top.above(dy), radius, size, false);
                    radius = radius >= max ? 1 : radius + 1;
                }
            }
            case ACACIA -> { layer(level, random, top, 3, size, true); layer(level, random, top.above(1), 1, size, false); }
            case CHERRY -> {
                for (int dy = -2; dy <= 1; dy++) layer(level, random, top.above(dy), dy == -2 || dy == 1 ? 3 : 4, size, true);
            }
            case DARK_OAK -> {
                for (int dy = -1; dy <= 1; dy++) layer(level, random, top.above(dy), dy == 1 ? 2 : 3, size, true);
            }
            case MEGA_JUNGLE -> {
                for (int dy = -2; dy <= 1; dy++) layer(level, random, top.above(dy), dy == 1 ? 2 : dy == -2 ? 3 : 4, size, true);
                for (int branch = 0; branch < 2; branch++) {
                    Direction side = Direction.Plane.HORIZONTAL.getRandomDirection(random);
                    BlockPos at = top.below(4 + random.nextInt(Math.max(1, height / 3))).relative(side, 2);
                    for (int dy = 0; dy <= 1; dy++) layer(level, random, at.above(dy), 2 - dy, 1, true);
                }
            }
        }
    }

    /** A square of leaves around the trunk column(s), skipping corners when asked. */
    private void layer(ServerLevel level, RandomSource random, BlockPos center, int radius, int size, boolean roundCorners) {
        for (int dx = -radius; dx < radius + size; dx++) for (int dz = -radius; dz < radius + size; dz++) {
            boolean corner = (dx == -radius || dx == radius + size - 1) && (dz == -radius || dz == radius + size - 1);
            if (corner && radius > 0 && (roundCorners || random.nextBoolean())) continue;
            leaf(level, center.offset(dx, 0, dz));
        }
    }

    private void leaf(ServerLevel level, BlockPos pos) {
        if (level.isOutsideBuildHeight(pos)) return;
        // Leaves keep their default state in this stub, while Minecraft's tree feature afterwards
        // sets each leaf's distance to the nearest log.
        if (replaceable(level.getBlockState(pos))) level.setBlock(pos, leaves.defaultBlockState(), 19);
    }

    /** Vines down the trunk's sides and cocoa on the small jungle tree. */
    private void decorateJungle(ServerLevel level, RandomSource random, List<BlockPos> trunk) {
        for (BlockPos pos : trunk) for (Direction side : List.of(Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST)) {
            BlockPos out = pos.relative(side);
            if (!level.getBlockState(out).isAir() || random.nextInt(3) > 0) continue;
            if (shape == Shape.JUNGLE && random.nextInt(4) == 0 && pos.getY() - trunk.getFirst().getY() < 4)
                level.setBlock(out, Blocks.COCOA.defaultBlockState().setValue(CocoaBlock.FACING, side.getOpposite()).setValue(CocoaBlock.AGE, random.nextInt(3)), 19);
            else level.setBlock(out, Blocks.VINE.defaultBlockState().setValue(VineBlock.getPropertyForFace(side.getOpposite()), true), 19);
        }
    }
}
