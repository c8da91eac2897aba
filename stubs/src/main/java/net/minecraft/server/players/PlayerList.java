// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return List.copyOf(players); }
    public ServerPlayer getPlayer(UUID id) { return players.stream().filter(p -> p.getUUID().equals(id)).findFirst().orElse(null); }

    /** Connects the player, puts them in their level and fires the join event. */
    public void placeNewPlayer(ServerPlayer player, ServerGamePacketListenerImpl.ClientLink link) {
        player.connection = new ServerGamePacketListenerImpl(player, link);
        players.add(player);
        player.level().addFreshEntity(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, payload -> net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player, payload), server);
    }

    public void remove(ServerPlayer player) { players.remove(player); player.discard(); }
}
