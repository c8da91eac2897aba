// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.inventory;

/** The open container; broadcastChanges pushes slot contents to the client (a plain count here). */
public class AbstractContainerMenu {
    private int broadcasts;
    public void broadcastChanges() { broadcasts++; }
    public int broadcasts() { return broadcasts; }
}
