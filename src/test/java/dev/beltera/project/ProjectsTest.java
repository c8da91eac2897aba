/*
 * Plays projects on a real server through the Play fixture. Walking discovers biomes, requests
 * start, cancel and finish projects or set preferences, and ticks let scans, conversion and
 * naturalizing run. play.request takes a numeric action and a text argument and returns a View
 * whose error is empty on success or a reason code. The tests read project state straight from the
 * server's Project and WorldData objects as it moves from marking or developing to ready,
 * converting and established.
 */
package dev.beltera.project;

import static org.junit.jupiter.api.Assertions.*;

import dev.beltera.BelteRa;
import dev.beltera.BoundaryMarkerBlock;
import dev.beltera.InGame;
import dev.beltera.Play;
import dev.beltera.config.Config;
import dev.beltera.effect.BiomeArrivalEntity;
import dev.beltera.network.View;
import dev.beltera.platform.BiomeStorage;
import dev.beltera.platform.NativeWorldgen;
import dev.beltera.profile.Profile;
import dev.beltera.profile.Profiles;
import dev.beltera.region.Cell;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
class ProjectsTest {
    /** Narrows the project to a tree and a plant, one of each, and meets them: a player's flower and a grown oak. */
    private static void makeReady(Play play, Project p) {
        // The plant criterion must name a concrete block rather than a #tag, because its first id
        // is turned into an item and placed. counts is rebuilt with two slots in the new order:
        // index 0 for the tree, index 1 for the plant.
        Profile.Criterion tree = p.requirements.stream().filter(c -> c.type.equals("grown_tree")).findFirst().orElseThrow();
        Profile.Criterion plant = p.requirements.stream().filter(c -> c.type.equals("plant_count") && !c.blocks.getFirst().startsWith("#")).findFirst().orElseThrow();
        p.requirements = new ArrayList<>(List.of(tree, plant));
        p.counts = new int[2];
        tree.amount = plant.amount = 1;
        // The plant goes eight blocks off the center in x and z, away from the oak planted later
        // at the center. A hundred ticks let a scan count it before the tree exists.
        play.place(BuiltInRegistries.BLOCK.getValue(Identifier.parse(plant.blocks.getFirst())).asItem(), new BlockPos(p.x - 8, 64, p.z - 8));
        play.tick(100);
        assertEquals(List.of("developing", 0, 1), List.of(p.state, p.counts[0], p.counts[1]));
        assertTrue(NativeWorldgen.placeTree(play.level, TreeFeatures.OAK, new BlockPos(p.x, 64, p.z), 1L));
        play.tick(100);
        assertEquals("ready", p.state);
    }

    @Test
    void walkingRecordsEachBiomeAndOnlyProfiledOnesCount() throws Exception {
        try (Play play = new Play()) {
            // Walking to x 8 and then x 100 records plains and forest, and the_void is added to
            // the discovered set directly. The view lists all three, but discoveredCount is 2 and
            // the_void is marked unsupported because it has no profile.
            play.moveTo(8, 64, 8);
            play.moveTo(100, 64, 8);
            play.data().discovered(play.player.getUUID()).add("minecraft:the_void");
            View view = play.request(0, "");
            assertEquals(Set.of("minecraft:plains", "minecraft:forest", "minecraft:the_void"), view.biomes.stream().map(View.Biome::id).collect(Collectors.toSet()));
            assertEquals(2, view.discoveredCount);
            assertFalse(view.biomes.stream().filter(b -> b.id().equals("minecraft:the_void")).findFirst().orElseThrow().supported());
        }
    }

