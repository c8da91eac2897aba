/*
 * Picks the region of cells connected to a chosen cell: short straight gaps between candidates are
 * bridged, a start near the pick is found, a breadth-first flood collects what is reachable, and
 * enclosed single-cell holes are filled.
 */
package dev.beltera.region;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Region {
    public static List<Cell> neighbors(Cell center, boolean volumetric) { List<Cell> result = new ArrayList<>(List.of(center.offset(1,0,0), center.offset(-1,0,0), center.offset(0,0,1), center.offset(0,0,-1))); if (volumetric) { result.add(center.offset(0,1,0)); result.add(center.offset(0,-1,0)); } return result; }

    public static Set<Cell> connected(Set<Cell> candidates, Cell pick, boolean volumetric, int gapTolerance) {
        if (candidates.isEmpty()) return Set.of();
        // Bridges go into this copy while gap checks read the original candidates, so bridges
        // never chain; gapTolerance 1 with cells at x=0 and x=2 adds x=1.
        Set<Cell> source = new HashSet<>(candidates);
        // Bridge straight gaps of up to gapTolerance cells between candidate cells.
        for (Cell cell : candidates) for (Cell neighbour : neighbors(cell, volumetric)) { int dx = neighbour.x() - cell.x(), dy = neighbour.y() - cell.y(), dz = neighbour.z() - cell.z(); for (int distance = 2; distance <= gapTolerance + 1; distance++) if (candidates.contains(cell.offset(dx * distance, dy * distance, dz * distance))) { for (int step = 1; step < distance; step++) source.add(cell.offset(dx * step, dy * step, dz * step)); break; } }
        // Otherwise the nearest cell within Manhattan distance 2 is used, ties broken by Cell's
        // natural order.
        Cell start = source.contains(pick) ? pick : source.stream().filter(cell -> distance(cell, pick) <= 2).min(Comparator.comparingInt((Cell cell) -> distance(cell, pick)).thenComparing(Comparator.naturalOrder())).orElse(null);
        if (start == null) return Set.of();
        Set<Cell> result = flood(source, start, volumetric);
        // Fill single cells fully enclosed by the region.
        Set<Cell> openings = new HashSet<>(); for (Cell cell : result) for (Cell neighbour : neighbors(cell, volumetric)) if (!result.contains(neighbour) && neighbors(neighbour, volumetric).stream().allMatch(result::contains)) openings.add(neighbour);
        // Done in one pass, so a hole of two adjacent cells stays open.
        result.addAll(openings); return result;
    }

    public static int distance(Cell a, Cell b) { return Math.abs(a.x() - b.x()) + Math.abs(a.y() - b.y()) + Math.abs(a.z() - b.z()); }
    /**
     * result.add doubles as the visited check, so each cell is queued once.
     */
    public static Set<Cell> flood(Set<Cell> candidates, Cell start, boolean volumetric) { Set<Cell> result = new HashSet<>(); if (!candidates.contains(start)) return result; ArrayDeque<Cell> work = new ArrayDeque<>(); result.add(start); work.add(start); while (!work.isEmpty()) for (Cell neighbour : neighbors(work.remove(), volumetric)) if (candidates.contains(neighbour) && result.add(neighbour)) work.add(neighbour); return result; }
    /**
     * E.g. 10 cells measure 160 flat or 640 volumetric.
     */
    public static int measure(Set<Cell> cells, boolean volumetric) { return cells.size() * (volumetric ? 64 : 16); }
}
