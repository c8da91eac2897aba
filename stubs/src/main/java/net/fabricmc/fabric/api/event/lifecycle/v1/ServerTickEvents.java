// Stand-in of Fabric API for the launcher: plain code written from the mod's calls.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerTickEvents {
    private ServerTickEvents() {}
    @FunctionalInterface public interface EndTick { void onEndTick(MinecraftServer server); }

    public static final Event<EndTick> END_SERVER_TICK = Event.create(list -> server -> list.forEach(l -> l.onEndTick(server)));
}