    @Test
    void presetStartsPlaceLockedCornersAndSayWhere() throws Exception {
        try (Play play = new Play()) {
            Project small = play.forestAtSpawn();
            // After forestAtSpawn, chat holds six messages. A MEDIUM start at z 200 succeeds. For
            // both projects, the four guide markers sit at the x and z of
            // presetBounds().corners(0), in that order, and are locked. The medium one spans 64
            // blocks a side.
            assertEquals(6, play.chat.size());
            play.tick(5);
            play.moveTo(30, 64, 200);
            assertEquals("", play.request(1, "minecraft:forest|MEDIUM").error);
            for (Project p : List.of(small, play.project())) {
                List<BlockPos> corners = p.presetBounds().corners(0);
                for (int i = 0; i < 4; i++) {
                    BlockPos marker = BlockPos.of(p.guideMarkers.get(i));
                    assertEquals(List.of(corners.get(i).getX(), corners.get(i).getZ()), List.of(marker.getX(), marker.getZ()));
                    assertTrue(play.level.getBlockState(marker).getValue(BoundaryMarkerBlock.LOCKED));
                }
            }
            assertEquals(64, play.project().sideBlocks());
        }
    }

    @Test
    void startsAreRefusedWithTheirReason() throws Exception {
        try (Play play = new Play()) {
            // An established lush caves project whose region holds the player's cell is refused as
            // established_overlap. The list is then cleared so later refusals are not caused by
            // it.
            play.moveTo(30, -20, 30);
            Project cave = Project.create(UUID.randomUUID(), Profiles.all.get("minecraft:lush_caves"), 30, -20, 30, 1L, 0L);
            cave.state = "established";
            cave.region.add(Cell.at(30, -20, 30, true));
            play.data().projects.add(cave);
            assertEquals("established_overlap", play.request(1, "minecraft:lush_caves").error);
            play.data().projects.clear();
            play.tick(5);
            // The desert start is refused as unsupported, and the discovered nether biome as the
            // wrong dimension.
            assertEquals("unsupported", play.request(1, "minecraft:desert|SMALL").error);
            play.tick(5);
            play.data().discovered(play.player.getUUID()).add("minecraft:nether_wastes");
            assertEquals("dimension", play.request(1, "minecraft:nether_wastes").error);
            play.tick(5);
            // After forestAtSpawn, the same forest start is refused first as busy and, on the next
            // attempt, as overlap.
            play.forestAtSpawn();
            assertEquals("busy", play.request(1, "minecraft:forest|SMALL").error);
            play.tick(5);
            assertEquals("overlap", play.request(1, "minecraft:forest|SMALL").error);
            play.tick(5);
            play.moveTo(30, 64, 400);
            // MAX_PROJECTS is shared configuration, so finally puts it back to 12 even when the
            // assertion fails.
            Config.MAX_PROJECTS.set(1);
            try {
                assertEquals("limit", play.request(1, "minecraft:forest|SMALL").error);
            } finally {
                Config.MAX_PROJECTS.set(12);
            }
            play.tick(5);
            // At x 29,999,990, near the edge of the world, the start is refused with marker_space.
            play.moveTo(29_999_990, 64, 400);
            assertEquals("marker_space", play.request(1, "minecraft:forest|SMALL").error);
        }
    }

    @Test
    void customMarkersAreCountedThenLockTheArea() throws Exception {
        try (Play play = new Play()) {
            play.moveTo(96, 64, 8);
            play.moveTo(30, 64, 30);
            // Action 6 with true makes a start without a size enter marking and hand out four
            // marker items.
            play.request(6, "true");
            play.request(1, "minecraft:forest");
            Project p = play.project();
            assertEquals("marking", p.state);
            assertEquals(4, play.count(BelteRa.BOUNDARY_MARKER_ITEM.get()));
            List<BlockPos> corners = List.of(new BlockPos(20, 64, 20), new BlockPos(40, 64, 20), new BlockPos(40, 64, 40), new BlockPos(20, 64, 40));
            play.place(BelteRa.BOUNDARY_MARKER_ITEM.get(), corners.getFirst());
            assertEquals(1, p.markers.size());
            // One placed marker stays unlocked. Breaking it as its owner removes it from the
            // project and returns the item.
            assertFalse(play.level.getBlockState(corners.getFirst()).getValue(BoundaryMarkerBlock.LOCKED));
            play.breakBlock(play.player, corners.getFirst());
            assertEquals(List.of(0, 4), List.of(p.markers.size(), play.count(BelteRa.BOUNDARY_MARKER_ITEM.get())), "own unlocked marker comes back");
            for (BlockPos corner : corners) play.place(BelteRa.BOUNDARY_MARKER_ITEM.get(), corner);
            // The fourth corner moves the project to developing and locks every marker. One tick
            // later no marker items remain. Another player cannot break a corner, and the marker
            // block stays.
            assertEquals("developing", p.state);
            for (BlockPos corner : corners) assertTrue(play.level.getBlockState(corner).getValue(BoundaryMarkerBlock.LOCKED));
            play.tick(1);
            assertEquals(0, play.count(BelteRa.BOUNDARY_MARKER_ITEM.get()));
            assertFalse(play.breakBlock(play.join("Other"), corners.getFirst()));
            assertTrue(play.level.getBlockState(corners.getFirst()).is(BelteRa.BOUNDARY_MARKER.get()));
        }
    }

