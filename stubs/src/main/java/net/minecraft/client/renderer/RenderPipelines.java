// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.renderer;

/** Named drawing pipelines; the stand-in only names them. */
public final class RenderPipelines {
    private RenderPipelines() {}
    public static final String GUI_TEXTURED = "gui_textured";
}
