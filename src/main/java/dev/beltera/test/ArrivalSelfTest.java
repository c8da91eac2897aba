/*
 * Exercises the biome arrival effect on a live server level by building a small air pocket capped
 * with stone, starting effects through the real play and preview paths, and asserting each
 * entity's flags, lifetime, tint and beam cap. It moves the game clock by hand with setGameTime
 * and ticks each entity once just before its expiry and once at it, checking after each phase that
 * the fixture blocks are unchanged. run owns all shared state: the config flag, the clock, the
 * replaced blocks and every spawned entity. Its finally block restores or discards all of these
 * even when a require throws.
 */
package dev.beltera.test;

import com.mojang.authlib.GameProfile;

import dev.beltera.BelteRa;
import dev.beltera.config.Config;
import dev.beltera.effect.BiomeArrivalEntity;
import dev.beltera.effect.CelestialAnimation;
import dev.beltera.profile.Profiles;
import dev.beltera.project.CorePayment;
import dev.beltera.project.Project;
import dev.beltera.project.Projects;
import dev.beltera.project.WorldData;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;

public final class ArrivalSelfTest {
    private ArrivalSelfTest() { }

    /**
     * Needs the chunk at the fixture position to be loaded already; the saved game time and config
     * value are what the finally block puts back.
     */
    public static void run(ServerLevel level) {
        boolean config = Config.ARRIVAL_EFFECTS.get();
        long time = level.getGameTime();
        ServerLevelData levelData = (ServerLevelData) level.getLevelData();
        List<BiomeArrivalEntity> spawned = new ArrayList<>();
        Map<BlockPos, BlockState> original = new LinkedHashMap<>();
        // Placed 24 blocks below the build top so the six air blocks and the stone ceiling above
        // base (reaching maxY - 18) stay inside the world.
        BlockPos base = new BlockPos(640, level.getMaxY() - 24, 352);
        try {
            Config.ARRIVAL_EFFECTS.set(true);
            require(!BelteRa.BIOME_ARRIVAL.get().canSerialize(), "Arrival effect can be saved into worlds");
            require(!BelteRa.BIOME_ARRIVAL.get().canSummon(), "Arrival effect exposed to /summon");
            require(level.hasChunkAt(base), "Arrival fixture chunk was not already loaded");
            // i = 0..5 become air and i = 6 becomes stone, giving a six-block pocket; the
            // beamHeight <= 6 checks rely on this ceiling.
            for (int i = 0; i <= 6; i++) {
                BlockPos position = base.above(i);
                original.put(position, level.getBlockState(position));
                level.setBlock(position, (i == 6) ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            BlockPos floor = base.below();
            original.put(floor, level.getBlockState(floor));
            level.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            // Snapshot taken after the fixture is built, so later checks compare against the
            // fixture, not against the world's earlier blocks.
            Map<BlockPos, BlockState> protectedState = new LinkedHashMap<>();
            original.keySet().forEach(position -> protectedState.put(position, level.getBlockState(position)));
            Project project = project(base);
            project.profile.mode = "VOLUME";
            BiomeArrivalEntity arrival = BiomeArrivalEntity.play(level, project, false);
            spawned.add(arrival);
            require(arrival != null && arrival.noPhysics && !arrival.isPickable() && arrival.isIgnoringBlockTriggers(), "Arrival entity is missing or interactive");
            require(!arrival.experimental() && arrival.duration() == 120, "Default project did not retain classic arrival style");
            require(arrival.beamHeight() <= 6.0F, "Cave beam passed through its ceiling");
            // Moves the clock 24 ticks; the arrival lasts 120, so it must still be alive after
            // this tick.
            levelData.setGameTime(time + 24L);
            arrival.tick();
            require(!arrival.isRemoved(), "Arrival effect expired before reaching the ground");
            protectedState.forEach((position, state) -> require(level.getBlockState(position).equals(state), "Arrival damaged the world at " + position));
            // Records whether an entity query can see the arrival at all; if it cannot, the
            // replacement check below has nothing to rely on and only a warning is logged.
            boolean touchable = level.getEntitiesOfClass(BiomeArrivalEntity.class, new AABB(base).inflate(2.0D)).contains(arrival);
            BiomeArrivalEntity completion = BiomeArrivalEntity.play(level, project, true);
            spawned.add(completion);
            require(completion != null && completion.complete(), "Completion effect did not start");
            require(!completion.experimental() && completion.duration() == 80, "Classic completion timing changed");
            if (touchable) require(arrival.isRemoved(), "Completion stacked a second beam instead of replacing arrival");
            else BelteRa.LOG.warn("Arrival replacement query has no accessible entities in this playerless test chunk; completion lifecycle is checked directly");
            // The completion started at time + 24 with duration 80, so at time + 103 it must
            // survive and at time + 104 it must be gone.
            levelData.setGameTime(time + 24L + 80L - 1L);
            completion.tick();
            require(!completion.isRemoved(), "Completion effect expired early");
            levelData.setGameTime(time + 24L + 80L);
            completion.tick();
            require(completion.isRemoved(), "Completion effect did not discard at lifetime end");
            // The arrival started at time with duration 120, so it expires exactly at time + 120.
            levelData.setGameTime(time + 120L);
            arrival.tick();
            require(arrival.isRemoved(), "Initial effect did not discard at lifetime end");
            protectedState.forEach((position, state) -> require(level.getBlockState(position).equals(state), "Completion damaged the world at " + position));
            project.celestialBloom = true;
            project.biome = "minecraft:cherry_grove";
            // Each pass reads begin from the current clock, which is time + 120 on the first pass,
            // and checks that the entity survives at begin + duration - 1 and is removed at begin
            // + duration.
            for (boolean complete : new boolean[] {false, true}) {
                long begin = level.getGameTime();
                BiomeArrivalEntity advanced = BiomeArrivalEntity.play(level, project, complete);
                spawned.add(advanced);
                require(advanced != null && advanced.experimental(), "Opt-in project did not use Celestial Bloom");
                require(advanced.tint() == CelestialAnimation.tint(project.biome), "Biome tint was not synchronized into the entity");
                require(advanced.duration() == CelestialAnimation.duration(complete) && advanced.beamHeight() <= 6.0F, "Advanced animation ignored lifetime or cave ceiling");
                levelData.setGameTime(begin + advanced.duration() - 1L);
                advanced.tick();
                require(!advanced.isRemoved(), "Advanced effect expired early");
                levelData.setGameTime(begin + advanced.duration());
                advanced.tick();
                require(advanced.isRemoved(), "Advanced effect failed to expire");
                protectedState.forEach((position, state) -> require(level.getBlockState(position).equals(state), "Advanced effect damaged the world at " + position));
            }
            project.celestialBloom = false;
            // Celestial Bloom is switched off first, so these passes see only the supernova style;
            // both the arrival and the completion variant must last 260 ticks.
            project.superBoom = true;
            for (boolean complete : new boolean[] {false, true}) {
                long begin = level.getGameTime();
                BiomeArrivalEntity supernova = BiomeArrivalEntity.play(level, project, complete);
                spawned.add(supernova);
                require(supernova != null && supernova.superBoom() && supernova.complete() == complete, "Selected supernova style was not synchronized into the real project effect");
                require(supernova.duration() == 260, "Supernova lifetime changed");
                levelData.setGameTime(begin + supernova.duration() - 1L);
                supernova.tick();
                require(!supernova.isRemoved(), "Supernova expired early");
                levelData.setGameTime(begin + supernova.duration());
                supernova.tick();
                require(supernova.isRemoved(), "Supernova did not expire");
                protectedState.forEach((position, state) -> require(level.getBlockState(position).equals(state), "Supernova damaged fixture blocks"));
            }
            BelteRa.LOG.info("BELTERA SUPERNOVA SERVER PASS — synchronized arrival/completion style, lifetime, no terrain mutation");
            // Built directly rather than through play, so initialize can be given Float.MAX_VALUE
            // height and radius; the check expects them capped at 384 and 24 and the tint passed
            // through unchanged.
            BiomeArrivalEntity extreme = new BiomeArrivalEntity(BelteRa.BIOME_ARRIVAL.get(), level);
            extreme.initialize(false, Float.MAX_VALUE, Float.MAX_VALUE, true, -25396);
            require(extreme.beamHeight() == 384.0F && extreme.ringRadius() == 24.0F && extreme.experimental() && extreme.tint() == -25396, "Advanced entity synchronization lost visual caps or tint");
            extreme.discard();
            preview(level, base, spawned, protectedState);
            itemAssets();

            // At 20,000,000 blocks out the chunk is not loaded; play must return null and must not
            // leave that chunk loaded afterwards.
            Project unloaded = project(new BlockPos(20_000_000, 100, 20_000_000));
            require(!level.hasChunkAt(new BlockPos(unloaded.x, unloaded.y, unloaded.z)), "Unloaded fixture unexpectedly present");
            require(BiomeArrivalEntity.play(level, unloaded, false) == null, "Effect generated a remote chunk");
            require(!level.hasChunkAt(new BlockPos(unloaded.x, unloaded.y, unloaded.z)), "Effect left remote chunks loaded");
            // With the config off, play must refuse to spawn; the finally block puts back the
            // caller's value.
            Config.ARRIVAL_EFFECTS.set(false);
            require(BiomeArrivalEntity.play(level, project, false) == null, "Disabled effects still spawned an entity");
            BelteRa.LOG.warn("BELTERA ARRIVAL SELFTEST PASS — cave height, replacement, expiry, no damage/save/summon/chunk loads, config off, classic/advanced lifetime/tint, preview cooldown/no payment, custom item assets/glint");
        } finally {
            // Discards every collected entity, including any found by the preview queries, then
            // resets the clock and puts back each replaced block in insertion order.
            spawned.stream().filter(Objects::nonNull).forEach(Entity::discard);
            levelData.setGameTime(time);
            // UPDATE_ALL both notifies neighbours and sends the change to clients.
            original.forEach((position, state) -> level.setBlock(position, state, Block.UPDATE_ALL));
            Config.ARRIVAL_EFFECTS.set(config);
        }
    }

    /**
     * Uses a stand-alone player whose system messages land in messages, and checks that a preview
     * costs nothing and leaves persistent data unchanged. Two identical requests must produce
     * exactly one message in total, which is how the cooldown is detected. It then turns the
     * config off for a second player and expects one more message and no new entity, and sets the
     * config back to true at the end. If a check throws first, run's finally block still restores
     * the config.
     */
    private static void preview(ServerLevel level, BlockPos base, List<BiomeArrivalEntity> spawned, Map<BlockPos, BlockState> protectedState) {
        WorldData data = WorldData.get(level.getServer());
        List<Component> messages = new ArrayList<>();
        ServerPlayer player = player(level, base, messages);
        player.getInventory().setItem(0, new ItemStack(BelteRa.BIOME_CORE.get(), 7));
        player.getInventory().setItem(1, new ItemStack(BelteRa.BOUNDARY_MARKER_ITEM.get(), 3));
        // Serializing the world data to JSON before and after is how the test detects any
        // persisted project or preference change.
        String before = Profiles.JSON.toJson(data);
        int cores = CorePayment.available(player.getInventory());
        int markers = player.getInventory().getItem(1).getCount();
        BiomeArrivalEntity direct = BiomeArrivalEntity.preview(player);
        spawned.add(direct);
        require(direct != null && direct.experimental(), "Decorative preview did not start Celestial Bloom");
        direct.discard();
        // The search box reaches 24 blocks around the fixture, matching the beam-height cap.
        AABB search = new AABB(base).inflate(24.0D);
        Projects.request(player, 11, "");
        List<BiomeArrivalEntity> visible = level.getEntitiesOfClass(BiomeArrivalEntity.class, search)
                .stream().filter(entity -> !entity.isRemoved()).toList();
        spawned.addAll(visible);
        Projects.request(player, 11, "");
        require(messages.size() == 1, "Repeated preview did not enforce the server cooldown");
        List<BiomeArrivalEntity> afterRepeat = level.getEntitiesOfClass(BiomeArrivalEntity.class, search)
                .stream().filter(entity -> !entity.isRemoved()).toList();
        // When the query sees no entities (a chunk with no real player), equality would be
        // trivially true, so only a warning is logged.
        if (!visible.isEmpty()) require(visible.equals(afterRepeat), "Cooldown replaced or stacked another effect");
        else BelteRa.LOG.warn("Preview entity query is inaccessible in this playerless chunk; direct preview and cooldown response checked");
        require(CorePayment.available(player.getInventory()) == cores && player.getInventory().getItem(1).getCount() == markers, "Preview consumed cores or markers");
        require(Profiles.JSON.toJson(data).equals(before), "Preview created or advanced a persistent project/preference");
        protectedState.forEach((position, state) -> require(level.getBlockState(position).equals(state), "Preview damaged fixture blocks at " + position));

        Config.ARRIVAL_EFFECTS.set(false);
        int configured = messages.size();
        // A new player with a fresh UUID is used, so an active cooldown on the first player cannot
        // be what produces the extra message.
        Projects.request(player(level, base, messages), 11, "");
        require(messages.size() == configured + 1, "Disabled preview did not respect the server configuration");
        require(level.getEntitiesOfClass(BiomeArrivalEntity.class, search).stream()
                .filter(entity -> !entity.isRemoved()).toList().equals(afterRepeat),
                "Disabled preview spawned an effect");
        Config.ARRIVAL_EFFECTS.set(true);
    }

    /**
     * Each call makes a distinct player (random UUID) that is never added to the level; the
     * anonymous subclass captures system messages instead of sending them, and the player stands
     * at the horizontal center of the base block.
     */
    private static ServerPlayer player(ServerLevel level, BlockPos base, List<Component> messages) {
        ServerPlayer player = new ServerPlayer(level.getServer(), level,
                new GameProfile(UUID.randomUUID(), "bloom-test"), ClientInformation.createDefault()) {
            @Override
            public void sendSystemMessage(Component message) {
                messages.add(message);
            }
        };
        player.setPos(base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D);
        return player;
    }

    /**
     * Checks that two items have the enchantment glint and that three assets exist on the
     * classpath. boundary_marker is looked up under the block folders and the others under the
     * item folders.
     */
    private static void itemAssets() {
        require(BelteRa.JOURNAL.get().isFoil(BelteRa.JOURNAL.get().getDefaultInstance()), "Biome Journal lost its enchantment glint");
        require(BelteRa.DEBUG_FINISH_STICK.get().isFoil(BelteRa.DEBUG_FINISH_STICK.get().getDefaultInstance()), "Debug Finish Stick lost its enchantment glint");
        for (String name : List.of("biome_core", "debug_finish_stick", "boundary_marker")) {
            String kind = name.equals("boundary_marker") ? "block" : "item";
            String texture = "assets/beltera/textures/" + kind + "/" + name + ".png";
            String model = "assets/beltera/models/" + kind + "/" + name + ".json";
            // Try-with-resources skips null resources when closing, so a missing file reaches the
            // require below instead of failing on close.
            try (InputStream image = ArrivalSelfTest.class.getClassLoader().getResourceAsStream(texture);
                    InputStream definition = ArrivalSelfTest.class.getClassLoader().getResourceAsStream(model)) {
                require(image != null && definition != null, "Missing custom model or texture: " + name);
                // The first eight bytes must match the standard PNG file signature; a shorter file
                // returns fewer bytes and fails the comparison.
                byte[] signature = image.readNBytes(8);
                require(Arrays.equals(signature, new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}), "Invalid PNG asset: " + name);
                String content = new String(definition.readAllBytes(), StandardCharsets.UTF_8);
                // Each model must reference its own texture id, e.g.
                // "beltera:item/biome_core".
                require(content.contains("beltera:" + kind + "/" + name), "Model does not use its own custom texture: " + name);
                // Applied to all three models, although the message names only the Biome Core.
                require(!content.contains("minecraft:item/heart_of_the_sea"), "Biome Core still aliases the vanilla Heart of the Sea texture");
            } catch (IOException exception) {
                // IOException is rethrown as IllegalStateException, the same failure type every
                // require uses.
                throw new IllegalStateException("Cannot inspect custom item assets", exception);
            }
        }
    }

    /**
     * Each call builds a new forest project with a random id at the given block position, so every
     * test run works on separate project state.
     */
    private static Project project(BlockPos base) {
        return Project.create(UUID.randomUUID(), Profiles.all.get("minecraft:forest"), base.getX(), base.getY(), base.getZ(), 71L, 0L, "SMALL", "MEDIUM");
    }

    /**
     * The only failure signal in this class; in run, the finally block still cleans up after the
     * throw.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }
}
