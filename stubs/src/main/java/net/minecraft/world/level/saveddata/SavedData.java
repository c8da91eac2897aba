// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.saveddata;

/** World data saved with the level; setDirty marks it for the next save. */
public abstract class SavedData {
    private transient boolean dirty;
    public void setDirty() { dirty = true; }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean isDirty() { return dirty; }
}
