// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world;

/** The outcome of using an item or a block. */
public enum InteractionResult {
    SUCCESS, SUCCESS_SERVER, CONSUME, FAIL, PASS;
    public boolean consumesAction() { return this == SUCCESS || this == SUCCESS_SERVER || this == CONSUME; }
}