    @Test
    void scanningCountsRequirementsAndNoticesEdits() throws Exception {
        try (Play play = new Play()) {
            Project p = play.forestAtSpawn();
            makeReady(play, p);
            // Breaking the plant drops its count to 0 and returns the project to developing, while
            // the tree still counts. Breaking the center trunk then drops the tree count to 0.
            play.breakBlock(play.player, new BlockPos(p.x - 8, 64, p.z - 8));
            play.tick(40);
            assertEquals(List.of("developing", 1, 0), List.of(p.state, p.counts[0], p.counts[1]), "a broken plant is noticed");
            play.breakBlock(play.player, new BlockPos(p.x, 64, p.z));
            play.tick(40);
            assertEquals(0, p.counts[0], "a broken trunk is noticed");
        }
    }

    @Test
    void volumeScanCountsALayerInOneCellOnly() throws Exception {
        try (Play play = new Play()) {
            play.moveTo(30, -20, 30);
            // Vines at x and z 28..31, y -24, fill one layer of a single cell, since 28 and -24
            // are multiples of four. Requirements are narrowed to the criterion naming cave_vines
            // and counts resized to match, so after 300 ticks the count must be exactly 16.
            for (int x = 28; x < 32; x++) for (int z = 28; z < 32; z++) play.level.setBlock(new BlockPos(x, -24, z), Blocks.CAVE_VINES.defaultBlockState(), 3);
            assertEquals("", play.request(1, "minecraft:lush_caves").error);
            Project p = play.project();
            p.requirements = new ArrayList<>(p.requirements.stream().filter(c -> c.blocks.contains("minecraft:cave_vines")).toList());
            p.counts = new int[1];
            play.tick(300);
            assertEquals(16, p.counts[0], "the 16 vines on the bottom layer of their cell");
        }
    }

    @Test
    void cancelRemovesTheProjectAndBoundaryShowsParticles() throws Exception {
        try (Play play = new Play()) {
            Project p = play.forestAtSpawn();
            play.tick(5);
            // Action 3 shows the boundary, seen as end rod particles sent to this player. Action 2
            // cancels, which empties the project list and clears every guide marker.
            play.request(3, p.id);
            play.tick(40);
            assertTrue(play.level.particles.stream().anyMatch(s -> s.player() == play.player && s.type() == ParticleTypes.END_ROD));
            play.tick(5);
            assertEquals("", play.request(2, p.id).error);
            assertTrue(play.data().projects.isEmpty());
            for (long marker : p.guideMarkers) assertTrue(play.level.getBlockState(BlockPos.of(marker)).isAir());
        }
    }

