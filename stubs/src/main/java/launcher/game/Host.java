// Launcher (stand-in of Fabric Loader and the game's server start): loads the mod, runs a server and reads player commands.
package launcher.game;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import com.mojang.authlib.GameProfile;

import launcher.GameClassLoader;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The game side of the launcher. server mode: load the mod as Fabric would (fabric.mod.json,
 * entrypoints), start a server on run/world, let "Player" join, tick 20 times a second and read
 * one command per line from standard input (see help).
 */
public final class Host {
    public static PrintStream out = System.out;
    private static final List<String> modIds = new ArrayList<>();
    private static final List<String> clientEntrypoints = new ArrayList<>();
    private static boolean modsLoaded, clientLoaded;
    private static MinecraftServer server;
    private static final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private static ServerPlayer active;

    private Host() {}

    public static int main(String[] args) {
        boolean client = args.length > 0 && args[0].equals("client");
        Path runDir = Path.of(args.length > 1 ? args[1] : "run");
        try {
            loadMods(runDir, client);
            if (client) return (int) Class.forName("launcher.game.ClientHost").getMethod("run", Path.class).invoke(null, runDir);
            startServer(runDir.resolve("world"));
            join("Player");
            out.println("[launcher] server running; type help for commands");
            commandLoop(() -> server.isRunning(), Host::command, () -> tick(1), true);
            stopServer();
            return 0;
        } catch (Throwable t) {
            Throwable cause = t instanceof java.lang.reflect.InvocationTargetException e ? e.getCause() : t;
            out.println("[launcher] crashed: " + cause);
            cause.printStackTrace(out);
            if (server != null) try { server.stopServer(); } catch (RuntimeException ignored) {}
            return 1;
        }
    }

    /** Loads every mod on the class path once: registries, then each mod's main entrypoints; the client ones when first asked for. */
    public static synchronized void loadMods(Path runDir, boolean client) throws Exception {
        ClassLoader loader = Host.class.getClassLoader();
        if (!modsLoaded) {
            modsLoaded = true;
            FabricLoader.getInstance().setGameDir(runDir);
            Bootstrap.bootStrap();
            List<String> main = new ArrayList<>();
            for (Enumeration<URL> files = loader.getResources("fabric.mod.json"); files.hasMoreElements(); ) {
                try (var reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                    modIds.add(mod.get("id").getAsString());
                    JsonObject entrypoints = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : new JsonObject();
                    if (entrypoints.has("main")) for (JsonElement e : entrypoints.getAsJsonArray("main")) main.add(e.getAsString());
                    if (entrypoints.has("client")) for (JsonElement e : entrypoints.getAsJsonArray("client")) clientEntrypoints.add(e.getAsString());
                }
            }
            Set<String> namespaces = new LinkedHashSet<>(List.of("minecraft"));
            namespaces.addAll(modIds);
            Language.load(loader, namespaces);
            for (String entry : main) ((ModInitializer) Class.forName(entry, true, loader).getConstructor().newInstance()).onInitialize();
            out.println("[launcher] loaded mods " + modIds);
        }
        if (client && !clientLoaded) {
            clientLoaded = true;
            for (String entry : clientEntrypoints) ((ClientModInitializer) Class.forName(entry, true, loader).getConstructor().newInstance()).onInitializeClient();
        }
    }

