/*
 * Draws the biome arrival effect entity and spawns its particles. Each frame, extractRenderState
 * copies the entity's flags into a State and computes one animation frame. submit then picks a
 * path from the same flags. Super boom takes precedence over experimental, and the default path
 * draws a scaled beacon beam plus three flat rings. particles is the client tick hook that
 * BelteRaClient assigns to BiomeArrivalEntity.clientTick. It branches in the same order and limits
 * the default particles to nearby players.
 */
package dev.beltera.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.beltera.effect.ArrivalAnimation;
import dev.beltera.effect.BiomeArrivalEntity;
import dev.beltera.effect.CelestialAnimation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.particles.ParticleTypes;

public final class BiomeArrivalRenderer extends EntityRenderer<BiomeArrivalEntity, BiomeArrivalRenderer.State> {
    /**
     * At most one of frame and celestialFrame is filled, chosen by the flags, and neither is
     * filled for super boom, so submit must test the flags in the same order.
     */
    public static final class State extends EntityRenderState {
        ArrivalAnimation.Frame frame;
        CelestialAnimation.Frame celestialFrame;
        boolean experimental;
        boolean superBoom;
        int tint;
        boolean complete;
    }

    public BiomeArrivalRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected boolean affectedByCulling(BiomeArrivalEntity entity) {
        return false;
    }

    @Override
    public void extractRenderState(
        BiomeArrivalEntity entity,
        State state,
        float delta
    ) {
        super.extractRenderState(entity, state, delta);
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        // Uses the entity's animation age with the partial tick, so every animation sees a
        // smoothly interpolated time.
        state.ageInTicks = entity.animationAge(delta);
        state.complete = entity.complete();
        state.experimental = entity.experimental();
        state.tint = entity.tint();
        state.superBoom = entity.superBoom();
        // The super boom path needs only ageInTicks, so no frame is computed.
        if (state.superBoom) {
            return;
        }
        if (state.experimental) {
            state.celestialFrame = CelestialAnimation.frame(
                state.ageInTicks,
                state.complete,
                entity.beamHeight(),
                entity.ringRadius()
            );
        } else {
            state.frame = ArrivalAnimation.frame(
                state.ageInTicks,
                state.complete,
                entity.beamHeight(),
                entity.ringRadius()
            );
        }
    }

    @Override
    public void submit(
        State state,
        PoseStack poses,
        SubmitNodeCollector collector,
        CameraRenderState camera
    ) {
        if (state.superBoom) {
            SuperBoomRenderer.submit(state.ageInTicks, poses, collector);
            return;
        }
        if (state.experimental) {
            CelestialBloomRenderer.submit(
                state.celestialFrame,
                state.tint,
                state.ageInTicks,
                state.complete,
                poses,
                collector
            );
            return;
        }
        ArrivalAnimation.Frame frame = state.frame;
        // A missing frame or zero radius means nothing of the default effect is visible this
        // frame.
        if (frame == null || frame.radius() <= 0.0F) {
            return;
        }
        // A very short or thin beam is skipped, but the rings below are still drawn.
        if (frame.height() > 0.01F && frame.radius() > 0.002F) {
            poses.pushPose();
            // Shifts half a block on x and z so the beacon beam, which is drawn for a
            // block-cornered origin, is centred on the entity.
            poses.translate(-0.5, frame.bottom(), -0.5);
            // The beam is built from whole segments and then squashed back. For example, height
            // 5.3 gives 6 segments and a y scale of 5.3/6 ≈ 0.883, so the beam spans exactly 5.3
            // blocks.
            int height = Math.max(1, (int) Math.ceil(frame.height()));
            poses.scale(1.0F, frame.height() / height, 1.0F);
            // The colour switches to the lighter tint once the entity reports completion.
            BeaconRenderer.submitBeaconBeam(
                poses,
                collector,
                BeaconRenderer.BEAM_LOCATION,
                1.0F,
                state.ageInTicks,
                0,
                height,
                state.complete ? 0xFFACFFDC : 0xFF80E8CF,
                frame.radius(),
                frame.glowRadius()
            );
            poses.popPose();
        }
        if (frame.ringOpacity() > 0.0F) {
            // Three layered bands: a wide faint halo (half-width 0.52, 18% of the ring opacity),
            // the main band (0.20, full opacity) and an inner band at 78% of the radius (0.10,
            // 45%).
            collector.submitCustomGeometry(
                poses,
                RenderTypes.lightning(),
                (pose, vertices) -> {
                    ring(pose, vertices, frame.ringRadius(), 0.52F, frame.ringOpacity() * 0.18F);
                    ring(pose, vertices, frame.ringRadius(), 0.20F, frame.ringOpacity());
                    ring(pose, vertices, frame.ringRadius() * 0.78F, 0.10F, frame.ringOpacity() * 0.45F);
                }
            );
        }
    }

