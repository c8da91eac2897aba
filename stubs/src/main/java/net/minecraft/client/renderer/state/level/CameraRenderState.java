// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.renderer.state.level;

/** The camera of a frame: eye position and rotation. */
public class CameraRenderState {
    public double x, y, z;
    public float yRot, xRot;
}