    /** Starts a server on the world folder: data packs loaded, spawn chunks made, started event fired. */
    public static MinecraftServer startServer(Path worldDir) {
        server = new MinecraftServer(worldDir, 1234L);
        server.reloadResources(new ClasspathData(((GameClassLoader) Host.class.getClassLoader()).getURLs()));
        // A fixed 9×9 square of chunks around chunk 0,0 (blocks -64 to 79 on x and z) is generated
        // up front, rather than an area around the world spawn as the game prepares it.
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) server.overworld().getChunk(x, z);
        server.started();
        return server;
    }

    public static MinecraftServer server() { return server; }
    public static ServerPlayer player() { return active; }

    /** Saves the players and the world, fires the stopped event and forgets the players. */
    public static void stopServer() {
        if (server == null) return;
        players.values().forEach(Host::savePlayer);
        server.stopServer();
        players.clear();
        active = null;
        server = null;
    }

    /** Joins a player with a console client: chat and payloads they receive are printed. */
    public static ServerPlayer join(String name) { return join(name, consoleLink(name)); }

    /** Joins a player at the spawn (or where they left) with the given client end. */
    public static ServerPlayer join(String name, ServerGamePacketListenerImpl.ClientLink link) {
        ServerLevel level = server.overworld();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(id, name), ClientInformation.createDefault());
        // New players start at block column 8,8, at the top motion-blocking height, rather than at
        // the world's spawn point. loadPlayer then replaces this position with the saved one when
        // a player file exists.
        player.setPos(8.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, 8, 8), 8.5);
        loadPlayer(player);
        server.getPlayerList().placeNewPlayer(player, link);
        players.put(name, player);
        active = player;
        out.println("[launcher] " + name + " joined at " + player.blockPosition().getX() + " " + player.blockPosition().getY() + " " + player.blockPosition().getZ());
        return player;
    }

    public static ServerGamePacketListenerImpl.ClientLink consoleLink(String name) {
        return new ServerGamePacketListenerImpl.ClientLink() {
            @Override public boolean accepts(CustomPacketPayload.Type<?> type) { return true; }
            @Override public void deliver(CustomPacketPayload.Type<?> type, byte[] bytes) {
                out.println("[" + name + " <- " + type.id() + "] " + PayloadTypeRegistry.clientboundPlay().decode(type, bytes));
            }
            @Override public void chat(Component message) { out.println("[" + name + " chat] " + message.getString()); }
        };
    }

    public static void tick(int ticks) {
        for (int i = 0; i < ticks && server.isRunning(); i++) {
            server.tickServer();
            for (ServerPlayer p : players.values()) loadAround(p);
        }
    }

    private static void loadAround(ServerPlayer p) {
        // A fixed 7×7 square of chunks around the player is kept loaded each tick, in place of the
        // server's view-distance chunk tracking. The arithmetic shift rounds down, so x=-1 gives
        // chunk -1, not 0.
        int cx = p.blockPosition().getX() >> 4, cz = p.blockPosition().getZ() >> 4;
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) p.level().getChunk(cx + x, cz + z);
    }

    /**
     * Reads commands from standard input while running holds: the lines that came in run before
     * each tick, 20 ticks a second. A command answering false ends the loop; so does the end of
     * input when quitAtEnd.
     */
    static void commandLoop(BooleanSupplier running, Predicate<String> command, Runnable tick, boolean quitAtEnd) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {}
            if (quitAtEnd) lines.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        while (running.getAsBoolean()) {
            long start = System.nanoTime();
            for (String line; (line = lines.poll()) != null; ) if (!command.test(line)) return;
            tick.run();
            long left = 50_000_000L - (System.nanoTime() - start);
            if (left > 0) Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
        }
    }

    /** Uses the held item on the block under pos, as a click on its top face does. */
    public static InteractionResult place(ServerPlayer p, BlockPos pos) {
        // Item.useOn is called directly, so the clicked block's own use action and Fabric's
        // UseBlockCallback are skipped, unlike a real right-click handled by the server.
        return p.getMainHandItem().getItem().useOn(new UseOnContext(p.level(), p, InteractionHand.MAIN_HAND, pos.below(), Direction.UP));
    }

    /** Breaks the block as a player does, with Fabric's event before it; false when the break was cancelled. */
    public static boolean breakBlock(ServerPlayer p, BlockPos pos) {
        ServerLevel level = p.level();
        BlockState state = level.getBlockState(pos);
        var entity = level.getBlockEntity(pos);
        // Only Fabric's BEFORE event fires; the AFTER and CANCELED events of
        // PlayerBlockBreakEvents never do. Setting air with flag 3 drops no loot, unlike a
        // survival break in the game.
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, p, pos, state, entity)) return false;
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        return true;
    }

    /** Runs one command line; false means quit. */
    public static boolean command(String line) {
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty() || a[0].startsWith("#")) return true;
        try {
            ServerPlayer p = active;
            ServerLevel level = p == null ? server.overworld() : p.level();
            switch (a[0]) {
                case "quit", "stop" -> { return false; }
                case "help" -> out.println("commands: join NAME | as NAME | tp X Y Z | walk DX DZ | pos | give ITEM [COUNT] | select SLOT | use | use X Y Z [FACE]"
                        + " | place X Y Z | break X Y Z | gamemode survival|creative | send PAYLOAD_ID ARG... | tick [N] | block X Y Z | biome X Y Z"
                        + " | setblock X Y Z BLOCK | inv | entities [RADIUS] | save | quit");
                case "join" -> join(a[1]);
                case "as" -> { active = players.get(a[1]); out.println("[launcher] now acting as " + a[1]); }
                case "tp" -> { p.setPos(Double.parseDouble(a[1]) + .5, Double.parseDouble(a[2]), Double.parseDouble(a[3]) + .5); loadAround(p); printPos(p); }
                case "walk" -> walk(p, Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                case "pos" -> printPos(p);
                case "give" -> {
                    var item = BuiltInRegistries.ITEM.getValue(Identifier.parse(a[1]));
                    ItemStack stack = new ItemStack(item, a.length > 2 ? Integer.parseInt(a[2]) : 1);
                    if (!p.getInventory().add(stack)) p.drop(stack, false, net.minecraft.util.Prediction.SERVER_ONLY);
                    out.println("[launcher] gave " + item);
                }
                case "select" -> p.getInventory().setSelectedSlot(Integer.parseInt(a[1]));
                case "use" -> {
                    ItemStack held = p.getMainHandItem();
                    var item = held.getItem();
                    var result = a.length >= 4
                            ? held.getItem().useOn(new UseOnContext(level, p, InteractionHand.MAIN_HAND, pos(a, 1), a.length > 4 ? Direction.valueOf(a[4].toUpperCase()) : Direction.UP))
                            : held.getItem().use(level, p, InteractionHand.MAIN_HAND);
                    out.println("[launcher] use " + item + ": " + result);
                }
                case "place" -> {
                    var item = p.getMainHandItem().getItem();
                    BlockPos at = pos(a, 1);
                    var result = place(p, at);
                    out.println("[launcher] place " + item + " at " + at.getX() + " " + at.getY() + " " + at.getZ() + ": " + result);
                }
                case "break" -> {
                    BlockState state = level.getBlockState(pos(a, 1));
                    out.println(breakBlock(p, pos(a, 1)) ? "[launcher] broke " + state : "[launcher] break of " + state + " cancelled");
                }
                case "setblock" -> level.setBlock(pos(a, 1), BuiltInRegistries.BLOCK.getValue(Identifier.parse(a[4])).defaultBlockState(), 3);
                case "gamemode" -> { p.setGameMode(GameType.valueOf(a[1].toUpperCase())); out.println("[launcher] game mode " + p.gameMode().getName()); }
                case "send" -> send(p, a);
                case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                case "block" -> out.println("[launcher] block " + level.getBlockState(pos(a, 1)));
                case "biome" -> out.println("[launcher] biome " + level.getBiome(pos(a, 1)).unwrapKey().map(k -> k.identifier().toString()).orElse("?"));
                case "inv" -> {
                    for (int i = 0; i < p.getInventory().getContainerSize(); i++)
                        if (!p.getInventory().getItem(i).isEmpty()) out.println("[launcher] slot " + i + ": " + p.getInventory().getItem(i));
                }
                case "entities" -> {
                    double r = a.length > 1 ? Double.parseDouble(a[1]) : 32;
                    for (Entity e : level.getAllEntities()) if (e.distanceToSqr(p) <= r * r && e != p) out.println("[launcher] entity " + e);
                }
                case "save" -> { players.values().forEach(Host::savePlayer); server.saveAll(); out.println("[launcher] saved"); }
                default -> out.println("[launcher] unknown command: " + a[0] + " (try help)");
            }
        } catch (RuntimeException e) {
            out.println("[launcher] command failed: " + e);
        }
        return true;
    }

    private static BlockPos pos(String[] a, int from) { return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2])); }
    private static void printPos(ServerPlayer p) { out.println("[launcher] " + p.getGameProfile().name() + " at " + p.blockPosition().getX() + " " + p.blockPosition().getY() + " " + p.blockPosition().getZ()); }

    /** Walks one block per tick along x, then along z, standing on the ground. */
    private static void walk(ServerPlayer p, int dx, int dz) {
        for (int step = 0; step < Math.abs(dx) + Math.abs(dz); step++) {
            int x = p.blockPosition().getX() + (step < Math.abs(dx) ? Integer.signum(dx) : 0);
            int z = p.blockPosition().getZ() + (step >= Math.abs(dx) ? Integer.signum(dz) : 0);
            loadAround(p);
            p.setPos(x + .5, p.level().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z + .5);
            tick(1);
        }
        printPos(p);
    }

    /** Sends a payload as the player's client would: numbers as var-ints, anything else as a string ("..." quotes one). */
    private static void send(ServerPlayer p, String[] a) {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        for (int i = 2; i < a.length; i++) {
            if (a[i].length() >= 2 && a[i].startsWith("\"") && a[i].endsWith("\"")) buf.writeUtf(a[i].substring(1, a[i].length() - 1));
            else if (a[i].matches("-?\\d+")) buf.writeVarInt(Integer.parseInt(a[i]));
            else buf.writeUtf(a[i]);
        }
        if (a.length == 2) buf.writeUtf("");
        ServerPlayNetworking.receive(p, new CustomPacketPayload.Type<>(Identifier.parse(a[1])), buf.toByteArray());
    }

    private static Path playerFile(ServerPlayer p) { return server.getWorldFolder().resolve("playerdata").resolve(p.getUUID() + ".json"); }

    /**
     * Player data is written as pretty-printed JSON holding position, game mode and "id*count" per
     * filled slot, unlike the game's NBT .dat files. Item components such as enchantments or
     * custom names are therefore lost across a save and load.
     */
    private static void savePlayer(ServerPlayer p) {
        JsonObject json = new JsonObject();
        json.addProperty("x", p.getX());
        json.addProperty("y", p.getY());
        json.addProperty("z", p.getZ());
        json.addProperty("gamemode", p.gameMode().name());
        JsonObject items = new JsonObject();
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (!s.isEmpty()) items.addProperty(String.valueOf(i), BuiltInRegistries.ITEM.getKey(s.getItem()) + "*" + s.getCount());
        }
        json.add("items", items);
        try {
            Files.createDirectories(playerFile(p).getParent());
            Files.writeString(playerFile(p), new GsonBuilder().setPrettyPrinting().create().toJson(json));
        } catch (Exception e) {
            out.println("[launcher] could not save " + p.getGameProfile().name() + ": " + e);
        }
    }

    private static void loadPlayer(ServerPlayer p) {
        if (!Files.exists(playerFile(p))) return;
        try {
            JsonObject json = JsonParser.parseString(Files.readString(playerFile(p))).getAsJsonObject();
            p.setPos(json.get("x").getAsDouble(), json.get("y").getAsDouble(), json.get("z").getAsDouble());
            p.setGameMode(GameType.valueOf(json.get("gamemode").getAsString()));
            json.getAsJsonObject("items").entrySet().forEach(e -> {
                String[] item = e.getValue().getAsString().split("\\*");
                p.getInventory().setItem(Integer.parseInt(e.getKey()), new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(item[0])), Integer.parseInt(item[1])));
            });
        } catch (Exception e) {
            out.println("[launcher] could not read " + p.getGameProfile().name() + ": " + e);
        }
    }
}
