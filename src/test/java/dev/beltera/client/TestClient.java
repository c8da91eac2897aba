package dev.beltera.client;

import dev.beltera.profile.Profile;
import dev.beltera.profile.Profiles;
import dev.beltera.project.WorldData;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import launcher.game.ClientHost;
import launcher.game.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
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

    static List<AbstractWidget> widgets(ContainerEventHandler parent) {
        return parent.children().stream().flatMap(c -> c instanceof ContainerEventHandler box ? Stream.concat(Stream.of((AbstractWidget) c), widgets(box).stream())
                : c instanceof AbstractWidget w ? Stream.of(w) : Stream.empty()).toList();
    }

    static List<Button> buttons() { return widgets(mc.gui.screen()).stream().filter(Button.class::isInstance).map(Button.class::cast).toList(); }

    /** The button of the open screen showing this text. */
    static Button button(Component text) { return buttons().stream().filter(b -> b.getMessage().equals(text)).findFirst().orElseThrow(() -> new AssertionError("no button " + text)); }
    static Button button(String guiKey) { return button(Component.translatable("gui.beltera." + guiKey)); }

    /** Left-clicks the middle of the widget (scrolled into view first); true when the screen took the click. */
    static boolean click(AbstractWidget w) {
        for (AbstractWidget box : widgets(mc.gui.screen())) if (box instanceof ContainerEventHandler c && c.children().contains(w))
            for (int i = 0; i < 50 && (w.getY() < box.getY() || w.getY() + w.getHeight() > box.getY() + box.getHeight()); i++)
                mc.gui.screen().mouseScrolled(box.getX() + 1, box.getY() + 1, 0, w.getY() < box.getY() ? 1 : -1);
        return mc.gui.screen().mouseClicked(new MouseButtonEvent(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, new MouseButtonInfo(1, 0)), false);
    }

    /** Clicks the button, then lets the request and the reply cross. */
    static void press(Component text) { if (!click(button(text))) throw new AssertionError("click not taken: " + text); tick(3); }
    static void press(String guiKey) { press(Component.translatable("gui.beltera." + guiKey)); }

    /** The texts the open screen drew in a fresh frame. */
    static List<String> texts() { mc.gameRenderer.render(-1, -1, 0F); return mc.gameRenderer.screenTexts(); }
}
