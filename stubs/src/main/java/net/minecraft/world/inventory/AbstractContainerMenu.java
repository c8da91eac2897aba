// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.inventory;

/** The open container; broadcastChanges pushes slot contents to the client, which here copies them each tick anyway. */
public class AbstractContainerMenu {
    public void broadcastChanges() {}
}
