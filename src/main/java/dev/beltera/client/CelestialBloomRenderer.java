/*
 * Draws a beam-and-halo effect from a CelestialAnimation.Frame and spawns matching particles.
 * submit first issues a beacon-style beam stretched to the frame's height. It then registers one
 * custom-geometry callback on the lightning render type that builds tilted rings, two spiral
 * ribbons, a ground ring and an eight-mark sigil, all out of quads. ring and line turn shapes into
 * quads, quad writes each quad twice, and polar places points on circles around the local origin.
 * particles is called separately: it recomputes the frame from the entity and thins its output by
 * distance and the particle setting.
 */
package dev.beltera.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.beltera.effect.BiomeArrivalEntity;
import dev.beltera.effect.CelestialAnimation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ParticleStatus;

public final class CelestialBloomRenderer {
    /**
     * Angular steps per ring; 48 steps make each ring quad span 7.5 degrees.
     */
    private static final int SEGMENTS = 48;
    private static final double TAU = Math.PI * 2.0;

    private CelestialBloomRenderer() {
    }

    public static void submit(CelestialAnimation.Frame frame, int color, float age, boolean complete,
                              PoseStack poses, SubmitNodeCollector collector) {
        // A null frame or non-positive energy draws nothing at all, neither beam nor geometry.
        if (frame == null || frame.energy() <= 0.0f) {
            return;
        }

        if (frame.height() > 0.01f && frame.radius() > 0.002f) {
            poses.pushPose();
            poses.translate(-0.5, frame.bottom(), -0.5);
            // The beam is drawn as a whole number of unit segments and then squashed on y so they
            // add up to the exact height; for example, height 5.3 gives 6 segments scaled by
            // 0.883.
            int segments = Math.max(1, (int)Math.ceil(frame.height()));
            poses.scale(1.0f, frame.height() / segments, 1.0f);
            BeaconRenderer.submitBeaconBeam(poses, collector, BeaconRenderer.BEAM_LOCATION,
                    1.0f, age, 0, segments, color, frame.radius(), frame.glowRadius());
            // The pop restores the pose, so the geometry below is drawn untranslated and unscaled.
            poses.popPose();
        }

        // The callback runs later with the captured frame and color, and every shape below goes
        // through the same vertex consumer.
        collector.submitCustomGeometry(poses, RenderTypes.lightning(), (pose, vertexConsumer) -> {
            float red = ((color >> 16) & 255) / 255.0f;
            float green = ((color >> 8) & 255) / 255.0f;
            float blue = (color & 255) / 255.0f;
            Color palette = new Color(red, green, blue);
            // The light tone blends each channel 15% toward white, so a channel of 0 becomes 0.15
            // and a channel of 1 stays 1.
            Color light = new Color(red * 0.85f + 0.15f, green * 0.85f + 0.15f, blue * 0.85f + 0.15f);
            double angle = frame.orbitAngle();
            // Ring tilt and offsets grow with beam height and reach full size at 4 blocks; a
            // height of 2 gives 0.5.
            float visualScale = Math.min(1.0f, frame.height() / 4.0f);
            float emitterSurface = 0.77f * visualScale;
            // Clamps the halo height inside the beam, with a margin of emitterSurface at both
            // ends; if the beam is shorter than twice that margin, the outer max wins and the ring
            // sits at bottom + emitterSurface.
            float ringY = Math.max(frame.bottom() + emitterSurface,
                    Math.min(frame.haloHeight(), frame.bottom() + frame.height() - emitterSurface));

            // The main halo tilts with the orbit angle, while the two rings below take -angle, so
            // their high points travel the other way.
            ring(pose, vertexConsumer, frame.haloRadius(), 0.055f, ringY, angle, 0.20f * visualScale,
                    frame.haloOpacity(), light);
            // Two inclined rings turning against the main halo.
            ring(pose, vertexConsumer, frame.haloRadius() * 1.24f, 0.12f, ringY - 0.45f * visualScale, -angle,
                    0.32f * visualScale, frame.haloOpacity() * 0.36f, palette);
            ring(pose, vertexConsumer, frame.haloRadius() * 0.76f, 0.045f, ringY + 0.45f * visualScale, -angle,
                    0.16f * visualScale, frame.haloOpacity() * 0.74f, light);

            // Ribbons stop at 18 blocks above the bottom, however tall the beam is.
            float visibleHeight = Math.min(frame.height(), 18.0f);
            if (visibleHeight > 0.05f) {
                for (int strand = 0; strand < 2; strand++) {
                    // Two ribbons, offset by half a turn, sit on opposite sides.
                    double phase = angle + strand * Math.PI;
                    for (int segment = 0; segment < 40; segment++) {
                        float progress = segment / 40.0f;
                        float next = (segment + 1) / 40.0f;
                        // Over 40 segments each ribbon winds through 1.75 full turns from bottom
                        // to top.
                        double a = phase + progress * TAU * 1.75;
                        double b = phase + next * TAU * 1.75;
                        // The ribbon radius swells from 0.85 at both ends to 1.23 at mid-height,
                        // where sin(progress*pi) peaks.
                        float radialA = 0.85f + 0.38f * (float)Math.sin(progress * Math.PI);
                        float radialB = 0.85f + 0.38f * (float)Math.sin(next * Math.PI);
                        Vec nearPoint = polar(a, radialA, frame.bottom() + progress * visibleHeight);
                        Vec farPoint = polar(b, radialB, frame.bottom() + next * visibleHeight);
                        // A radial vector of length 0.07, added and subtracted, gives each ribbon
                        // a flat width of 0.14.
                        Vec nearEdge = polar(a, 0.07f, 0.0f);
                        Vec farEdge = polar(b, 0.07f, 0.0f);
                        // Alpha peaks at energy*0.48 at mid-height and falls to 35% of that at the
                        // ends.
                        quad(pose, vertexConsumer, nearPoint.plus(nearEdge), nearPoint.minus(nearEdge),
                                farPoint.minus(farEdge), farPoint.plus(farEdge), light,
                                frame.energy() * 0.48f * (0.35f + 0.65f * (float)Math.sin(progress * Math.PI)));
                    }
                }
            }

            if (frame.ringOpacity() > 0.0f) {
                float radius = frame.ringRadius();
                float opacity = frame.ringOpacity();
                // Three flat ground layers (a wide faint band, a bright band and an inner band at
                // 81% radius) sit at heights 0.09 to 0.11, so they do not share one plane.
                ring(pose, vertexConsumer, radius, 0.65f, 0.09f, 0.0, 0.0f, opacity * 0.13f, palette);
                ring(pose, vertexConsumer, radius, 0.16f, 0.10f, 0.0, 0.0f, opacity, light);
                ring(pose, vertexConsumer, radius * 0.81f, 0.065f, 0.11f, 0.0, 0.0f, opacity * 0.58f, palette);
            }

            // The sigil circle widens from 2.6 to 3.4 once the effect is complete.
            float sigilRadius = complete ? 3.4f : 2.6f;
            ring(pose, vertexConsumer, sigilRadius, 0.035f, 0.12f, 0.0, 0.0f,
                    frame.energy() * 0.34f, palette);
            for (int mark = 0; mark < 8; mark++) {
                // The eight marks are 45 degrees apart and turn at 0.4 times the orbit speed.
                double markAngle = angle * 0.4 + mark * TAU / 8.0;
                Vec origin = polar(markAngle, sigilRadius, 0.13f);
                Vec radialUp = polar(markAngle, 0.38f, 0.0f);
                // Each mark is a diamond with a radial half-length of 0.38 and a tangential
                // half-width of 0.22, outlined by four lines.
                Vec tangent = polar(markAngle + Math.PI / 2.0, 0.22f, 0.0f);
                Vec top = origin.plus(radialUp);
                Vec right = origin.plus(tangent);
                Vec bottom = origin.minus(radialUp);
                Vec left = origin.minus(tangent);
                line(pose, vertexConsumer, top, right, 0.027f, light, frame.energy() * 0.72f);
                line(pose, vertexConsumer, right, bottom, 0.027f, light, frame.energy() * 0.72f);
                line(pose, vertexConsumer, bottom, left, 0.027f, light, frame.energy() * 0.72f);
                line(pose, vertexConsumer, left, top, 0.027f, light, frame.energy() * 0.72f);
                // A spoke runs from 52% to 76% of the sigil radius, pointing at each mark.
                line(pose, vertexConsumer, polar(markAngle, sigilRadius * 0.52f, 0.12f),
                        polar(markAngle, sigilRadius * 0.76f, 0.12f), 0.020f, palette,
                        frame.energy() * 0.40f);
            }
        });
    }

