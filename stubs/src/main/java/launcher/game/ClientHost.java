// Launcher (stand-in of the game client's start): the client and an integrated server in one JVM, driven by commands on standard input.
package launcher.game;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractContainerWidget;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;

/**
 * client mode: an integrated server and the client tick in turn 20 times a second. The local
 * player joins with a link whose payloads and chat reach the client on its next tick; what the
 * client sends reaches the server on its next tick. The client level reads the server's chunks
 * and keeps copies of the server's entities with their synched data.
 */
public final class ClientHost {
    private static Minecraft mc;
    private static ServerPlayer serverPlayer;
    private static final Map<Entity, Entity> tracked = new HashMap<>();
    private static int mouseX = -1, mouseY = -1;

    private ClientHost() {}

    public static int run(Path runDir) throws InterruptedException {
        start(runDir);
        Host.out.println("[launcher] client running; type help for commands");
        // The mod's preview runs stop the game themselves; without them the end of input quits.
        Host.commandLoop(() -> mc.isRunning() && Host.server().isRunning(), ClientHost::command, ClientHost::tick,
                !Boolean.getBoolean("beltera.animationPreview") && !Boolean.getBoolean("beltera.superBoomPreview"));
        Host.stopServer();
        return 0;
    }

    /** Starts the integrated server and the client (which ticks once before the world is joined), and joins the local player "Player". */
    public static Minecraft start(Path runDir) {
        MinecraftServer server = Host.startServer(runDir.resolve("world"));
        tracked.clear();
        mc = new Minecraft(runDir.toFile());
        mc.tick();
        ClientPlayNetworking.connection = (type, bytes) -> server.execute(() -> ServerPlayNetworking.receive(serverPlayer, type, bytes));
        serverPlayer = Host.join("Player", new ServerGamePacketListenerImpl.ClientLink() {
            @Override public boolean accepts(CustomPacketPayload.Type<?> type) { return ClientPlayNetworking.accepts(type); }
            @Override public void deliver(CustomPacketPayload.Type<?> type, byte[] bytes) { mc.execute(() -> ClientPlayNetworking.receive(type, bytes)); }
            @Override public void chat(Component message) { mc.execute(() -> mc.gui.hud.getChat().addClientSystemMessage(message)); }
        });
        mc.level = new ClientLevel(serverPlayer.level());
        mc.player = new LocalPlayer(mc.level, serverPlayer.getGameProfile());
        mc.player.setId(serverPlayer.getId());
        mc.level.addEntity(mc.player);
        follow();
        return mc;
    }

    /** One tick of the server, then of the client, then a frame. */
    public static void tick() {
        // The server and the client take turns within each call, one server tick before each
        // client tick, whereas the game runs the integrated server on a thread of its own
        // alongside the client.
        Host.tick(1);
        follow();
        mc.tick();
        mc.gameRenderer.render(mouseX, mouseY, 0F);
    }

