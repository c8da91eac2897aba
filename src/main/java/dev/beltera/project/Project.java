/*
 * Holds the state of one biome conversion: a private copy of the profile, the requirements and
 * amounts rolled from a seed, the region cells, the marker positions and the progress counters.
 * create rolls everything from the seed and picks the area mode. The area mode decides which cells
 * count: AUTO accepts any cell, presets use a square from PresetBounds, and CUSTOM uses a polygon
 * built from the markers. applyAreaScale and resetAreaScale rescale requirement amounts to the
 * chosen area, starting from the rolled values each time.
 */
package dev.beltera.project;

import dev.beltera.profile.Profile;
import dev.beltera.profile.Profiles;
import dev.beltera.region.Cell;
import dev.beltera.region.PresetBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public final class Project {
    public String id, owner, biome, dimension, state = "developing", areaMode = "AUTO", overwriteMode = "MEDIUM";
    public boolean autoFill = true, cleanupIncompatibleTrees = true, celestialBloom, superBoom;
    public int x, y, z, requiredArea, generatedArea, naturalCursor, naturalPhase, conversionCursor, naturalMobsSpawned, naturalMobAttempts;
    public int requiredMarkers = 4, coresPaid, naturalGroundChanges, naturalTreeChanges, naturalPlantChanges, naturalWaterChanges, naturalSpecialChanges;
    /**
     * A validSince of -1 means not set; beginConversion resets it to that.
     */
    public long seed, created, validSince = -1;
    public Profile profile;
    public List<Profile.Criterion> requirements = new ArrayList<>();
    public List<Cell> region = new ArrayList<>();
    public Map<String,Integer> heights = new HashMap<>();
    /**
     * Parallel to requirements: counts[i] belongs to requirements.get(i), sized in create.
     */
    public int[] counts = new int[0];
    /**
     * The amounts as first rolled, kept so scaling always starts from them and can be undone.
     */
    public List<Integer> generatedAmounts = new ArrayList<>();
    public Set<Long> protectedBlocks = new HashSet<>();
    public boolean areaScaled;
    public List<Long> markers = new ArrayList<>();
    public List<Long> guideMarkers = new ArrayList<>();
    public boolean markersLocked;
    public transient boolean boundary;
    public transient long revision;

    /**
     * Moves to converting and zeroes every cursor and counter, so conversion and naturalizing
     * start fresh.
     */
    public void beginConversion() {
        state = "converting";
        validSince = -1;
        conversionCursor = naturalCursor = naturalPhase = naturalMobsSpawned = naturalMobAttempts =
            naturalGroundChanges = naturalWaterChanges = naturalTreeChanges = naturalPlantChanges =
            naturalSpecialChanges = 0;
    }

    /**
     * Example: 2 becomes 4 and 40 becomes 32.
     */
    public static int clampMarkerCount(int count) { return Math.max(4, Math.min(32, count)); }
    public PresetBounds presetBounds() { return PresetBounds.of(x, z, sideBlocks()); }

    public boolean active() {
        return state.equals("marking") || state.equals("developing") || state.equals("stabilizing")
                || state.equals("ready") || state.equals("unavailable");
    }

    /**
     * CUSTOM counts as fixed; volume profiles never have a fixed area.
     */
    public boolean fixedArea() { return !areaMode.equals("AUTO") && !profile.volume(); }
    public boolean areaReady() { return !areaMode.equals("CUSTOM") || markers.size() >= Math.max(4, requiredMarkers); }

    public static Project create(UUID owner, Profile input, int x, int y, int z, long seed, long time) {
        return create(owner, input, x, y, z, seed, time, "AUTO", "MEDIUM");
    }

    public static Project create(UUID owner, Profile input, int x, int y, int z, long seed, long time,
            String areaMode, String overwriteMode) {
        return create(owner, input, x, y, z, seed, time, areaMode, overwriteMode, 4);
    }

    /**
     * Draws from one Random in a fixed order: area, shuffle, optional count, then each amount, so
     * the same seed and profile give the same project.
     */
    public static Project create(UUID owner, Profile input, int x, int y, int z, long seed, long time,
            String areaMode, String overwriteMode, int requiredMarkers) {
        var p = new Project();
        p.id = UUID.randomUUID().toString();
        p.owner = owner.toString();
        // Requirements come from this copy, so writing amount on them never touches the loaded
        // profile.
        p.profile = Profiles.copy(input, Profile.class);
        p.biome = input.biome;
        p.dimension = input.dimension;
        p.x = x;
        p.y = y;
        p.z = z;
        p.seed = seed;
        p.created = time;
        p.areaMode = normalizeAreaMode(areaMode);
        p.overwriteMode = normalizeOverwrite(overwriteMode);
        p.requiredMarkers = clampMarkerCount(requiredMarkers);
        // CUSTOM projects start in marking until the player has placed the markers.
        if (p.areaMode.equals("CUSTOM")) p.state = "marking";

        Random r = new Random(seed);
        p.requiredArea = Profile.roll(input.area, r);
        p.generatedArea = p.requiredArea;
        p.requirements.addAll(p.profile.core);
        var options = new ArrayList<>(p.profile.optional);
        Collections.shuffle(options, r);
        // The first k of the shuffled list form a random subset; validate keeps k within the
        // optional list size.
        p.requirements.addAll(options.subList(0, Profile.roll(input.optional_count, r)));
        for (var c : p.requirements) {
            // Inclusive: min 3 and max 5 gives 3 + nextInt(3), so 3 to 5.
            c.amount = c.min + r.nextInt(c.max - c.min + 1);
            p.generatedAmounts.add(c.amount);
        }
        p.counts = new int[p.requirements.size()];
        // CUSTOM is not scaled here because it has no markers yet, so its area is still unknown.
        if (p.fixedArea() && !p.areaMode.equals("CUSTOM")) p.applyAreaScale();
        return p;
    }

    public static String normalizeAreaMode(String mode) {
        // Case-insensitive: "big" becomes "BIG"; null or any unknown value becomes AUTO.
        return mode == null ? "AUTO" : switch (mode.toUpperCase(Locale.ROOT)) {
            case "MINI", "SMALL", "MEDIUM", "BIG", "MEGA", "ENORMOUS", "CUSTOM" ->
                mode.toUpperCase(Locale.ROOT);
            default -> "AUTO";
        };
    }

    public static String normalizeOverwrite(String mode) {
        return mode == null ? "MEDIUM" : switch (mode.toUpperCase(Locale.ROOT)) {
            case "LOW", "MEDIUM", "HIGH", "AGGRESSIVE" -> mode.toUpperCase(Locale.ROOT);
            default -> "MEDIUM";
        };
    }

    /**
     * Side length of a preset square in blocks; AUTO and CUSTOM give 0.
     */
    public int sideBlocks() {
        return switch (areaMode) {
            case "MINI" -> 16;
            case "SMALL" -> 32;
            case "MEDIUM" -> 64;
            case "BIG" -> 256;
            case "MEGA" -> 512;
            case "ENORMOUS" -> 1_024;
            default -> 0;
        };
    }

    public Cell anchor() { return Cell.at(x, y, z, profile.volume()); }
    public static String column(Cell c) { return c.x() + "," + c.z(); }

    /**
     * Surface fixed areas are tested by shape with y set to 0. Otherwise the region is looked up
     * in a cached set, rebuilt when the list object or its size changes. Call
     * invalidateRegionIndex after editing region without changing its size.
     */
    public boolean containsCell(Cell c) {
        if (!profile.volume() && fixedArea()) return allowsCell(new Cell(c.x(), 0, c.z()));
        if (regionIndex == null || indexedRegionRef != region || indexedRegionSize != region.size()) {
            regionIndex = new HashSet<>(region);
            indexedRegionRef = region;
            indexedRegionSize = region.size();
        }
        return regionIndex.contains(c);
    }

    private transient Set<Cell> regionIndex;
    private transient List<Cell> indexedRegionRef;
    private transient int indexedRegionSize = -1;

    public void invalidateRegionIndex() { regionIndex = null; indexedRegionRef = null; indexedRegionSize = -1; }

    public boolean allowsCell(Cell c) {
        if (profile.volume() || areaMode.equals("AUTO")) return true;
        // Centre of the cell's 4x4 block square. Example: cell (3, -1) gives (14.0, -2.0).
        double px = c.x() * 4 + 2.0, pz = c.z() * 4 + 2.0;
        if (!areaMode.equals("CUSTOM")) return presetBounds().contains(c);
        // Until enough markers exist, no cell is inside a CUSTOM area.
        if (markers.size() < Math.max(4, requiredMarkers)) return false;
        var poly = polygon();
        return polygonContains(poly, px, pz);
    }

    /**
     * Even-odd ray casting; a point lying on an edge counts as inside.
     */
    private static boolean polygonContains(List<double[]> poly, double px, double pz) {
        boolean inside = false;
        for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
            double xi = poly.get(i)[0], zi = poly.get(i)[1], xj = poly.get(j)[0], zj = poly.get(j)[1];
            if (onSegment(px, pz, xi, zi, xj, zj)) return true;
            // The straddle test ensures zi != zj, so the division is never by zero.
            if ((zi > pz) != (zj > pz) && px < (xj - xi) * (pz - zi) / (zj - zi) + xi) inside = !inside;
        }
        return inside;
    }

    /**
     * Uses marker block centres, sorted by angle around their average, so the order markers were
     * placed in does not matter.
     */
    public List<double[]> polygon() {
        List<double[]> points = new ArrayList<>();
        for (long l : markers) { var p = BlockPos.of(l); points.add(new double[]{p.getX() + 0.5, p.getZ() + 0.5}); }
        double cx = points.stream().mapToDouble(a -> a[0]).average().orElse(x), cz = points.stream().mapToDouble(a -> a[1]).average().orElse(z);
        points.sort(Comparator.comparingDouble(a -> Math.atan2(a[1] - cz, a[0] - cx)));
        return points;
    }

    private static boolean onSegment(double px, double pz, double ax, double az, double bx, double bz) {
        // A cross product near zero means the point lies on the edge's line; the dot product then
        // checks that it falls between the two ends.
        double cross = (px - ax) * (bz - az) - (pz - az) * (bx - ax);
        if (Math.abs(cross) > 0.001) return false;
        double dot = (px - ax) * (bx - ax) + (pz - az) * (bz - az);
        if (dot < 0) return false;
        double len = (bx - ax) * (bx - ax) + (bz - az) * (bz - az);
        return dot <= len;
    }

    public int selectedAreaEstimate() {
        if (profile.volume() || areaMode.equals("AUTO")) return requiredArea;
        if (!areaMode.equals("CUSTOM")) { int side = sideBlocks(); return side * side; }
        if (markers.size() < Math.max(4, requiredMarkers)) return 0;

        // Count the 4x4 cells whose centre lies inside the polygon; each covers 16 blocks.
        var poly = polygon();
        // The loop below scans this bounding box, widened to whole blocks and then to cells.
        int minX = (int) Math.floor(poly.stream().mapToDouble(a -> a[0]).min().orElse(x));
        int maxX = (int) Math.ceil(poly.stream().mapToDouble(a -> a[0]).max().orElse(x));
        int minZ = (int) Math.floor(poly.stream().mapToDouble(a -> a[1]).min().orElse(z));
        int maxZ = (int) Math.ceil(poly.stream().mapToDouble(a -> a[1]).max().orElse(z));
        long cells = 0;
        for (int cx = Math.floorDiv(minX, 4); cx <= Math.floorDiv(maxX, 4); cx++)
            for (int cz = Math.floorDiv(minZ, 4); cz <= Math.floorDiv(maxZ, 4); cz++)
                if (polygonContains(poly, cx * 4 + 2.0, cz * 4 + 2.0)) cells++;
        // Capped so a huge polygon cannot overflow int.
        return (int) Math.min(Integer.MAX_VALUE, cells * 16L);
    }

    public void resetAreaScale() {
        // Restores the rolled area and amounts; amounts are only restored when the saved list
        // still matches requirements one to one.
        if (generatedArea > 0) requiredArea = generatedArea;
        if (generatedAmounts.size() == requirements.size())
            for (int i = 0; i < requirements.size(); i++) requirements.get(i).amount = generatedAmounts.get(i);
        areaScaled = false;
    }

    public void applyAreaScale() {
        if (profile.volume() || areaMode.equals("AUTO")) return;
        int selected = selectedAreaEstimate();
        if (selected <= 0) return;
        // Covers projects with no generatedArea yet, giving a base of at least 16.
        if (generatedArea <= 0) generatedArea = Math.max(16, requiredArea);
        if (generatedAmounts.size() != requirements.size()) {
            generatedAmounts = new ArrayList<>();
            for (var c : requirements) generatedAmounts.add(c.amount);
        }
        // Scale amounts by the square root of the clamped area ratio.
        double areaRatio = Math.max(0.04, Math.min(4_096.0, selected / (double) Math.max(1, generatedArea)));
        // The ratio is limited to 0.20 through 32. Example: a rolled area of 640 and a BIG preset
        // of 65,536 give an area ratio of 102.4, a square root of about 10.12, so an amount of 10
        // becomes 101.
        double ratio = Math.max(0.20, Math.min(32.0, Math.sqrt(areaRatio)));
        for (int i = 0; i < requirements.size(); i++)
            requirements.get(i).amount = Math.max(1, (int) Math.round(generatedAmounts.get(i) * ratio));
        requiredArea = selected;
        areaScaled = true;
    }

}