    /**
     * Builds an annulus from radius-width to radius+width. Each edge point is raised by
     * height*sin(angle+angleOffset), which tilts the ring, and angleOffset rotates where the high
     * side lies.
     */
    private static void ring(PoseStack.Pose pose, VertexConsumer vertexConsumer, float radius, float width,
                             float baseY, double angleOffset, float height, float alpha, Color color) {
        // Skipped when the inner radius would be zero or negative, or when it would be invisible.
        if (radius <= width || alpha <= 0.0f) {
            return;
        }
        for (int segment = 0; segment < SEGMENTS; segment++) {
            double a0 = segment * TAU / SEGMENTS;
            double a1 = (segment + 1) * TAU / SEGMENTS;
            float y0 = baseY + height * (float)Math.sin(a0 + angleOffset);
            float y1 = baseY + height * (float)Math.sin(a1 + angleOffset);
            Vec outer0 = polar(a0, radius + width, y0);
            Vec inner0 = polar(a0, radius - width, y0);
            Vec inner1 = polar(a1, radius - width, y1);
            Vec outer1 = polar(a1, radius + width, y1);
            quad(pose, vertexConsumer, outer0, inner0, inner1, outer1, color, alpha);
        }
    }

    /**
     * Draws a flat strip of total width 2*width between two points. The side offset is
     * perpendicular in the xz plane only, and the y of each end is kept as given.
     */
    private static void line(PoseStack.Pose pose, VertexConsumer vertexConsumer, Vec start, Vec end,
                             float width, Color color, float alpha) {
        float dx = end.x - start.x;
        float dz = end.z - start.z;
        float length = (float)Math.sqrt(dx * dx + dz * dz);
        // A near-zero horizontal length returns early, which also avoids dividing by zero when
        // normalising.
        if (length < 0.001f) {
            return;
        }
        Vec offset = new Vec(-dz / length * width, 0.0f, dx / length * width);
        quad(pose, vertexConsumer, start.plus(offset), start.minus(offset), end.minus(offset), end.plus(offset),
                color, alpha);
    }

