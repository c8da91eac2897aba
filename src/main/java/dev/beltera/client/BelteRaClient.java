/*
 * Client-side setup that wires a key binding, network callbacks, the arrival effect's renderer and
 * a per-tick check into the game. Every path shares the static `state` View. The open callbacks
 * and the B key replace it with an empty View, open a screen and ask the server for data. The
 * receiver then swaps in the parsed reply and notifies whichever of the two screens is showing.
 * `onInitializeClient` registers everything once, and `tick` stays inert until `keys()` has set
 * the key mapping.
 */
package dev.beltera.client;

import dev.beltera.BelteRa;
import dev.beltera.effect.BiomeArrivalEntity;
import dev.beltera.network.Network;
import dev.beltera.network.View;
import dev.beltera.profile.Profiles;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class BelteRaClient implements ClientModInitializer {
    /**
     * Assigned in keys(); until then tick() only advances the arrival preview.
     */
    private static KeyMapping open;
    /**
     * Reset whenever no player exists, so the welcome line is shown again after each rejoin, once
     * per session.
     */
    private static boolean welcomed;

    /**
     * Latest display state from the server, replaced as a whole rather than edited, and read by
     * both screens.
     */
    public static View state = new View();

    @Override
    public void onInitializeClient() {
        keys();
        setup();
        renderers();
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
        Network.clientSender = ClientPlayNetworking::send;
        // The handler reads Network.clientReceiver when each payload arrives, so it uses whatever
        // receiver setup() installed.
        ClientPlayNetworking.registerGlobalReceiver(
            Network.State.TYPE,
            (payload, context) -> Network.clientReceiver.accept(payload.json())
        );
    }

    public static void keys() {
        open = new KeyMapping(
            "key.beltera.open",
            66,
            KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath("beltera", "main")
            )
        );
        KeyMappingHelper.registerKeyMapping(open);
    }

    public static void setup() {
        BiomeArrivalEntity.clientTick = BiomeArrivalRenderer::particles;
        // Resetting state before opening keeps the new screen from showing leftover data until the
        // server answers request(0, "").
        Network.clientOpen = () -> {
            state = new View();
            Minecraft.getInstance().gui.setScreen(new CreatorScreen());
            Network.request(0, "");
        };
        Network.clientJournalOpen = () -> {
            state = new View();
            Minecraft.getInstance().gui.setScreen(new BiomeJournalScreen());
            Network.request(0, "");
        };
        // If parsing throws, the assignment never happens, so the previous state stays in place
        // and only an error is logged.
        Network.clientReceiver = json -> {
            try {
                state = Profiles.JSON.fromJson(json, View.class);
                Screen current = Minecraft.getInstance().gui.screen();
                if (current instanceof CreatorScreen screen) {
                    screen.updated();
                } else if (current instanceof BiomeJournalScreen journal) {
                    journal.updated();
                }
            } catch (RuntimeException exception) {
                BelteRa.LOG.error("Invalid Biome Creator display state", exception);
            }
        };
    }

    public static void renderers() {
        EntityRendererRegistry.register(
            BelteRa.BIOME_ARRIVAL.get(),
            BiomeArrivalRenderer::new
        );
    }

    public static void tick() {
        // Runs before the null checks, so the preview advances even without a key mapping or a
        // player.
        ArrivalPreview.tick(Minecraft.getInstance());
        Minecraft mc = Minecraft.getInstance();
        if (open == null) {
            return;
        }
        if (mc.player == null) {
            welcomed = false;
            return;
        }
        if (!welcomed) {
            welcomed = true;
            Component key = Component.literal("B").withStyle(
                ChatFormatting.YELLOW,
                ChatFormatting.BOLD
            );
            mc.gui.hud.getChat().addClientSystemMessage(
                Component.translatable("message.beltera.welcome", key)
                    .withStyle(ChatFormatting.GREEN)
            );
        }
        // Drains every press queued this tick; once the first press opens a screen, the remaining
        // presses in the loop find a screen open and do nothing.
        while (open.consumeClick()) {
            if (mc.gui.screen() == null) {
                state = new View();
                mc.gui.setScreen(new CreatorScreen());
                Network.request(0, "");
            }
        }
    }
}
