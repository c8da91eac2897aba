/*
 * Runs a client self-test of the supernova effect and then stops the client; tick must be called
 * repeatedly, and all progress lives in static fields. First it waits for 100 ticks with no screen
 * open, turns off pause-on-lost-focus, opens the creator screen's experiments view and clicks the
 * preview button found by its translated label. It then takes the active effect entity. On later
 * ticks it checks that the age never falls, tests world-time corrections once at age 130, and
 * grabs one screenshot per age threshold. It finishes once the entity is removed, all captures are
 * written and the clock test has passed.
 */
package dev.beltera.client;

import dev.beltera.BelteRa;
import dev.beltera.effect.BiomeArrivalEntity;

import java.io.File;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

final class SuperBoomPreview {
    /**
     * Counts only ticks with no screen open, because the || short-circuits the increment while a
     * screen is shown.
     */
    private static int ready;
    private static int phase;
    private static int written;
    private static boolean oldPause;
    private static boolean clockTested, finished;
    private static int previousAge;
    private static BiomeArrivalEntity effect;
    /**
     * TIMES and NAMES are parallel arrays, and phase indexes both.
     */
    private static final int[] TIMES = {45, 80, 95, 145, 195};
    private static final String[] NAMES = {"assembly", "implosion", "supernova", "aurora", "meteors"};

    static boolean finished() {
        return finished;
    }

    static boolean originalPause() {
        return oldPause;
    }
    static void tick(Minecraft mc) {
        if (finished || mc.level == null || mc.player == null) {
            return;
        }

        if (effect == null) {
            if (mc.gui.screen() != null || ++ready < 100) return;
            // The saved value is restored before stopping. The beltera.animationPreview property
            // skips both the restore and the stop.
            oldPause = mc.options.pauseOnLostFocus;
            mc.options.pauseOnLostFocus = false;
            CreatorScreen screen = new CreatorScreen();
            mc.gui.setScreen(screen);
            screen.openExperiments();
            // Buttons are searched through nested containers; if none matches, orElseThrow fails
            // the run.
            Button button = buttons(screen).stream()
                    .filter(b -> b.getMessage().equals(Component.translatable("gui.beltera.super_boom_preview")))
                    .findFirst().orElseThrow();
            // Clicks the centre of the button with button 0.
            if (!screen.mouseClicked(new MouseButtonEvent(button.getX() + button.getWidth() / 2.0,
                    button.getY() + button.getHeight() / 2.0, new MouseButtonInfo(0, 0)), false)) {
                throw new IllegalStateException("Secret button click failed");
            }
            effect = SuperBoomRenderer.active();
            if (effect == null || mc.gui.screen() != null) {
                throw new IllegalStateException("Spectacle did not start: entity=" + effect
                        + ", screen=" + mc.gui.screen());
            }
        }

        if (effect.age() < previousAge) {
            throw new IllegalStateException("Supernova age went backwards");
        }
        previousAge = effect.age();
        // Runs once: it rewinds world time by 50 and then 100 ticks and checks that neither the
        // tick age nor the partial-tick animation age goes back. The finally block puts the time
        // back even if a check throws.
        if (!clockTested && effect.age() >= 130) {
            long worldTime = mc.level.getGameTime();
            int age = effect.age();
            float before = effect.animationAge(0.85f);
            try {
                mc.level.setTimeFromServer(worldTime - 50L);
                if (effect.age() != age) {
                    throw new IllegalStateException("World-time correction rewound the effect");
                }
                mc.level.setTimeFromServer(worldTime - 100L);
                if (effect.animationAge(0.10f) < before) {
                    throw new IllegalStateException("Partial-frame reset rewound the effect");
                }
            } finally {
                mc.level.setTimeFromServer(worldTime);
            }
            clockTested = true;
            BelteRa.LOG.info(
                    "BELTERA SUPERNOVA CLOCK PASS: 50/100-tick world-time corrections and fractional reset");
        }
        // At most one capture is taken per tick, so if the age jumps past several thresholds, the
        // later ones are taken on following ticks.
        if (phase < TIMES.length && effect.age() >= TIMES[phase]) {
            String name = "biome-supernova-" + NAMES[phase++] + ".png";
            File file = new File(new File(mc.gameDirectory, "screenshots"), name);
            if (file.exists() && !file.delete()) {
                throw new IllegalStateException("Cannot replace capture");
            }
            Screenshot.grab(mc.gameDirectory, name, mc.gameRenderer.mainRenderTarget(), 1,
                    message -> mc.execute(() -> {
                        if (!file.isFile() || file.length() < 1000L) {
                            throw new IllegalStateException("Supernova capture missing");
                        }
                        written++;
                    }));
        }

        if (effect.isRemoved() && written == TIMES.length && clockTested) {
            finished = true;
            BelteRa.LOG.info(
                    "BELTERA SUPERNOVA SELFTEST PASS: public Experiments control, five rendered stages, expiry");
            if (!Boolean.getBoolean("beltera.animationPreview")) {
                mc.options.pauseOnLostFocus = oldPause;
                mc.stop();
            }
        }
    }

    /**
     * Flattens the widget tree depth-first and keeps only Button instances.
     */
    private static List<Button> buttons(ContainerEventHandler owner) {
        return owner.children().stream().flatMap(c -> c instanceof ContainerEventHandler nested
                ? buttons(nested).stream() : c instanceof Button b ? Stream.of(b) : Stream.empty()).toList();
    }
}
