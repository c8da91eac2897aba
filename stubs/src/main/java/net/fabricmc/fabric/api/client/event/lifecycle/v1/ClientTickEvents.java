// Stand-in of the host (Fabric API) for the launcher: plain code written from the mod's calls.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    private ClientTickEvents() {}
    @FunctionalInterface public interface EndTick { void onEndTick(Minecraft client); }

    public static final Event<EndTick> END_CLIENT_TICK = Event.create(list -> client -> list.forEach(l -> l.onEndTick(client)));
}
