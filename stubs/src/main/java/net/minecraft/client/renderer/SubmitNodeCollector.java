// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Takes what renderers submit for a frame and records it: each submission and every vertex (position, colour). */
public class SubmitNodeCollector {
    @FunctionalInterface public interface CustomGeometryRenderer { void render(PoseStack.Pose pose, VertexConsumer vertices); }
    public record Submission(String renderType, int vertices) {}

    public final List<Submission> submissions = new ArrayList<>();
    public float[] positions = new float[3 * 1024];
    public int[] colors = new int[1024];
    public int vertexCount;

    public void submitCustomGeometry(PoseStack poses, String renderType, CustomGeometryRenderer renderer) {
        int before = vertexCount;
        // The renderer runs immediately inside this call, so its vertices are counted before the
        // submission is recorded. Minecraft's collector instead stores the submission and draws it
        // later in the frame.
        renderer.render(poses.last(), new VertexConsumer() {
            @Override public VertexConsumer addVertex(float x, float y, float z) {
                if (vertexCount == colors.length) { positions = Arrays.copyOf(positions, positions.length * 2); colors = Arrays.copyOf(colors, colors.length * 2); }
                positions[vertexCount * 3] = x; positions[vertexCount * 3 + 1] = y; positions[vertexCount * 3 + 2] = z;
                colors[vertexCount++] = 0xFFFFFFFF;
                return this;
            }
            @Override public VertexConsumer setColor(float r, float g, float b, float a) {
                colors[vertexCount - 1] = channel(a) << 24 | channel(r) << 16 | channel(g) << 8 | channel(b);
                return this;
            }
        });
        submissions.add(new Submission(renderType, vertexCount - before));
    }

    private static int channel(float value) { return Math.round(Math.clamp(value, 0F, 1F) * 255); }

    public void clear() { submissions.clear(); vertexCount = 0; }
}
