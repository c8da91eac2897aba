// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.resource.v1.DataResourceLoader;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.worldgen.VanillaWorldgen;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.ServerLevelData;

/**
 * A server with one flat overworld, saved in a world folder. The launcher drives it: start, then
 * tickServer 20 times a second, then stop.
 */
public class MinecraftServer {
    private final Path worldFolder;
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final PlayerList playerList = new PlayerList(this);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final RecipeManager recipes = new RecipeManager();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private int tickCount;
    private volatile boolean running = true;

    public MinecraftServer(Path worldFolder, long seed) {
        this.worldFolder = worldFolder;
        registryAccess.add(BuiltInRegistries.BLOCK);
        registryAccess.add(BuiltInRegistries.ITEM);
        registryAccess.add(BuiltInRegistries.ENTITY_TYPE);
        ChunkGenerator generator = new ChunkGenerator(VanillaWorldgen.addTo(registryAccess));
        DimensionDataStorage storage = new DimensionDataStorage(worldFolder.resolve("data"));
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, DimensionType.OVERWORLD, new ServerLevelData(), generator, storage, seed));
    }

    public Path getWorldFolder() { return worldFolder; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public PlayerList getPlayerList() { return playerList; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public int getTickCount() { return tickCount; }
    public RecipeManager getRecipeManager() { return recipes; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public boolean isRunning() { return running; }

    /** Runs the task on the server thread at the start of the next tick. */
    public void execute(Runnable task) { tasks.add(task); }
    /** Asks the server to stop after the current tick. */
    public void halt(boolean waitForShutdown) { running = false; }

    /** Loads the data packs: recipes, advancements, then every mod's reload listener. */
    public void reloadResources(ResourceManager manager) {
        recipes.reload(manager);
        advancements.reload(manager);
        DataResourceLoader.get().listeners().values().forEach(listener -> listener.reload(manager));
    }

    public void started() { ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this); }

    public void tickServer() {
        tickCount++;
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        for (ServerLevel level : levels.values()) level.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public void saveAll() { overworld().getDataStorage().saveAll(); }

    /** Saves the world and fires the stop event. */
    public void stopServer() {
        running = false;
        saveAll();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }
}
