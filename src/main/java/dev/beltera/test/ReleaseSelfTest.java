/*
 * Runs a release smoke test against a live server level and throws IllegalStateException at the
 * first failed check. It first checks Biome Core payment outcomes on throwaway projects and that
 * the core recipe and its advancement are registered. It then places preset and custom boundary
 * markers, registers their projects in the shared world data, and walks them through project
 * states to check protection, locking, Fabric break denial and removal. A final block-transaction
 * check replaces a chest and rolls it back. Each in-world fixture is undone in a finally block, so
 * a failure part way still removes marker blocks, deregisters projects and restores the chest
 * position.
 */
package dev.beltera.test;

import com.mojang.authlib.GameProfile;

import dev.beltera.BelteRa;
import dev.beltera.BoundaryMarkerBlock;
import dev.beltera.platform.BlockTransaction;
import dev.beltera.profile.Profiles;
import dev.beltera.project.CorePayment;
import dev.beltera.project.Markers;
import dev.beltera.project.Project;
import dev.beltera.project.WorldData;
import dev.beltera.region.Scanner;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class ReleaseSelfTest {
    private ReleaseSelfTest() {
    }

    public static void run(ServerLevel level) {
        Item core = BelteRa.BIOME_CORE.get();
        SimpleContainer inventory = new SimpleContainer(5);
        Project project = project("MEDIUM", new BlockPos(1600, 100, 256));
        project.state = "ready";

        // A single core goes in first so the rejection case can confirm that a failed payment
        // leaves both the project state and that one core untouched.
        inventory.setItem(0, new ItemStack(core));
        require(CorePayment.begin(project, inventory, false) == CorePayment.Result.INSUFFICIENT, "Insufficient payment accepted");
        require(project.state.equals("ready") && CorePayment.available(inventory) == 1, "Failed payment modified state/inventory");

        // Slot 1 brings the total to four cores. The following checks expect a MEDIUM project to
        // take two, leave two in the container and move the project to converting.
        inventory.setItem(1, new ItemStack(core, 3));
        require(CorePayment.begin(project, inventory, false) == CorePayment.Result.ACCEPTED, "Valid payment rejected");
        require(project.state.equals("converting") && project.coresPaid == 2 && CorePayment.available(inventory) == 2, "Payment did not consume exactly2 across stacks");
        // Once the project has left ready, paying again returns NOT_ACTIVE and must not take more
        // cores, so a repeated finalization cannot charge twice.
        require(CorePayment.begin(project, inventory, false) == CorePayment.Result.NOT_ACTIVE && CorePayment.available(inventory) == 2, "Duplicate finalization charged twice");

        Project free = project("ENORMOUS", new BlockPos(0, 100, 0));
        free.state = "ready";
        // With the creative flag set, an empty one-slot container still pays an ENORMOUS project,
        // and zero cores are recorded as paid.
        require(CorePayment.begin(free, new SimpleContainer(1), true) == CorePayment.Result.ACCEPTED && free.coresPaid == 0, "Creative payment exemption failed");
        // The recipe is looked up by key in the recipe registry, so a recipe that failed to load
        // shows up as an empty Optional.
        require(level.getServer().getRecipeManager()
                .byKey(ResourceKey.create(Registries.RECIPE, Identifier.parse("beltera:biome_core"))).isPresent(),
                "Core recipe failed to load");
        require(level.getServer().getAdvancements()
                .get(Identifier.parse("beltera:recipes/biome_core")) != null, "Core advancement failed to load");

        // Projects are added to this shared world data before the protection checks, which receive
        // only the level and a position. They are removed again in the finally blocks.
        WorldData data = WorldData.get(level.getServer());
        Project preset = project("SMALL", new BlockPos(1603, 100, 257));
        require(Markers.placePreset(level, preset), "Four preset guides could not be placed");
        data.projects.add(preset);
        try {
            require(preset.guideMarkers.size() == 4 && new HashSet<>(preset.guideMarkers).size() == 4, "Preset did not place exactly4 distinct markers");
            // Expected corners come from the preset bounds at offset 0 and are matched by index,
            // so the marker order must follow the corner order. Only X and Z are compared, so
            // marker height is not checked.
            List<BlockPos> expected = preset.presetBounds().corners(0);
            for (int index = 0; index < 4; index++) {
                BlockPos marker = BlockPos.of(preset.guideMarkers.get(index));
                require(marker.getX() == expected.get(index).getX() && marker.getZ() == expected.get(index).getZ(),
                        "Marker and quart corner disagree");
                // Guides must stay protected and locked in every active phase.
                for (String state : List.of("developing", "ready", "converting", "naturalizing")) {
                    preset.state = state;
                    require(Markers.protectedAt(level, marker), "Preset marker unprotected in " + state);
                    require(level.getBlockState(marker).getValue(BoundaryMarkerBlock.LOCKED), "Marker block lock was not set");
                }
            }
            assertBreakDenied(level, BlockPos.of(preset.guideMarkers.getFirst()));

            // Guides are removed once the project is established.
            preset.state = "established";
            Markers.removeBlocks(level, preset);
            for (long encoded : preset.guideMarkers) require(level.getBlockState(BlockPos.of(encoded)).isAir(), "Established guide was not removed");

            // Cancelling before establishment also removes the guides.
            require(Markers.placePreset(level, preset), "Cancellation fixture placement failed");
            // The same project is reused after establishment. Its state is set back to developing
            // to stand for a cancelled project before the guides are removed.
            preset.state = "developing";
            Markers.removeBlocks(level, preset);
            for (long encoded : preset.guideMarkers) require(level.getBlockState(BlockPos.of(encoded)).isAir(), "Cancelled guide was not removed");
        } finally {
            Markers.removeBlocks(level, preset);
            data.projects.remove(preset);
        }

        // The anchor sits 20 blocks below the build limit. The corner list below is a 24-by-24
        // square centred on its X and Z, running from 1652 to 1676 on X and from 244 to 268 on Z.
        Project custom = project("CUSTOM", new BlockPos(1664, level.getMaxY() - 20, 256));
        SimpleContainer player = new SimpleContainer(new ItemStack(BelteRa.BOUNDARY_MARKER_ITEM.get(), 32));
        // Markers held only in an inventory must not count as placed or start the survey.
        require(!Markers.allPresent(level, custom) && new Scanner(custom).plannedCells() == 0, "Inventory markers started custom survey");
        List<BlockPos> corners = List.of(new BlockPos(1652, custom.y, 244), new BlockPos(1676, custom.y, 244),
                new BlockPos(1676, custom.y, 268), new BlockPos(1652, custom.y, 268));
        for (BlockPos corner : corners) {
            // Shifting by 4 turns a block coordinate into its chunk coordinate. Loading the chunk
            // first means the later presence checks read real block states.
            level.getChunk(corner.getX() >> 4, corner.getZ() >> 4);
            custom.markers.add(corner.asLong());
        }
        require(!Markers.allPresent(level, custom), "Metadata without real blocks counted as markers");
        data.projects.add(custom);
        try {
            for (BlockPos corner : corners) {
                // UPDATE_ALL notifies neighbours and sends the change to clients, like a normal
                // placement.
                level.setBlock(corner, BelteRa.BOUNDARY_MARKER.get().defaultBlockState(), Block.UPDATE_ALL);
            }
            require(Markers.allPresent(level, custom), "Real custom marker blocks were not accepted");
            // Before lockCustom runs, placed custom markers are only drawing points and must still
            // be breakable.
            require(!Markers.protectedAt(level, corners.getFirst()), "Drawing points locked before polygon completion");
            require(Markers.lockCustom(level, custom), "Valid custom footprint did not lock");
            custom.state = "developing";
            for (BlockPos corner : corners)
                require(Markers.protectedAt(level, corner), "Completed custom marker unprotected");
            assertBreakDenied(level, corners.getFirst());
            // The area is read before the marker blocks are removed, so the comparison below shows
            // that removal kept the recorded footprint.
            int area = custom.selectedAreaEstimate();
            // Removing the marker blocks on establishment must keep the recorded footprint.
            custom.state = "established";
            Markers.removeBlocks(level, custom);
            for (BlockPos corner : corners) require(level.getBlockState(corner).isAir(), "Custom marker not removed on establishment");
            require(custom.selectedAreaEstimate() == area, "Cleanup erased the established Custom footprint");
        } finally {
            Markers.removeBlocks(level, custom);
            data.projects.remove(custom);
            data.setDirty();
        }

        transaction(level);
        BelteRa.LOG.warn("BELTERA RELEASE SELFTEST PASS — Core cost/payment/duplicate/Creative, recipe unlock, preset geometry and protected in-world marker lifecycle");
    }

    /**
     * Exercises BlockTransaction: begin starts capturing block changes for the level,
     * finishCapture ends capture and returns the snapshots, and each snapshot can restore an
     * earlier state. The chest sits eight blocks above the custom marker height in the same
     * column, and whatever stood there is put back in the finally block.
     */
    private static void transaction(ServerLevel level) {
        BlockPos chest = new BlockPos(1664, level.getMaxY() - 12, 256);
        BlockState old = level.getBlockState(chest);
        try {
            level.setBlock(chest, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
            ChestBlockEntity before = (ChestBlockEntity) level.getBlockEntity(chest);
            before.setItem(0, new ItemStack(Items.DIAMOND, 3));
            BlockTransaction transaction = BlockTransaction.begin(level);
            require(transaction != null, "Fabric transaction did not start");
            require(BlockTransaction.begin(level) == null, "Nested transaction stole snapshots");
            // A plain Level.setBlock inside the transaction must be captured.
            level.setBlock(chest, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            // There is one snapshot for the one setBlock, and the stone stays in the level until a
            // snapshot is restored.
            List<BlockTransaction.Snapshot> captured = transaction.finishCapture();
            require(captured.size() == 1 && level.getBlockState(chest).is(Blocks.STONE), "Native setBlock was not captured");
            // Rolling back must bring back the chest together with its contents.
            captured.reversed().forEach(snapshot -> snapshot.restore(true, false));
            // The block entity is read again from the level so the check sees what the restore put
            // there, not the one created before the swap.
            ChestBlockEntity after = (ChestBlockEntity) level.getBlockEntity(chest);
            require(level.getBlockState(chest).is(Blocks.CHEST) && after != null && after.getItem(0).is(Items.DIAMOND)
                    && after.getItem(0).getCount() == 3, "Atomic rollback lost a player container or its inventory");

            // Writes to unloaded chunks must be rejected without loading them.
            BlockPos unloaded = new BlockPos(20000000, 100, 20000000);
            transaction = BlockTransaction.begin(level);
            require(!level.setBlock(unloaded, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL), "Transaction wrote an unloaded chunk");
            // finishCapture still runs so the transaction is ended before its rejected flag is
            // read.
            transaction.finishCapture();
            require(transaction.rejected() && !level.hasChunkAt(unloaded), "Unloaded transaction did not reject without loading chunks");
            BelteRa.LOG.warn("BELTERA FABRIC TRANSACTION SELFTEST PASS — real setBlock interception, complete container/inventory rollback, nested and unloaded guards");
        } finally {
            level.setBlock(chest, old, Block.UPDATE_ALL);
        }
    }

    /**
     * Calls the registered Fabric before-break listeners directly with a throwaway player. A false
     * result means a listener cancelled the break, and the marker block must still be in place
     * afterwards.
     */
    private static void assertBreakDenied(ServerLevel level, BlockPos target) {
        ServerPlayer player = new ServerPlayer(level.getServer(), level,
                new GameProfile(UUID.randomUUID(), "core-test"), ClientInformation.createDefault()) {
            @Override public void sendSystemMessage(Component message) {}
        };
        require(!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, target, level.getBlockState(target),
                level.getBlockEntity(target)), "Actual Fabric break event did not protect marker");
        require(level.getBlockState(target).is(BelteRa.BOUNDARY_MARKER.get()), "Denied break changed the marker");
    }
    private static Project project(String type, BlockPos anchor) {
        return Project.create(UUID.randomUUID(), Profiles.all.get("minecraft:forest"), anchor.getX(), anchor.getY(),
                anchor.getZ(), 107L, 0L, type, "MEDIUM");
    }
    /**
     * Throws IllegalStateException with the message when the condition is false, which aborts the
     * whole self-test.
     */
    private static void require(boolean condition, String message) { if (!condition) throw new IllegalStateException(message); }
}
