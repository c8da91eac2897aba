package dev.beltera;

import dev.beltera.network.Network;
import dev.beltera.network.View;
import dev.beltera.profile.Profiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import launcher.game.Host;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** A launcher server on a fresh world with one joined player whose client is the test. */
public final class Play implements AutoCloseable {
    public final Path world;
    public final MinecraftServer server;
    public final ServerLevel level;
    public final List<String> chat = new ArrayList<>();
    public final List<View> views = new ArrayList<>();
    public ServerPlayer player;

    public Play() throws Exception { this(Files.createTempDirectory("world")); }

    public Play(Path world) {
        this.world = world;
        server = Host.startServer(world);
        level = server.overworld();
        player = join("Player");
    }

    /** Joins a player whose received views and chat are kept. */
    public ServerPlayer join(String name) {
        return Host.join(name, new ServerGamePacketListenerImpl.ClientLink() {
            @Override public boolean accepts(CustomPacketPayload.Type<?> type) { return true; }
            @Override public void deliver(CustomPacketPayload.Type<?> type, byte[] bytes) {
                if (PayloadTypeRegistry.clientboundPlay().decode(type, bytes) instanceof Network.State state) views.add(Profiles.JSON.fromJson(state.json(), View.class));
            }
            @Override public void chat(Component message) { chat.add(message.getString()); }
        });
    }

    /** Sends the client's request as the client does, through the payload's codec; answers the newest view. */
    public View request(int action, String value) {
        byte[] bytes = PayloadTypeRegistry.serverboundPlay().encode(new Network.Request(action, value));
        ServerPlayNetworking.receive(player, Network.Request.TYPE, bytes);
        return view();
    }

    public View view() { return views.isEmpty() ? null : views.getLast(); }
    public void tick(int ticks) { Host.tick(ticks); }

    @Override public void close() { Host.stopServer(); }
}
