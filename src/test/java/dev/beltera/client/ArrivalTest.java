package dev.beltera.client;

import static dev.beltera.client.TestClient.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import dev.beltera.InGame;
import dev.beltera.config.Config;
import dev.beltera.effect.BiomeArrivalEntity;
import dev.beltera.network.Network;
import dev.beltera.profile.Profiles;
import dev.beltera.project.WorldData;

import java.io.File;
import java.util.List;

import launcher.game.Host;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Arrival effects: the entity from server to client, its renderers, the previews. */
@ExtendWith(InGame.class)
class ArrivalTest {
    private static List<BiomeArrivalEntity> arrivals(Level level) {
        return level.getAllEntities().stream().filter(BiomeArrivalEntity.class::isInstance).map(BiomeArrivalEntity.class::cast).toList();
    }

    private static String lastChatKey() { return ((MutableComponent) mc.gui.hud.getChat().messages.getLast()).key(); }

    /** Finishing plays the player's style at the project; the client renders it each frame until it removes itself; effects off plays none. */
    @Test void finishingPlaysTheArrivalInThePlayersStyle() throws Exception {
        try (var client = start("minecraft:plains")) {
            Host.player().setGameMode(GameType.CREATIVE);
            var data = WorldData.get(Host.server());
            String[] styles = {"CLASSIC", "CELESTIAL", "SUPER_BOOM", "CLASSIC"};
            for (int i = 0; i < styles.length; i++) {
                Config.ARRIVAL_EFFECTS.set(i < 3);
                Host.command("tp " + (8 + i * 100) + " 64 8");
                Network.request(12, styles[i]);
                Network.request(1, "minecraft:plains|SMALL");
                tick(80);
                var project = data.projects.getLast();
                assertEquals("ready", project.state);
                Network.request(4, project.id);
                tick(3);
                if (i == 3) { assertTrue(arrivals(mc.level).isEmpty() && arrivals(Host.player().level()).isEmpty()); continue; }
                BiomeArrivalEntity arrival = arrivals(mc.level).getFirst();
                assertEquals(project.x + .5, arrival.getX());
                assertEquals(i == 1, arrival.experimental());
                assertEquals(i == 2, arrival.superBoom());
                for (int t = 0; t < 20; t++, tick(1)) assertTrue(mc.gameRenderer.collector.vertexCount > 0);
                assertFalse(mc.level.particles.isEmpty());
                tick(arrival.duration());
                // Only the completion effect of a project established meanwhile may remain.
                assertTrue(arrival.isRemoved() && arrivals(mc.level).stream().allMatch(BiomeArrivalEntity::complete)
                        && arrivals(Host.player().level()).stream().allMatch(BiomeArrivalEntity::complete));
            }
        } finally {
            Config.ARRIVAL_EFFECTS.set(true);
        }
    }

    /** Action 11 plays one bloom; a second within 200 ticks waits; with effects off it is refused; no cores or world data change. */
    @Test void bloomPreviewHasACooldownAndChangesNothing() throws Exception {
        try (var client = start("minecraft:plains")) {
            tick(2);
            String world = Profiles.JSON.toJson(WorldData.get(Host.server()));
            String inventory = List.of(Host.player().getInventory().getItem(0), Host.player().getInventory().getItem(1)).toString();
            Network.request(11, "");
            tick(3);
            assertTrue(arrivals(mc.level).getFirst().experimental());
            Network.request(11, "");
            tick(3);
            assertEquals("message.beltera.bloom_preview_wait", lastChatKey());
            assertEquals(1, arrivals(Host.player().level()).size());
            tick(200);
            Config.ARRIVAL_EFFECTS.set(false);
            Network.request(11, "");
            tick(3);
            assertEquals("message.beltera.bloom_disabled", lastChatKey());
            assertTrue(arrivals(Host.player().level()).isEmpty());
            assertEquals(world, Profiles.JSON.toJson(WorldData.get(Host.server())));
            assertEquals(inventory, List.of(Host.player().getInventory().getItem(0), Host.player().getInventory().getItem(1)).toString());
        } finally {
            Config.ARRIVAL_EFFECTS.set(true);
        }
    }

    @Test void superBoomPreviewButtonPlaysOnTheClientOnly() throws Exception {
        try (var client = start("minecraft:plains")) {
            net.minecraft.client.KeyMapping.click(66);
            tick(3);
            press("experimental");
            press("super_boom_preview");
            assertNull(mc.gui.screen());
            BiomeArrivalEntity boom = SuperBoomRenderer.active();
            assertTrue(boom.superBoom() && boom.level() == mc.level && arrivals(mc.level).contains(boom));
            assertTrue(arrivals(Host.player().level()).isEmpty());
            tick(100);
            assertTrue(boom.age() >= 99 && mc.gameRenderer.collector.vertexCount > 0 && !mc.level.sounds.isEmpty());
        }
    }

    /** -Dbeltera.animationPreview=true: the arrival screenshots are written, then UiSmokeTest passes and the game stops. */
    @Test void animationPreviewWritesItsScreenshotsAndStops() throws Exception {
        System.setProperty("beltera.animationPreview", "true");
        try (var client = start("minecraft:plains")) {
            File shots = new File(mc.gameDirectory, "screenshots");
            for (int i = 0; i < 600 && !new File(shots, "biome-completion-smoke.png").isFile(); i++) tick(1);
            assertTrue(new File(shots, "biome-arrival-smoke.png").length() > 1000 && new File(shots, "biome-completion-smoke.png").length() > 1000);
            assumeTrue(Component.translatable("gui.beltera.journal_click", "x").getString().startsWith("Open "), "UiSmokeTest finds journal rows by their English text");
            for (int i = 0; i < 1000 && mc.isRunning(); i++) tick(1);
            assertFalse(mc.isRunning());
            assertTrue(new File(shots, "biome-ui-experiments-smoke.png").isFile());
        } finally {
            System.clearProperty("beltera.animationPreview");
        }
    }

    @Test void superBoomPreviewWritesItsFiveScreenshotsAndStops() throws Exception {
        System.setProperty("beltera.superBoomPreview", "true");
        try (var client = start("minecraft:plains")) {
            for (int i = 0; i < 600 && mc.isRunning(); i++) tick(1);
            assertFalse(mc.isRunning());
            for (String stage : new String[] {"assembly", "implosion", "supernova", "aurora", "meteors"})
                assertTrue(new File(mc.gameDirectory, "screenshots/biome-supernova-" + stage + ".png").length() > 1000);
        } finally {
            System.clearProperty("beltera.superBoomPreview");
        }
    }
}
