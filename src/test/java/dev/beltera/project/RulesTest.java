/*
 * Unit tests that pin down project rules with fixed inputs: how area-mode and overwrite strings
 * are normalised, which preset squares and cells a project admits, how core cost grows with area,
 * when a project counts as satisfied, how regions grow from a start cell, and how stored
 * per-player preferences fall back when read. Each test builds its own Project or WorldData, so no
 * state is shared between tests.
 */
package dev.beltera.project;

import static org.junit.jupiter.api.Assertions.*;

import dev.beltera.profile.Profile;
import dev.beltera.region.Cell;
import dev.beltera.region.PresetBounds;
import dev.beltera.region.Region;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** The rules projects rest on: area modes, core cost tiers, requirement checks and regions. */
class RulesTest {
    /**
     * Builds a minimal profile in the given mode with one core criterion whose min and max are
     * both 4; later tests read the first requirement and counts[0] of projects made from it.
     */
    private static Profile profile(String mode) {
        Profile p = new Profile();
        p.biome = "minecraft:forest"; p.icon = "minecraft:oak_sapling"; p.dimension = "minecraft:overworld"; p.mode = mode;
        Profile.Criterion c = new Profile.Criterion();
        c.type = "plant_count"; c.name = "n"; c.min = 4; c.max = 4;
        p.core.add(c);
        return p;
    }

    /**
     * Every test project sits at 10, 64, 10 with a SURFACE profile and only the area mode varies,
     * so differences in the asserted results come from that mode alone.
     */
    private static Project project(String areaMode) { return Project.create(UUID.randomUUID(), profile("SURFACE"), 10, 64, 10, 1L, 0L, areaMode, "medium"); }

    @Test
    void areaModesAndPresetSquares() {
        // Unknown area modes such as huge and a null mode both come back as AUTO, an unknown
        // overwrite value falls back to MEDIUM, and known values come back upper-cased.
        assertEquals(List.of("MEGA", "AUTO", "AUTO", "HIGH", "MEDIUM"), List.of(Project.normalizeAreaMode("mega"), Project.normalizeAreaMode("huge"),
                Project.normalizeAreaMode(null), Project.normalizeOverwrite("high"), Project.normalizeOverwrite("wild")));
        // A size-16 square at 10, 10 and a size-8 square at 0, 0 give these expected bounds, while
        // size 30 must be rejected with IllegalArgumentException.
        assertEquals(new PresetBounds(0, 0, 4), PresetBounds.of(10, 10, 16));
        assertEquals(new PresetBounds(-1, -1, 2), PresetBounds.of(0, 0, 8));
        assertThrows(IllegalArgumentException.class, () -> PresetBounds.of(0, 0, 30));
        // The corners come in the order (0,0), (15,0), (15,15), (0,15) at the given height, so the
        // size-16 square at 10, 10 covers blocks 0 to 15 on both axes.
        assertEquals(List.of(new BlockPos(0, 5, 0), new BlockPos(15, 5, 0), new BlockPos(15, 5, 15), new BlockPos(0, 5, 15)), PresetBounds.of(10, 10, 16).corners(5));
        Project small = project("SMALL");
        // For this SMALL project, cell x -2 is still admitted and x -3 is not, with no region
        // cells added, so the bound comes from the fixed area alone.
        assertTrue(small.fixedArea() && small.allowsCell(new Cell(-2, 0, 5)) && !small.allowsCell(new Cell(-3, 0, 5)));
        assertEquals(1024, small.selectedAreaEstimate());
        // A VOLUME profile gives no fixed area even when SMALL is asked for.
        Project volume = Project.create(UUID.randomUUID(), profile("VOLUME"), 0, 0, 0, 1L, 0L, "SMALL", "LOW");
        assertFalse(volume.fixedArea());
    }

    @Test
    void customAreasFollowTheirMarkerPolygon() {
        // A CUSTOM project starts in the marking state and has no area until markers are placed.
        Project custom = project("CUSTOM");
        assertEquals("marking", custom.state);
        assertEquals(0, custom.selectedAreaEstimate());
        // Four markers form a rectangle from 0,0 to 31,15, 32 by 16 blocks, which is the 512
        // asserted just below.
        for (BlockPos corner : List.of(new BlockPos(0, 64, 0), new BlockPos(31, 64, 0), new BlockPos(31, 64, 15), new BlockPos(0, 64, 15))) custom.markers.add(corner.asLong());
        assertTrue(custom.areaReady());
        assertEquals(512, custom.selectedAreaEstimate());
        assertTrue(custom.allowsCell(new Cell(7, 0, 3)));
        assertFalse(custom.allowsCell(new Cell(8, 0, 3)));
    }

