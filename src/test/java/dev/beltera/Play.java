package dev.beltera;

import dev.beltera.network.Network;
import dev.beltera.network.View;
import dev.beltera.profile.Profiles;
import dev.beltera.project.Project;
import dev.beltera.project.WorldData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import launcher.game.Host;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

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

    /** Moves the player and waits a second, long enough for the biome there to be recorded. */
    public void moveTo(int x, int y, int z) { player.setPos(x + .5, y, z + .5); tick(20); }

    public WorldData data() { return WorldData.get(server); }

    /** Walks into the forest band, then stands at x 30, z 30 in the plains band and starts a SMALL forest there. */
    public Project forestAtSpawn() {
        moveTo(96, 64, 8);
        moveTo(30, 64, 30);
        View view = request(1, "minecraft:forest|SMALL");
        if (!view.error.isEmpty()) throw new IllegalStateException(view.error);
        return project();
    }

    /** The player's project made last. */
    public Project project() { return data().projects.getLast(); }

    /** Places the item's block on top of the block below pos from a hotbar slot holding it (given 64 when none does), as a click does. */
    public InteractionResult place(Item item, BlockPos pos) {
        int slot = 0;
        while (slot < 9 && !player.getInventory().getItem(slot).is(item)) slot++;
        if (slot == 9) {
            slot = 0;
            while (!player.getInventory().getItem(slot).isEmpty()) slot++;
            player.getInventory().setItem(slot, new ItemStack(item, 64));
        }
        player.getInventory().setSelectedSlot(slot);
        return Host.place(player, pos);
    }

    /** Breaks the block as a player does: false when the break was cancelled. */
    public boolean breakBlock(ServerPlayer by, BlockPos pos) { return Host.breakBlock(by, pos); }

    public int count(Item item) {
        int n = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) if (player.getInventory().getItem(i).is(item)) n += player.getInventory().getItem(i).getCount();
        return n;
    }

    @Override public void close() { Host.stopServer(); }
}
