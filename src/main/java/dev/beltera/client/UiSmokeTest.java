/*
 * Runs a scripted UI check one client tick at a time. `start` opens the journal through a network
 * hook. Each later call to `tick` advances a stage machine kept in static fields and returns true
 * once every check has passed. The stages open a journal row, go back and open the experiments
 * panel, cycle the animation style until it wraps to its start, turn the alignment toggle on, save
 * a screenshot, scroll to the bottom controls and restore the alignment. A failed check, a missing
 * button or a tick counter above 400 throws; the counter is reset at most stage changes.
 */
package dev.beltera.client;

import dev.beltera.BelteRa;
import dev.beltera.network.Network;

import java.io.File;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractContainerWidget;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

final class UiSmokeTest {
    private UiSmokeTest() {}

    /**
     * Ticks since the last reset. Stages 1, 2, 4 and 5 wait at least 25 of them so that server
     * round trips can update the shared client state before checking it.
     */
    private static int ticks;
    /**
     * Stages run in the order 0, 1, 2, 4, 3, 5. Stage 3 comes after 4 because it waits for the
     * screenshot that stage 4 starts.
     */
    private static int stage;
    /**
     * Set by the screenshot callback on the client thread once the file is confirmed non-empty.
     * Stage 3 polls it.
     */
    private static boolean written;
    /**
     * Captured in stage 0 so that the cycling stages know when they are back at the starting
     * style.
     */
    private static String originalStyle;
    private static String expectedStyle;
    /**
     * Alignment before the test, restored in stage 3 and verified in stage 5.
     */
    private static boolean originalAlignment;
    /**
     * The screen that holds the experiments panel. If a server refresh replaces the displayed
     * screen, every stage after 0 puts this one back.
     */
    private static Screen settingsScreen;

    static void start(Minecraft client) {
        Network.clientJournalOpen.run();
    }

    static boolean tick(Minecraft client) {
        ticks++;
        if (ticks > 400) throw new IllegalStateException("UI SELFTEST timeout, stage " + stage);
        Screen current = client.gui.screen();
        if (stage > 0 && current != settingsScreen) {
            client.gui.setScreen(settingsScreen);
            current = settingsScreen;
        }
        if (stage == 0) {
            // Waits until the journal screen is shown and the client has received at least one
            // biome, so a row button exists.
            if (!(current instanceof BiomeJournalScreen) || BelteRaClient.state.biomes.isEmpty()) return false;
            Button open = buttons(current).stream().filter(b -> b.getMessage().getString().startsWith("Open ")).findFirst().orElseThrow();
            click(current, open);
            require(client.gui.screen() instanceof CreatorScreen, "Journal row did not open biome detail");
            current = client.gui.screen();
            // The detail page counts as populated only when it offers the create-biome button.
            require(buttons(current).stream().anyMatch(b -> b.getMessage().equals(tr("create_biome"))), "Journal opened an empty detail page");
            // `current` is not re-read after the back click, so the experimental button is looked
            // up on the same screen instance, and that instance becomes `settingsScreen`.
            click(current, buttons(current).stream().filter(b -> b.getMessage().equals(CommonComponents.GUI_BACK)).findFirst().orElseThrow());
            click(current, buttons(current).stream().filter(b -> b.getMessage().equals(tr("experimental"))).findFirst().orElseThrow());
            settingsScreen = current;
            // The first container child of the screen is taken as the scrollable experiments
            // panel; later stages look it up the same way.
            AbstractContainerWidget settings = (AbstractContainerWidget) current.children().stream()
                    .filter(AbstractContainerWidget.class::isInstance).findFirst().orElseThrow();
            require(settings.getHeight() > 0 && settings.getWidth() > 0, "Experiments viewport collapsed");
            // Cycle the animation style and the alignment toggle, then restore the original values.
            List<Button> buttons = buttons(settings);
            require(buttons.size() >= 9, "Experiments controls missing");
            originalStyle = CreatorScreen.animationStyle();
            // The style the server should report after the single click below.
            expectedStyle = CreatorScreen.nextAnimationStyle(originalStyle);
            originalAlignment = BelteRaClient.state.areaSelection;
            Button style = buttons.stream().filter(b -> b.getMessage().equals(CreatorScreen.animationLabel())).findFirst().orElseThrow();
            click(current, style);
            stage = 1; ticks = 0; return false;
        }
        // Verifies the previous click, then clicks again. Once the next expected style equals the
        // original, it moves to stage 2. Trace with styles A→B→C→A and original A: stage 0 clicks
        // and expects B; stage 1 sees B, expects C and clicks; stage 1 sees C, expects A, clicks
        // and moves to stage 2, which checks for A.
        if (stage == 1 && ticks >= 25) {
            require(CreatorScreen.animationStyle().equals(expectedStyle), "Animation choice did not survive server refresh");
            expectedStyle = CreatorScreen.nextAnimationStyle(expectedStyle);
            click(current, buttons(current).stream().filter(b -> b.getMessage().equals(CreatorScreen.animationLabel())).findFirst().orElseThrow());
            if (expectedStyle.equals(originalStyle)) stage = 2;
            ticks = 0; return false;
        }
        if (stage == 2 && ticks >= 25) {
            require(CreatorScreen.animationStyle().equals(originalStyle), "Animation choice restoration failed");
            // The toggle is clicked only when alignment is off, so stage 4 always checks for the
            // on state.
            if (!BelteRaClient.state.areaSelection) click(current, buttons(current).stream().filter(b -> b.getMessage().equals(tr("custom_alignment_off"))).findFirst().orElseThrow());
            stage = 4; ticks = 0; return false;
        }
        if (stage == 4 && ticks >= 25) {
            require(BelteRaClient.state.areaSelection, "Custom Alignment server toggle failed");
            AbstractContainerWidget settings = (AbstractContainerWidget) current.children().stream()
                    .filter(AbstractContainerWidget.class::isInstance).findFirst().orElseThrow();
            // The marker slider must appear as a direct child of the panel once alignment is on.
            require(settings.children().stream().anyMatch(AbstractSliderButton.class::isInstance), "Marker slider missing after toggle");
            var shots = new File(client.gameDirectory, "screenshots");
            File screenshot = new File(shots, "biome-ui-experiments-smoke.png");
            // Removing an old file first means the existence check in the callback proves that a
            // new screenshot was written.
            if (screenshot.exists() && !screenshot.delete()) throw new IllegalStateException("Cannot replace UI test screenshot");
            // The callback is moved onto the client thread with `execute`, so `written` and the
            // checks run there rather than in the screenshot writer.
            Screenshot.grab(client.gameDirectory, screenshot.getName(), client.gameRenderer.mainRenderTarget(), 1, message -> client.execute(() -> {
                require(screenshot.isFile() && screenshot.length() > 0L, "UI screenshot missing");
                written = true;
            }));
            // `ticks` is not reset here, so the 400-tick limit also covers the wait for the
            // screenshot.
            stage = 3; return false;
        }
        if (stage == 3 && written) {
            // A negative vertical amount of 30 scrolls the panel down toward its bottom controls.
            current.mouseScrolled(current.width / 2.0, 80, 0, -30);
            AbstractContainerWidget scrolled = (AbstractContainerWidget) current.children().stream()
                    .filter(AbstractContainerWidget.class::isInstance).findFirst().orElseThrow();
            Button overwrite = buttons(scrolled).stream().filter(b -> b.getMessage().equals(tr("overwrite.aggressive"))).findFirst().orElseThrow();
            // The overwrite button must lie inside the panel's vertical bounds, which shows that
            // scrolling reaches the end.
            require(overwrite.getY() >= scrolled.getY() && overwrite.getY() < scrolled.getY() + scrolled.getHeight(),
                    "Experiments cannot scroll to bottom controls");
            // If alignment started off, the panel scrolls back up and the toggle, now labelled as
            // on, is clicked to turn it off again.
            if (!originalAlignment) {
                current.mouseScrolled(current.width / 2.0, 80, 0, 30);
                click(current, buttons(current).stream().filter(b -> b.getMessage().equals(tr("custom_alignment_on"))).findFirst().orElseThrow());
            }
            stage = 5; ticks = 0; return false;
        }
        if (stage == 5 && ticks >= 25) {
            require(BelteRaClient.state.areaSelection == originalAlignment, "Custom Alignment restoration failed");
            // Closes the settings screen so the test leaves no UI open.
            client.gui.setScreen(null);
            BelteRa.LOG.info("BELTERA UI SELFTEST PASS — journal row opens detail, Experiments visible, server toggle roundtrip, marker slider, scrolling");
            return true;
        }
        return false;
    }

