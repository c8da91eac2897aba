package dev.beltera.region;

import java.util.Comparator;

/**
 * A 4x4x4-block biome cell (a quart) in quart coordinates. Surface (non-volume) cells keep y at 0
 * and stand for the whole column.
 */
public record Cell(int x, int y, int z) implements Comparable<Cell> {
    private static final Comparator<Cell> ORDER = Comparator.comparingInt(Cell::x).thenComparingInt(Cell::y).thenComparingInt(Cell::z);

    /**
     * floorDiv keeps negative blocks in the right cell: block -1 lies in cell -1, block 7 in cell 1.
     */
    public static Cell at(int blockX, int blockY, int blockZ, boolean volume) {
        return new Cell(Math.floorDiv(blockX, 4), volume ? Math.floorDiv(blockY, 4) : 0, Math.floorDiv(blockZ, 4));
    }

    public Cell offset(int dx, int dy, int dz) { return new Cell(x + dx, y + dy, z + dz); }

    @Override public int compareTo(Cell other) { return ORDER.compare(this, other); }
}
