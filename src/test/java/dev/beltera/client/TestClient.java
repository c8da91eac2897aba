package dev.beltera.client;

import static launcher.game.ClientHost.widgets;

import dev.beltera.profile.Profile;
import dev.beltera.profile.Profiles;
import dev.beltera.project.WorldData;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import launcher.game.ClientHost;
import launcher.game.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** The client with its integrated server for one test (client entrypoint loaded), with plain biome profiles the player has discovered. */
final class TestClient implements AutoCloseable {
    static Minecraft mc;

    private TestClient() {}

    /** Use in try-with-resources: closing stops the server. */
    static TestClient start(String... biomes) throws Exception {
        var dir = Files.createTempDirectory("beltera-client");
        Host.loadMods(dir, true);
        mc = ClientHost.start(dir);
        Map<String, Profile> profiles = new TreeMap<>();
        for (String biome : biomes) profiles.put(biome, Profiles.JSON.fromJson("{biome:'" + biome + "',icon:'minecraft:grass_block',dimension:'minecraft:overworld',"
                + "area:[64,128],core:[{type:'block_count',name:'block.minecraft.grass_block',blocks:['minecraft:grass_block']}]}", Profile.class));
        Profiles.all = Map.copyOf(profiles);
        WorldData.get(Host.server()).discovered(Host.player().getUUID()).addAll(profiles.keySet());
        return new TestClient();
    }

    @Override public void close() { Host.stopServer(); }

    static void tick(int ticks) { for (int i = 0; i < ticks; i++) ClientHost.tick(); }

    static List<Button> buttons() { return widgets(mc.gui.screen()).stream().filter(Button.class::isInstance).map(Button.class::cast).toList(); }

    /** The button of the open screen showing this text. */
    static Button button(Component text) { return buttons().stream().filter(b -> b.getMessage().equals(text)).findFirst().orElseThrow(() -> new AssertionError("no button " + text)); }
    static Button button(String guiKey) { return button(Component.translatable("gui.beltera." + guiKey)); }

    /** Left-clicks the middle of the widget (scrolled into view first); true when the screen took the click. */
    static boolean click(AbstractWidget w) { return ClientHost.click(mc.gui.screen(), w); }

    /** Clicks the button, then lets the request and the reply cross. */
    static void press(Component text) { if (!click(button(text))) throw new AssertionError("click not taken: " + text); tick(3); }
    static void press(String guiKey) { press(Component.translatable("gui.beltera." + guiKey)); }

    /** The texts the open screen drew in a fresh frame. */
    static List<String> texts() { mc.gameRenderer.render(-1, -1, 0F); return mc.gameRenderer.screenTexts(); }
}