    /** Brings the client up to the server: the local player, the clock and the entities. */
    private static void follow() {
        // The client's player is overwritten from the server objects on every tick (position, yaw,
        // creative flag, every inventory slot and the game time) instead of being updated by
        // packets as in the game, so nothing the client changes on its own player outlasts the
        // next follow().
        LocalPlayer player = mc.player;
        player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        player.setYRot(serverPlayer.getYRot());
        player.creative = serverPlayer.isCreative();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) player.getInventory().setItem(i, serverPlayer.getInventory().getItem(i).copy());
        player.getInventory().setSelectedSlot(serverPlayer.getInventory().getSelectedSlot());
        ServerLevel level = serverPlayer.level();
        mc.level.setTimeFromServer(level.getGameTime());
        // Every non-player entity in the player's level is mirrored whatever its distance, while
        // the game only sends entities within tracking range; other players never appear on the
        // client.
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Player) continue;
            Entity copy = tracked.get(entity);
            if (copy == null) {
                copy = entity.getType().create(mc.level, EntitySpawnReason.LOAD);
                if (copy == null) continue;
                copy.setId(entity.getId());
                copy.setUUID(entity.getUUID());
                copyData(entity, copy, true);
                copy.setPos(entity.getX(), entity.getY(), entity.getZ());
                copy.setOldPosAndRot();
                mc.level.addEntity(copy);
                tracked.put(entity, copy);
            } else if (entity.getEntityData().isDirty()) copyData(entity, copy, false);
            copy.setPos(entity.getX(), entity.getY(), entity.getZ());
        }
        tracked.entrySet().removeIf(t -> {
            boolean gone = t.getKey().isRemoved() || t.getKey().level() != level;
            if (gone) t.getValue().discard();
            return gone;
        });
    }

    private static void copyData(Entity from, Entity to, boolean all) {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        from.getEntityData().pack(buf, all);
        to.getEntityData().unpack(new FriendlyByteBuf(buf.toByteArray()));
    }

    /** Runs one command line: the client's own, else the server mode's; false means quit. */
    public static boolean command(String line) {
        String[] a = line.trim().split("\\s+", 2);
        String rest = a.length > 1 ? a[1].trim() : "";
        Screen screen = mc.gui.screen();
        try {
            switch (a[0]) {
                case "quit", "stop" -> { return false; }
                case "help" -> {
                    Host.out.println("client commands: key NAME|CODE (b, enter, escape, backspace, keypad.enter, or a number: B is 66) | click X Y | click #INDEX"
                            + " | click TEXT | type TEXT | screen | screenshot FILE.png | use (the held item, client and server)");
                    return Host.command(line);
                }
                case "key" -> {
                    int code = rest.matches("\\d+") ? Integer.parseInt(rest) : KeyMapping.Key.code(rest);
                    if (code < 0) throw new IllegalArgumentException("unknown key " + rest);
                    if (screen != null) Host.out.println("[launcher] key " + code + " to " + screen.getClass().getSimpleName() + ": " + screen.keyPressed(new KeyEvent(code, 0, 0)));
                    else { KeyMapping.click(code); Host.out.println("[launcher] key " + code + " pressed"); }
                }
                case "tick" -> { for (int i = rest.isEmpty() ? 1 : Integer.parseInt(rest); i > 0; i--) tick(); }
                case "click" -> click(screen, rest);
                case "type" -> {
                    if (screen != null && screen.getFocused() instanceof EditBox box) { box.insertText(rest); Host.out.println("[launcher] typed \"" + box.getValue() + "\""); }
                    else Host.out.println("[launcher] no text field has the focus (click one first)");
                }
                case "screen" -> printScreen(screen);
                case "screenshot" -> Screenshot.grab(mc.gameDirectory, rest, mc.gameRenderer.mainRenderTarget(), 1, m -> Host.out.println("[launcher] " + m.getString()));
                case "use" -> {
                    if (rest.isEmpty()) Host.out.println("[launcher] client use " + mc.player.getMainHandItem().getItem() + ": "
                            + mc.player.getMainHandItem().getItem().use(mc.level, mc.player, InteractionHand.MAIN_HAND));
                    return Host.command(line);
                }
                default -> { return Host.command(line); }
            }
        } catch (RuntimeException e) {
            Host.out.println("[launcher] command failed: " + e);
        }
        return true;
    }

    /** Clicks a point, a widget by its #index in the screen listing, or the first widget whose text matches (scrolled into view first). */
    private static void click(Screen screen, String what) {
        if (screen == null) { Host.out.println("[launcher] no screen is open"); return; }
        String[] xy = what.split("\\s+");
        if (xy.length == 2 && xy[0].matches("-?\\d+") && xy[1].matches("-?\\d+")) {
            boolean handled = clickAt(screen, Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
            Host.out.println("[launcher] click " + mouseX + " " + mouseY + (handled ? "" : ": nothing there"));
            return;
        }
        List<AbstractWidget> all = widgets(screen);
        AbstractWidget target = what.matches("#\\d+") ? all.get(Integer.parseInt(what.substring(1)))
                : all.stream().filter(w -> w.getMessage().getString().equalsIgnoreCase(what)).findFirst()
                    .orElseGet(() -> all.stream().filter(w -> w.getMessage().getString().toLowerCase().contains(what.toLowerCase())).findFirst().orElse(null));
        if (target == null) { Host.out.println("[launcher] no widget shows \"" + what + "\""); return; }
        boolean handled = click(screen, target);
        Host.out.println("[launcher] click " + mouseX + " " + mouseY + (handled ? "" : ": nothing there"));
    }

    /** Scrolls the widget into view in its container, then left-clicks its middle; true when the screen took the click. */
    public static boolean click(Screen screen, AbstractWidget target) {
        for (AbstractWidget w : widgets(screen)) if (w instanceof AbstractContainerWidget box && box.children().contains(target))
            for (int i = 0; i < 100 && (target.getY() < box.getY() || target.getY() + target.getHeight() > box.getY() + box.getHeight()); i++)
                box.mouseScrolled(box.getX() + 1, box.getY() + 1, 0, target.getY() < box.getY() ? 1 : -1);
        return clickAt(screen, target.getX() + target.getWidth() / 2, target.getY() + target.getHeight() / 2);
    }

    private static boolean clickAt(Screen screen, int x, int y) {
        mouseX = x;
        mouseY = y;
        return screen.mouseClicked(new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0)), false);
    }

    /** The widgets of a screen in order, those inside a container right after it. */
    public static List<AbstractWidget> widgets(ContainerEventHandler parent) {
        List<AbstractWidget> all = new ArrayList<>();
        for (GuiEventListener child : parent.children()) if (child instanceof AbstractWidget w) {
            all.add(w);
            if (w instanceof ContainerEventHandler box) all.addAll(widgets(box));
        }
        return all;
    }

    /** Prints the open screen: each widget (index, kind, text, active, where) and the texts the screen drew. */
    private static void printScreen(Screen screen) {
        if (screen == null) { Host.out.println("[screen] none"); return; }
        mc.gameRenderer.render(mouseX, mouseY, 0F);
        Host.out.println("[screen] " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
        List<AbstractWidget> all = widgets(screen);
        for (int i = 0; i < all.size(); i++) {
            AbstractWidget w = all.get(i);
            Class<?> kind = w.getClass();
            while (kind.isAnonymousClass() || !kind.getName().startsWith("net.minecraft")) kind = kind.getSuperclass();
            AbstractWidget box = all.stream().filter(b -> b instanceof AbstractContainerWidget c && c.children().contains(w)).findFirst().orElse(null);
            boolean out = box != null && (w.getY() < box.getY() || w.getY() + w.getHeight() > box.getY() + box.getHeight());
            Host.out.println("  " + (box != null ? "  " : "") + "#" + i + " " + kind.getSimpleName() + " \"" + w.getMessage().getString() + "\""
                    + (w.active ? "" : " inactive") + (w.visible ? "" : " hidden") + (out ? " scrolled-out" : "") + (w.isFocused() ? " focused" : "")
                    + (w instanceof EditBox edit ? " value \"" + edit.getValue() + "\"" : "")
                    + " at " + w.getX() + "," + w.getY() + " " + w.getWidth() + "x" + w.getHeight()
                    + (w.getTooltip() == null ? "" : " tooltip \"" + w.getTooltip().message().getString() + "\""));
        }
        for (String text : mc.gameRenderer.screenTexts()) Host.out.println("  text \"" + text + "\"");
    }
}
