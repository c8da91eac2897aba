/*
 * Drives the mod's client screens through the real client and its integrated server. Each test
 * clicks widgets, then checks chat, the texts drawn in a fresh frame, and the server's WorldData.
 * Each test starts its own client with start and stops it through try-with-resources. Most tests
 * open the creator with the B key binding and move between tabs with press, which clicks a
 * labelled button and ticks three times so the request and its reply arrive before the next
 * assertion. After an action that changes a screen's contents, the tests fetch widgets again
 * instead of reusing earlier instances.
 */
package dev.beltera.client;

import static dev.beltera.client.TestClient.*;
import static launcher.game.ClientHost.widgets;
import static org.junit.jupiter.api.Assertions.*;

import dev.beltera.BelteRa;
import dev.beltera.InGame;
import dev.beltera.network.View;
import dev.beltera.project.CoreCost;
import dev.beltera.project.WorldData;

import java.util.List;

import launcher.game.Host;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The client's screens as a player uses them, against the integrated server. */
@ExtendWith(InGame.class)
class ScreensTest {
    /**
     * Nine ids, each given a profile and marked discovered by start. Four of them contain
     * "forest", which the search check depends on. At four entries a page, nine also gives the
     * journal book pages of 4, 4 and 1.
     */
    static final String[] BIOMES = {"minecraft:plains", "minecraft:forest", "minecraft:savanna", "minecraft:desert", "minecraft:jungle",
        "minecraft:taiga", "minecraft:birch_forest", "minecraft:dark_forest", "minecraft:flower_forest"};

    /**
     * Forty ticks let the join finish. Exactly one chat line must carry the welcome translation
     * key, and its first argument must render as "B", the binding's key name.
     */
    @Test void welcomeNamesTheKeyOncePerJoin() throws Exception {
        try (var client = start(BIOMES)) {
            tick(40);
            var welcomes = mc.gui.hud.getChat().messages.stream().filter(m -> "message.beltera.welcome".equals(((MutableComponent) m).key())).toList();
            assertEquals(1, welcomes.size());
            assertEquals("B", ((Component) ((MutableComponent) welcomes.getFirst()).args()[0]).getString());
        }
    }

    /**
     * Key code 66 is GLFW's B. The client state holds all nine biomes but the first page shows
     * fewer, so firstPage is between 1 and 8, and the next page holds the remaining 9 - firstPage.
     */
    @Test void keyBOpensTheJournalTabWithSearchAndPages() throws Exception {
        try (var client = start(BIOMES)) {
            KeyMapping.click(66);
            tick(3);
            CreatorScreen screen = assertInstanceOf(CreatorScreen.class, mc.gui.screen());
            assertEquals(9, BelteRaClient.state.biomes.size());
            int firstPage = rows().size();
            assertTrue(firstPage > 0 && firstPage < 9);
            press(Component.translatable("gui.beltera.next"));
            assertEquals(9 - firstPage, rows().size());
            EditBox search = (EditBox) widgets(screen).stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
            click(search);
            search.insertText("forest");
            // The box has focus after the click, so X (88) is taken as text and keyPressed returns
            // false. Enter (257) returns true and applies the filter, leaving the four forest ids.
            assertFalse(screen.keyPressed(new KeyEvent(88, 0, 0)), "X is typed, not a search key");
            assertTrue(screen.keyPressed(new KeyEvent(257, 0, 0)));
            assertEquals(4, rows().size());
            // Keypad Enter (335) must also apply the search. A query that matches nothing leaves
            // zero rows and draws the no-results text. Clearing the query then restores the
            // original first-page count.
            click(search = (EditBox) widgets(screen).stream().filter(EditBox.class::isInstance).findFirst().orElseThrow());
            search.setValue("no such biome");
            assertTrue(screen.keyPressed(new KeyEvent(335, 0, 0)));
            assertEquals(0, rows().size());
            assertTrue(texts().contains(Component.translatable("gui.beltera.no_search_results").getString()));
            click(search = (EditBox) widgets(screen).stream().filter(EditBox.class::isInstance).findFirst().orElseThrow());
            search.setValue("");
            screen.keyPressed(new KeyEvent(257, 0, 0));
            assertEquals(firstPage, rows().size());
        }
    }

    /**
     * Biome rows are the buttons whose label is a translatable component with a key starting
     * "biome."; page arrows and tab buttons fall outside this filter.
     */
    private static List<net.minecraft.client.gui.components.Button> rows() {
        return buttons().stream().filter(b -> b.getMessage() instanceof MutableComponent c && c.key() != null && c.key().startsWith("biome.")).toList();
    }

    /** Biome, size (the cost of each size shown), confirmation: the project starts; the projects tab lists it with its rows and cost. */
    @Test void areaSizeScreenStartsAProjectListedInTheProjectsTab() throws Exception {
        // Before any size is chosen, the size screen shows the cost CoreCost.forArea gives for 32
        // by 32 blocks. After medium is chosen, it shows the cost for 64 by 64.
        try (var client = start("minecraft:plains")) {
            KeyMapping.click(66);
            tick(3);
            press(CreatorScreen.biome("minecraft:plains"));
            press("create_biome");
            assertInstanceOf(AreaSizeScreen.class, mc.gui.screen());
            assertTrue(texts().contains(Component.translatable("gui.beltera.preset_core_cost", CoreCost.forArea(32 * 32)).getString()));
            press("area.medium");
            assertTrue(texts().contains(Component.translatable("gui.beltera.preset_core_cost", CoreCost.forArea(64 * 64)).getString()));
            press("area_create");
            assertInstanceOf(ConfirmScreen.class, mc.gui.screen());
            press("create");
            assertNull(mc.gui.screen());
            var project = WorldData.get(Host.server()).projects.getFirst();
            assertEquals("MEDIUM", project.areaMode);
            // The expected card strings are built from the card the client received. For example,
            // a first row with count 0 and amount 64 must appear as "0 / 64".
            KeyMapping.click(66);
            tick(3);
            press("projects");
            press(CreatorScreen.biome("minecraft:plains"));
            View.Card card = BelteRaClient.state.projects.getFirst();
            List<String> texts = texts();
            assertTrue(texts.contains(card.rows.getFirst().count() + " / " + card.rows.getFirst().amount()));
            assertTrue(texts.contains(Component.translatable("gui.beltera.core_cost", card.coreCost, card.coresAvailable).getString()));
        }
    }