    /**
     * The vertices are written forward and then in reverse, so the second copy has the opposite
     * winding and the quad shows from either side if back faces are culled.
     */
    private static void quad(PoseStack.Pose pose, VertexConsumer vertexConsumer, Vec v0, Vec v1, Vec v2, Vec v3,
                             Color color, float alpha) {
        point(pose, vertexConsumer, v0, color, alpha);
        point(pose, vertexConsumer, v1, color, alpha);
        point(pose, vertexConsumer, v2, color, alpha);
        point(pose, vertexConsumer, v3, color, alpha);
        point(pose, vertexConsumer, v3, color, alpha);
        point(pose, vertexConsumer, v2, color, alpha);
        point(pose, vertexConsumer, v1, color, alpha);
        point(pose, vertexConsumer, v0, color, alpha);
    }

    private static void point(PoseStack.Pose pose, VertexConsumer vertexConsumer, Vec vec,
                              Color color, float alpha) {
        vertexConsumer.addVertex(pose, vec.x, vec.y, vec.z).setColor(color.r, color.g, color.b, alpha);
    }

    /**
     * Angle 0 points along +x and pi/2 along +z, measured around the local y axis.
     */
    private static Vec polar(double angle, float radius, float y) {
        return new Vec((float)Math.cos(angle) * radius, y, (float)Math.sin(angle) * radius);
    }

