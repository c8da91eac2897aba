/*
 * Manages the boundary marker blocks that outline a project's area, working on the project's
 * markers, guideMarkers and markersLocked fields. Preset sizes get four locked corner markers
 * placed automatically. CUSTOM areas use markers the player places, which lockCustom freezes once
 * every one is present. owner and protectedAt tell block handling whether a marker belongs to a
 * live project. removeBlocks clears both kinds when they are no longer needed.
 */
package dev.beltera.project;

import dev.beltera.BelteRa;
import dev.beltera.BoundaryMarkerBlock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class Markers {
    private Markers() {}

    /**
     * Adds the converting and naturalizing states to active(), so markers stay owned and protected
     * through those phases too.
     */
    public static boolean lifecycleActive(Project p) {
        return p.active() || p.state.equals("converting") || p.state.equals("naturalizing");
    }

    /**
     * Checks every corner before placing any, so a failed check leaves the world untouched.
     * Returns true without placing anything for AUTO, volume or CUSTOM projects.
     */
    public static boolean placePreset(ServerLevel level, Project p) {
        if (!p.fixedArea() || p.areaMode.equals("CUSTOM")) return true;
        List<BlockPos> planned = new ArrayList<>();
        for (BlockPos corner : p.presetBounds().corners(p.y)) {
            if (!level.getWorldBorder().isWithinBounds(corner)) return false;
            // Loads the corner's chunk so the heightmap and block reads below see real terrain.
            level.getChunk(Math.floorDiv(corner.getX(), 16), Math.floorDiv(corner.getZ(), 16));
            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, corner.getX(), corner.getZ());
            BlockPos pos = new BlockPos(corner.getX(), Math.max(level.getMinY(), y), corner.getZ());
            // WORLD_SURFACE gives the first position above the top non-air block; the corner is
            // refused if that is above the world or not air.
            if (pos.getY() > level.getMaxY() || !level.getBlockState(pos).isAir()) return false;
            planned.add(pos);
        }

        List<BlockPos> placed = new ArrayList<>();
        for (BlockPos pos : planned) {
            // If any placement fails, the markers already placed are turned back into air, so a
            // partial outline never remains.
            if (!level.setBlock(pos, BelteRa.BOUNDARY_MARKER.get().defaultBlockState().setValue(BoundaryMarkerBlock.LOCKED, true), Block.UPDATE_ALL)) {
                for (BlockPos undo : placed) level.setBlock(undo, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                return false;
            }
            placed.add(pos);
        }
        // Stores packed positions in the order of presetBounds().corners, which announcePreset
        // relies on to name each corner.
        p.guideMarkers = new ArrayList<>(planned.stream().map(BlockPos::asLong).toList());
        p.markersLocked = true;
        return true;
    }

    public static void announcePreset(ServerPlayer player, Project p) {
        player.sendSystemMessage(Component.translatable("message.beltera.preset_corners"));
        // Entry i of guideMarkers gets compass[i], so the list is expected to hold the four
        // corners in the order placePreset stored them.
        String[] compass = {"nw", "ne", "se", "sw"};
        for (int i = 0; i < p.guideMarkers.size(); i++) {
            BlockPos pos = BlockPos.of(p.guideMarkers.get(i));
            player.sendSystemMessage(Component.translatable("message.beltera.corner",
                    Component.translatable("message.beltera.corner." + compass[i]), pos.getX(), pos.getY(), pos.getZ()));
        }
        player.sendSystemMessage(Component.translatable("message.beltera.markers_temporary"));
    }

    public static boolean allPresent(ServerLevel level, Project p) {
        if (!p.areaMode.equals("CUSTOM")) return true;
        // The distinct positions must equal requiredMarkers exactly. Example: [a, b, c, c] with 4
        // required gives a set of 3, so the check fails.
        if (!p.areaReady() || p.markers.size() > 32 || new HashSet<>(p.markers).size() != p.requiredMarkers) return false;
        for (long packed : p.markers) {
            BlockPos pos = BlockPos.of(packed);
            // Loads the chunk first so an unloaded marker is not read as a missing block.
            level.getChunk(Math.floorDiv(pos.getX(), 16), Math.floorDiv(pos.getZ(), 16));
            if (!level.getBlockState(pos).is(BelteRa.BOUNDARY_MARKER.get())) return false;
        }
        return true;
    }

    /**
     * Locks only when allPresent holds, then sets LOCKED on each marker block so protectedAt
     * guards it by block state alone.
     */
    public static boolean lockCustom(ServerLevel level, Project p) {
        if (!allPresent(level, p)) return false;
        for (long packed : p.markers) {
            BlockPos pos = BlockPos.of(packed);
            level.setBlock(pos, level.getBlockState(pos).setValue(BoundaryMarkerBlock.LOCKED, true), Block.UPDATE_ALL);
        }
        p.markersLocked = true;
        return true;
    }

    /**
     * Returns the first lifecycle-active project in the same dimension that lists the position as
     * a marker or guide marker, or null.
     */
    public static Project owner(ServerLevel level, BlockPos pos) {
        String dim = level.dimension().identifier().toString();
        long packed = pos.asLong();
        return WorldData.get(level.getServer()).projects.stream().filter(p -> lifecycleActive(p)
                && p.dimension.equals(dim) && (p.markers.contains(packed) || p.guideMarkers.contains(packed))).findFirst().orElse(null);
    }

    public static boolean protectedAt(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // A locked marker block is protected even if no project claims it.
        if (state.is(BelteRa.BOUNDARY_MARKER.get()) && state.getValue(BoundaryMarkerBlock.LOCKED)) return true;
        Project p = owner(level, pos);
        // A claimed position is protected unless it belongs to an unlocked CUSTOM project still in
        // marking, which lets the player move markers while outlining.
        return p != null && (!p.areaMode.equals("CUSTOM") || p.markersLocked || !p.state.equals("marking"));
    }

    public static void removeBlocks(ServerLevel level, Project p) {
        // Merges both lists and drops duplicate positions so each spot is handled once.
        Set<Long> positions = new LinkedHashSet<>(p.markers); positions.addAll(p.guideMarkers);
        for (long packed : positions) {
            BlockPos pos = BlockPos.of(packed);
            level.getChunk(Math.floorDiv(pos.getX(), 16), Math.floorDiv(pos.getZ(), 16));
            // Only blocks that are still boundary markers are cleared, so anything else placed
            // there since is kept. The position lists themselves are not cleared.
            if (level.getBlockState(pos).is(BelteRa.BOUNDARY_MARKER.get())) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        p.markersLocked = false;
    }
}