    /**
     * Buttons are labelled with the current setting, so each press flips it. Pressing
     * custom_alignment_off turns area selection on and brings up the slider, and the _on buttons
     * for auto fill and tree cleanup turn both off. The server's stored values are read after
     * twenty ticks. button throws when no label matches, so the last two lines check that the
     * labels flipped.
     */
    @Test void experimentsTabShowsAndSendsThePreferences() throws Exception {
        try (var client = start(BIOMES)) {
            KeyMapping.click(66);
            tick(3);
            press("experimental");
            var data = WorldData.get(Host.server());
            var id = Host.player().getUUID();
            press("custom_alignment_off");
            tick(20);
            assertTrue(data.areaSelection(id));
            assertTrue(widgets(mc.gui.screen()).stream().anyMatch(AbstractSliderButton.class::isInstance));
            press("overwrite.high");
            press("auto_fill_on");
            press("cleanup_trees_on");
            press(CreatorScreen.animationLabel());
            tick(20);
            assertFalse(data.autoFill(id));
            assertFalse(data.cleanupTrees(id));
            assertEquals("HIGH", data.overwriteMode(id));
            assertEquals("CELESTIAL", data.animationStyle(id));
            assertTrue(BelteRaClient.state.celestialBloom && !BelteRaClient.state.autoFill);
            button("auto_fill_off");
            button("cleanup_trees_off");
        }
    }

    /** The Biome Journal item opens the book, four biomes a page; a biome there opens the creator on it. */
    @Test void journalItemOpensTheBookAndABiomeOpensTheCreator() throws Exception {
        // Two ticks let the journal reach the main hand. Using it must open the book with four
        // entry buttons, which are matched by their class's simple name.
        try (var client = start(BIOMES)) {
            tick(2);
            ItemStack held = mc.player.getMainHandItem();
            assertSame(BelteRa.JOURNAL.get(), held.getItem());
            held.getItem().use(mc.level, mc.player, net.minecraft.world.InteractionHand.MAIN_HAND);
            tick(3);
            assertInstanceOf(BiomeJournalScreen.class, mc.gui.screen());
            List<net.minecraft.client.gui.components.Button> entries = buttons().stream().filter(b -> b.getClass().getSimpleName().equals("EntryButton")).toList();
            assertEquals(4, entries.size());
            // The forward arrow is fetched again for the second click. The third page shows one
            // entry and has no visible arrow. Clicking that entry opens the creator on its biome.
            var forward = buttons().stream().filter(b -> b.visible && b.getMessage().getString().equals(">")).findFirst().orElseThrow();
            click(forward);
            click(forward = buttons().stream().filter(b -> b.visible && b.getMessage().getString().equals(">")).findFirst().orElseThrow());
            assertEquals(1, buttons().stream().filter(b -> b.getClass().getSimpleName().equals("EntryButton")).count());
            assertTrue(buttons().stream().noneMatch(b -> b.visible && b.getMessage().getString().equals(">")));
            click(buttons().stream().filter(b -> b.getClass().getSimpleName().equals("EntryButton")).findFirst().orElseThrow());
            assertInstanceOf(CreatorScreen.class, mc.gui.screen());
            button("create_biome");
        }
    }

    /** Cancel and finish ask first; a finish the server turns down shows its error. */
    @Test void cancelAndFinishConfirmAndAnErrorShows() throws Exception {
        // A core sits in slot 1 while the project starts. It is removed only once the finish
        // confirmation is open, so the server refuses the finish and the creator returns with the
        // insufficient-cores error.
        try (var client = start("minecraft:plains")) {
            Host.player().getInventory().setItem(1, new ItemStack(BelteRa.BIOME_CORE.get(), 1));
            KeyMapping.click(66);
            tick(3);
            press(CreatorScreen.biome("minecraft:plains"));
            press("create_biome");
            press("area_create");
            press("create");
            tick(80);
            var data = WorldData.get(Host.server());
            KeyMapping.click(66);
            tick(3);
            press("projects");
            press(CreatorScreen.biome("minecraft:plains"));
            assertEquals("ready", BelteRaClient.state.projects.getFirst().state);
            press("show_boundary");
            assertTrue(data.projects.getFirst().boundary);
            button("hide_boundary");
            press("cancel_project");
            assertInstanceOf(ConfirmScreen.class, mc.gui.screen());
            press(CommonComponents.GUI_BACK);
            assertEquals(1, data.projects.size());
            press("finish_biome");
            assertInstanceOf(ConfirmScreen.class, mc.gui.screen());
            Host.player().getInventory().setItem(1, ItemStack.EMPTY);
            press("finish");
            assertInstanceOf(CreatorScreen.class, mc.gui.screen());
            assertTrue(texts().contains(Component.translatable("gui.beltera.error.insufficient_cores").getString()));
            // The first press opens the cancel confirmation. The second hits its confirm button,
            // which carries the same cancel_project label.
            press("cancel_project");
            press("cancel_project");
            assertTrue(data.projects.isEmpty());
        }
    }
}