    private static Component tr(String key) { return Component.translatable("gui.beltera." + key); }
    /**
     * Collects buttons depth-first in child order. Nested containers are searched but not returned
     * themselves, and other widgets are dropped.
     */
    private static List<Button> buttons(ContainerEventHandler root) {
        return root.children().stream().flatMap(child -> child instanceof ContainerEventHandler container
                ? buttons(container).stream() : child instanceof Button button ? Stream.of(button) : Stream.empty()).toList();
    }
    /**
     * `contains` matches only direct children of a top-level container, so buttons nested deeper
     * are clicked without scrolling. Each wheel step moves 1 toward the button: positive when it
     * is above the viewport, negative when below. After 40 steps the button must be fully inside,
     * and the click at its centre with mouse button 0 must be reported as handled.
     */
    private static void click(Screen screen, Button button) {
        for (GuiEventListener child : screen.children()) if (child instanceof AbstractContainerWidget container && container.children().contains(button)) {
            // Scroll the container with the mouse wheel until the button is fully visible.
            for (int attempts = 0; attempts < 40 && (button.getY() < container.getY() || button.getY() + button.getHeight() > container.getY() + container.getHeight()); attempts++) {
                screen.mouseScrolled(container.getX() + container.getWidth() / 2.0, container.getY() + container.getHeight() / 2.0, 0,
                        button.getY() < container.getY() ? 1 : -1);
            }
            require(button.getY() >= container.getY() && button.getY() + button.getHeight() <= container.getY() + container.getHeight(),
                    "Setting could not be brought into view");
        }
        require(screen.mouseClicked(new MouseButtonEvent(button.getX() + button.getWidth() / 2.0, button.getY() + button.getHeight() / 2.0, new MouseButtonInfo(0, 0)), false),
                "UI click was not handled: " + button.getMessage().getString());
    }
    private static void require(boolean value, String message) { if (!value) throw new IllegalStateException(message); }
}