    @Test
    void finishTakesTheCoresThenConvertsAndNaturalizes() throws Exception {
        try (Play play = new Play()) {
            Project p = play.forestAtSpawn();
            makeReady(play, p);
            // With no cores, the finish is refused and the project stays ready. With three cores
            // in slot 5 it succeeds: the inventory loses exactly CoreCost.forProject(p), and an
            // arrival entity appears near (30, 64, 30).
            assertEquals("insufficient_cores", play.request(4, p.id).error);
            assertEquals("ready", p.state);
            play.player.getInventory().setItem(5, new ItemStack(BelteRa.BIOME_CORE.get(), 3));
            play.tick(5);
            assertEquals("", play.request(4, p.id).error);
            assertEquals(3 - CoreCost.forProject(p), play.count(BelteRa.BIOME_CORE.get()));
            assertEquals("converting", p.state);
            assertFalse(play.level.getEntitiesOfClass(BiomeArrivalEntity.class, new net.minecraft.world.phys.AABB(new BlockPos(30, 64, 30)).inflate(4)).isEmpty());
            play.tick(400);
            assertEquals("established", p.state);
            // After 400 ticks the conversion stops exactly at the preset edge. For bounds unit u,
            // block 4u + 3 is forest and 4u + 4 stays plains; maxX 11 gives forest at x 47 and
            // plains at 48.
            int edge = p.presetBounds().maxX() * 4 + 3;
            assertEquals("minecraft:forest", BiomeStorage.at(play.level, new BlockPos(edge, 64, 30)).unwrapKey().orElseThrow().identifier().toString());
            assertEquals("minecraft:plains", BiomeStorage.at(play.level, new BlockPos(edge + 1, 64, 30)).unwrapKey().orElseThrow().identifier().toString());
            for (long marker : p.guideMarkers) assertTrue(play.level.getBlockState(BlockPos.of(marker)).isAir());
        }
    }

    @Test
    void creativeFinishPaysNothingAndTheDebugStickForcesConversion() throws Exception {
        try (Play play = new Play()) {
            Project p = play.forestAtSpawn();
            BelteRa.DEBUG_FINISH_STICK.get().use(play.level, play.player, InteractionHand.MAIN_HAND);
            // A survival player's stick use leaves the project developing, while in creative it
            // forces conversion. A second project finished by the creative player records
            // coresPaid as 0.
            assertEquals("developing", p.state, "survival players cannot use the stick");
            play.player.setGameMode(GameType.CREATIVE);
            BelteRa.DEBUG_FINISH_STICK.get().use(play.level, play.player, InteractionHand.MAIN_HAND);
            assertEquals("converting", p.state);
            play.moveTo(30, 64, 300);
            assertEquals("", play.request(1, "minecraft:forest|SMALL").error);
            Project second = play.project();
            makeReady(play, second);
            play.tick(5);
            assertEquals("", play.request(4, second.id).error);
            assertEquals(List.of("converting", 0), List.of(second.state, second.coresPaid));
        }
    }

    @Test
    void preferencesAreStoredAndShownNextView() throws Exception {
        try (Play play = new Play()) {
            // The overwrite mode accepts lower case and is stored as HIGH; an unknown mode name
            // returns bad_mode.
            assertEquals("HIGH", play.request(5, "high").overwriteMode);
            assertEquals("bad_mode", play.request(5, "sideways").error);
            // A marker count of 40 comes back as 32. Action 12 with SUPER_BOOM turns superBoom on.
            // Action 10 with true then turns celestialBloom on and leaves superBoom false.
            play.request(7, "40");
            play.request(8, "false");
            play.request(9, "false");
            View view = play.request(12, "SUPER_BOOM");
            assertEquals(List.of(32, false, false, true), List.of(view.markerCount, view.autoFill, view.cleanupTrees, view.superBoom));
            assertEquals("bad_mode", play.request(12, "sparkly").error);
            view = play.request(10, "true");
            assertEquals(List.of(true, false), List.of(view.celestialBloom, view.superBoom));
        }
    }

    @Test
    void projectsDiscoveriesAndPreferencesSurviveARestart() throws Exception {
        // Both Play instances share one world folder. After the first is closed, the second reads
        // back one project, two discovered biomes and the LOW overwrite mode.
        var world = Files.createTempDirectory("world");
        try (Play play = new Play(world)) {
            play.forestAtSpawn();
            play.request(5, "LOW");
        }
        try (Play again = new Play(world)) {
            View view = again.request(0, "");
            assertEquals(List.of(1, 2, "LOW"), List.of(view.projects.size(), view.discoveredCount, view.overwriteMode));
        }
    }
}