    /**
     * Builds the band from 64 quads, each spanning π/32 radians, so together they close the full
     * 2π circle. width is a half-width, so the band runs from radius − width to radius + width.
     * Each quad's vertices go outer, inner, inner, outer across two adjacent angles.
     */
    private static void ring(
        PoseStack.Pose pose,
        VertexConsumer vertices,
        float radius,
        float width,
        float alpha
    ) {
        for (int i = 0; i < 64; i++) {
            double a = Math.PI * i / 32.0;
            double b = Math.PI * (i + 1) / 32.0;
            point(pose, vertices, a, radius + width, alpha);
            point(pose, vertices, a, radius - width, alpha);
            point(pose, vertices, b, radius - width, alpha);
            point(pose, vertices, b, radius + width, alpha);
        }
    }

    /**
     * Every vertex lies flat at y 0.08 above the entity origin in one fixed mint colour; only
     * alpha varies.
     */
    private static void point(
        PoseStack.Pose pose,
        VertexConsumer vertices,
        double angle,
        float radius,
        float alpha
    ) {
        vertices.addVertex(
            pose,
            (float) Math.cos(angle) * radius,
            0.08F,
            (float) Math.sin(angle) * radius
        ).setColor(0.50F, 1.0F, 0.78F, alpha);
    }

    public static void particles(BiomeArrivalEntity entity) {
        if (entity.superBoom()) {
            SuperBoomRenderer.tick(entity);
            return;
        }
        if (entity.experimental()) {
            CelestialBloomRenderer.particles(entity);
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // 4096 is 64 squared, so the default particles appear only for a player within 64 blocks.
        if (mc.player == null
            || mc.player.distanceToSqr(entity) > 4096.0) {
            return;
        }
        ArrivalAnimation.Frame frame = ArrivalAnimation.frame(
            entity.age(),
            entity.complete(),
            entity.beamHeight(),
            entity.ringRadius()
        );
        if (frame.radius() <= 0.0F || frame.height() <= 0.01F) {
            return;
        }
        // Four strands a quarter turn apart rotate by 0.20 rad per tick. Each climbs 0.14 per
        // tick, offset by 1.6 per strand, wrapping every 8 blocks and capped at the beam height.
        // For example, at age 50 strand 1 sits (7 + 1.6) % 8 = 0.6 above the bottom.
        for (int i = 0; i < 4; i++) {
            double angle = entity.age() * 0.20 + Math.PI * i / 2.0;
            double y = frame.bottom()
                + Math.min(frame.height(), (entity.age() * 0.14 + i * 1.6) % 8.0);
            entity.level().addParticle(
                ParticleTypes.END_ROD,
                entity.getX() + Math.cos(angle) * 0.6,
                entity.getY() + y,
                entity.getZ() + Math.sin(angle) * 0.6,
                0.0,
                0.018,
                0.0
            );
            // Ring particles spawn on even ages only, drifting outward at 0.005 times their
            // offset, and switch to fireworks once complete.
            if (frame.ringOpacity() > 0.0F && entity.age() % 2 == 0) {
                double x = Math.cos(angle) * frame.ringRadius();
                double z = Math.sin(angle) * frame.ringRadius();
                entity.level().addParticle(
                    entity.complete()
                        ? ParticleTypes.FIREWORK
                        : ParticleTypes.HAPPY_VILLAGER,
                    entity.getX() + x,
                    entity.getY() + 0.2,
                    entity.getZ() + z,
                    x * 0.005,
                    0.04,
                    z * 0.005
                );
            }
        }
    }
}
