/*
 * Turns a square given in blocks into a range of 4-block cells, and cells back into block corners.
 */
package dev.beltera.region;

import java.util.List;

import net.minecraft.core.BlockPos;

public record PresetBounds(int minX, int minZ, int sideCells) {
    /**
     * floorDiv rounds downward even for negatives: anchorX 10, side 8 gives floorDiv(7,4)=1 and
     * two cells, blocks 4 to 11.
     */
    public static PresetBounds of(int anchorX, int anchorZ, int sideBlocks) { if (sideBlocks < 4 || sideBlocks % 4 != 0) throw new IllegalArgumentException("Preset side must be a positive multiple of four"); return new PresetBounds(Math.floorDiv(anchorX - sideBlocks / 2 + 1, 4), Math.floorDiv(anchorZ - sideBlocks / 2 + 1, 4), sideBlocks / 4); }
    public int maxX() { return minX + sideCells - 1; } public int maxZ() { return minZ + sideCells - 1; }
    public boolean contains(Cell cell) { return cell.x() >= minX && cell.x() <= maxX() && cell.z() >= minZ && cell.z() <= maxZ(); }
    /**
     * The +3 reaches the last block of the max cell.
     */
    public List<BlockPos> corners(int y) { int minBlockX = minX * 4, maxBlockX = maxX() * 4 + 3, minBlockZ = minZ * 4, maxBlockZ = maxZ() * 4 + 3; return List.of(new BlockPos(minBlockX, y, minBlockZ), new BlockPos(maxBlockX, y, minBlockZ), new BlockPos(maxBlockX, y, maxBlockZ), new BlockPos(minBlockX, y, maxBlockZ)); }
}
