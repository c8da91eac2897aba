// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.renderer.rendertype;

/** Render types by name; geometry is recorded, not drawn, so a name is all a type carries. */
public final class RenderTypes {
    private RenderTypes() {}
    public static String lightning() { return "lightning"; }
}
