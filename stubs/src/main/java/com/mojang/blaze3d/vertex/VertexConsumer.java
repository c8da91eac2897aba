// Stand-in of the host (Mojang's blaze3d) for the launcher: plain code written from the mod's calls.
package com.mojang.blaze3d.vertex;

/** Takes the vertices of a renderer's geometry; the stand-in's consumers record them. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);
    VertexConsumer setColor(float red, float green, float blue, float alpha);

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        float[] at = pose.transform(x, y, z);
        return addVertex(at[0], at[1], at[2]);
    }
}
