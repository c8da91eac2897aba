// Stand-in of Fabric Loader for the launcher: plain code written from the mod's calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;

/** Where the game runs: its config folder lies under the run folder the launcher picks. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Path gameDir = Path.of("run");

    public static FabricLoader getInstance() { return INSTANCE; }
    public void setGameDir(Path dir) { gameDir = dir; }
    public Path getConfigDir() { return gameDir.resolve("config"); }
}
