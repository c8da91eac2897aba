// Stand-in of Fabric API for the launcher: plain code written from the mod's calls.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Server start and stop events; invokers call listeners in registration order.
 */
public final class ServerLifecycleEvents {
    private ServerLifecycleEvents() {}
    @FunctionalInterface public interface ServerStarted { void onServerStarted(MinecraftServer server); }
    @FunctionalInterface public interface ServerStopped { void onServerStopped(MinecraftServer server); }

    public static final Event<ServerStarted> SERVER_STARTED = Event.create(list -> server -> list.forEach(l -> l.onServerStarted(server)));
    public static final Event<ServerStopped> SERVER_STOPPED = Event.create(list -> server -> list.forEach(l -> l.onServerStopped(server)));
}
