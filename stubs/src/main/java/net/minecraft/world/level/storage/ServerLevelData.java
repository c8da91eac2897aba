// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.storage;

/** The level's clock, which the server advances each tick. */
public class ServerLevelData implements LevelData {
    private long gameTime;
    @Override public long getGameTime() { return gameTime; }
    public void setGameTime(long time) { gameTime = time; }
}
