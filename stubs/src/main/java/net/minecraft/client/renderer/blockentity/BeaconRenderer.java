// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;

/** The beacon beam: a square column (and a fainter, wider glow) centred in the block cell, from yOffset up height blocks. */
public class BeaconRenderer {
    public static final Identifier BEAM_LOCATION = Identifier.withDefaultNamespace("textures/entity/beacon_beam.png");

    public static void submitBeaconBeam(PoseStack poses, SubmitNodeCollector collector, Identifier texture, float scale, float time,
            int yOffset, int height, int color, float radius, float glowRadius) {
        collector.submitCustomGeometry(poses, "beacon_beam", (pose, vertices) -> {
            column(pose, vertices, radius * scale, yOffset, yOffset + height, color, 1F);
            column(pose, vertices, glowRadius * scale, yOffset, yOffset + height, color, .125F);
        });
    }

    private static void column(PoseStack.Pose pose, VertexConsumer vertices, float r, float bottom, float top, int color, float alpha) {
        float[][] corners = {{.5F - r, .5F - r}, {.5F + r, .5F - r}, {.5F + r, .5F + r}, {.5F - r, .5F + r}};
        for (int side = 0; side < 4; side++) {
            float[] a = corners[side], b = corners[(side + 1) % 4];
            for (float[] v : new float[][] {{a[0], bottom, a[1]}, {a[0], top, a[1]}, {b[0], top, b[1]}, {b[0], bottom, b[1]}})
                vertices.addVertex(pose, v[0], v[1], v[2]).setColor((color >> 16 & 255) / 255F, (color >> 8 & 255) / 255F, (color & 255) / 255F, alpha);
        }
    }
}