    /**
     * Color channels range from 0 to 1, as produced from the packed RGB in submit.
     */
    private record Color(float r, float g, float b) {
    }

    private record Vec(float x, float y, float z) {
        Vec plus(Vec other) {
            return new Vec(x + other.x, y + other.y, z + other.z);
        }

        Vec minus(Vec other) {
            return new Vec(x - other.x, y - other.y, z - other.z);
        }
    }

    /**
     * Nothing spawns without a player, beyond 64 blocks, or with MINIMAL particles.
     */
    public static void particles(BiomeArrivalEntity entity) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.player.distanceToSqr(entity) > 64.0 * 64.0) {
            return;
        }
        ParticleStatus setting = client.options.particles().get();
        if (setting == ParticleStatus.MINIMAL) {
            return;
        }
        // In reduced mode (DECREASED setting or beyond 32 blocks), spawning happens only on even
        // ages and uses one strand instead of two.
        boolean reduced = setting == ParticleStatus.DECREASED
                || client.player.distanceToSqr(entity) > 32.0 * 32.0;
        if (reduced && entity.age() % 2 != 0) {
            return;
        }
        CelestialAnimation.Frame frame = CelestialAnimation.frame(entity.age(), entity.complete(),
                entity.beamHeight(), entity.ringRadius());
        if (frame.energy() <= 0.0f || frame.height() <= 0.01f) {
            return;
        }

        int strands = reduced ? 1 : 2;
        // The loop runs strands*2 times, 90 degrees apart: four emitters normally, two when
        // reduced.
        for (int strand = 0; strand < strands * 2; strand++) {
            double angle = frame.orbitAngle() + strand * Math.PI / 2.0;
            // Height climbs 0.21 per age tick and wraps every 12 blocks, capped at the beam
            // height; for example, age 100 on strand 1 gives (21+2.7)%12 = 11.7.
            double y = frame.bottom() + Math.min(frame.height(),
                    (entity.age() * 0.21 + strand * 2.7) % 12.0);
            entity.level().addParticle(ParticleTypes.END_ROD,
                    entity.getX() + Math.cos(angle), entity.getY() + y, entity.getZ() + Math.sin(angle),
                    0.0, 0.014, 0.0);
            if (frame.ringOpacity() > 0.0f) {
                double radius = frame.ringRadius();
                // Ring particles start at the ring radius and drift outward, faster for larger
                // radii.
                entity.level().addParticle(ParticleTypes.HAPPY_VILLAGER,
                        entity.getX() + Math.cos(angle) * radius, entity.getY() + 0.20,
                        entity.getZ() + Math.sin(angle) * radius,
                        Math.cos(angle) * radius * 0.003, 0.025, Math.sin(angle) * radius * 0.003);
            }
        }

        for (int strand = 0; strand < strands; strand++) {
            // Halo particles counter-rotate against the beam emitters, with one or two placed
            // opposite each other.
            double angle = -frame.orbitAngle() + strand * Math.PI;
            double x = Math.cos(angle) * frame.haloRadius();
            double z = Math.sin(angle) * frame.haloRadius();
            entity.level().addParticle(ParticleTypes.END_ROD,
                    entity.getX() + x, entity.getY() + frame.haloHeight(), entity.getZ() + z,
                    0.0, 0.007, 0.0);
        }
    }
}