    @Test
    void coreCostTiers() {
        // Each tier bound belongs to the cheaper tier: 1024 costs 1 but 1025 costs 2, 4096 still
        // costs 2, 5000 and 65536 cost 4, 262144 costs 8 and 300000 costs 16.
        assertEquals(List.of(1, 2, 2, 4, 4, 8, 16), List.of(CoreCost.forArea(1_024), CoreCost.forArea(1_025), CoreCost.forArea(4_096), CoreCost.forArea(5_000),
                CoreCost.forArea(65_536), CoreCost.forArea(262_144), CoreCost.forArea(300_000)));
        // The preset modes map to 1, 2, 4, 8 and 16 cores in size order.
        assertEquals(List.of(1, 2, 4, 8, 16), List.of("SMALL", "MEDIUM", "BIG", "MEGA", "ENORMOUS").stream().map(m -> CoreCost.forProject(project(m))).toList());
        Project auto = project("AUTO");
        // An AUTO project is priced from its region instead; 100 cells on one row must cost 2
        // cores.
        for (int x = 0; x < 100; x++) auto.region.add(new Cell(x, 0, 0));
        assertEquals(2, CoreCost.forProject(auto));
    }

    @Test
    void aProjectIsSatisfiedOnlyWithItsAreaAndEveryCount() {
        Project p = project("SMALL");
        // Raising the first requirement to 3 makes a count of 2 fall short and 3 exactly meet it.
        p.requirements.getFirst().amount = 3;
        // An 8 by 8 block of cells from -2 to 5 fills the region; dropping one cell later leaves
        // it under the SMALL area, and that alone must make the project unsatisfied.
        for (int x = -2; x < 6; x++) for (int z = -2; z < 6; z++) p.region.add(new Cell(x, 0, z));
        p.counts[0] = 2;
        assertFalse(Projects.satisfied(p));
        p.counts[0] = 3;
        assertTrue(Projects.satisfied(p));
        p.region.removeLast();
        assertFalse(Projects.satisfied(p), "a region under the required area");
    }

    @Test
    void regionsBridgeSmallGapsAndFillSingleHoles() {
        Set<Cell> line = Set.of(new Cell(0, 0, 0), new Cell(3, 0, 0));
        // Cells 0 and 3 on one row are two empty cells apart: a gap allowance of 2 bridges them
        // and returns 4 cells, the filled gap included, while 1 leaves only the start cell.
        assertEquals(4, Region.connected(line, new Cell(0, 0, 0), false, 2).size());
        assertEquals(1, Region.connected(line, new Cell(0, 0, 0), false, 1).size());
        // A start cell that is not in the set gives an empty result.
        assertTrue(Region.connected(line, new Cell(9, 0, 9), false, 2).isEmpty());
        Set<Cell> ring = new java.util.HashSet<>();
        // Eight cells ring the centre of a 3 by 3 square; even with a gap allowance of 0 the
        // single hole at 1,0,1 must be filled in.
        for (int x = 0; x < 3; x++) for (int z = 0; z < 3; z++) if (x != 1 || z != 1) ring.add(new Cell(x, 0, z));
        assertTrue(Region.connected(ring, new Cell(0, 0, 0), false, 0).contains(new Cell(1, 0, 1)));
        // With false the height is dropped to layer 0, with true height -1 stays -1; in both, x -1
        // stays -1 and z 7 becomes 1.
        assertEquals(List.of(new Cell(-1, 0, 1), new Cell(-1, -1, 1)), List.of(Cell.at(-1, 90, 7, false), Cell.at(-1, -1, 7, true)));
    }

    @Test
    void savedPreferencesAreCheckedWhenRead() {
        WorldData data = new WorldData();
        UUID id = UUID.randomUUID();
        // These stored values are out of range or unknown: the overwrite mode must read back as
        // MEDIUM, the marker count 40 as 32, and the unset animation style as CLASSIC.
        data.overwriteModes.put(id.toString(), "sideways");
        data.markerCounts.put(id.toString(), 40);
        assertEquals(List.of("MEDIUM", 32, "CLASSIC"), List.of(data.overwriteMode(id), data.markerCount(id), data.animationStyle(id)));
        // A style set through the setter reads back unchanged, and the celestialBloom call in
        // between must not disturb it.
        data.animationStyle(id, "SUPER_BOOM");
        data.celestialBloom(id, true);
        assertEquals("SUPER_BOOM", data.animationStyle(id));
    }
}
