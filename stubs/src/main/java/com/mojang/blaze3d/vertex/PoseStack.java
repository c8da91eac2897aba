// Stand-in of the host (Mojang's blaze3d) for the launcher: plain code written from the mod's calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

/** A stack of affine transforms (3x4 matrices) applied to the vertices a renderer emits. */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() { poses.push(new Pose(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0})); }

    public void pushPose() { poses.push(new Pose(poses.peek().m.clone())); }
    public void popPose() { poses.pop(); }
    public Pose last() { return poses.peek(); }

    public void translate(double x, double y, double z) {
        float[] m = last().m;
        for (int r = 0; r < 3; r++) m[r * 4 + 3] += m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z;
    }

    public void scale(float x, float y, float z) {
        float[] m = last().m;
        for (int r = 0; r < 3; r++) { m[r * 4] *= x; m[r * 4 + 1] *= y; m[r * 4 + 2] *= z; }
    }

    /** One transform: rows of (a b c translation). */
    public static final class Pose {
        final float[] m;
        Pose(float[] m) { this.m = m; }
        public float[] transform(float x, float y, float z) {
            float[] out = new float[3];
            for (int r = 0; r < 3; r++) out[r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3];
            return out;
        }
    }
}
