/*
 * Stages a client-only crystal explosion effect. play spawns a local BiomeArrivalEntity ahead of
 * the player and tilts the camera up toward a point 18 blocks above it; the weak reference in
 * current allows only one live effect per level at a time. submit rebuilds every shape each frame
 * from the entity's age via SuperBoomAnimation.frame: a faceted shell, spiral strands, a
 * shockwave, aurora curtains, meteors and sparks, all centred 18 blocks above the entity. tick
 * takes the same entity per game tick and fires sounds and particles at fixed ages. Every shape is
 * drawn through line, triangle or quad.
 */
package dev.beltera.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.beltera.BelteRa;
import dev.beltera.effect.BiomeArrivalEntity;
import dev.beltera.effect.SuperBoomAnimation;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * A client-side crystal supernova. All motion is derived from the arrival entity's
 * continuous age.
 */
public final class SuperBoomRenderer {
	private static final double TAU = Math.PI * 2.0D;
	/**
	 * Golden angle in radians (about 2.40), used to spread strands, meteors and sphere points
	 * evenly around the vertical axis.
	 */
	private static final double GOLDEN = Math.PI * (3.0D - Math.sqrt(5.0D));
	/**
	 * Opaque ARGB palette; indexes are taken modulo 5.
	 */
	private static final int[] COLORS = {0xFF4BE6FF, 0xFFFF68DB, 0xFFFFCD66, 0xFF82FFB8, 0xFF9681FF};
	private static final float PHI = (float)((1.0D + Math.sqrt(5.0D)) / 2.0D);
	/**
	 * Twelve icosahedron vertices built from golden-ratio rectangles. Each has length sqrt(1 +
	 * PHI²) ≈ 1.90, so submit normalizes them with unit() before use.
	 */
	private static final Vec[] ICO = {
		new Vec(-1, PHI, 0), new Vec(1, PHI, 0), new Vec(-1, -PHI, 0), new Vec(1, -PHI, 0),
		new Vec(0, -1, PHI), new Vec(0, 1, PHI), new Vec(0, -1, -PHI), new Vec(0, 1, -PHI),
		new Vec(PHI, 0, -1), new Vec(PHI, 0, 1), new Vec(-PHI, 0, -1), new Vec(-PHI, 0, 1)
	};
	/**
	 * Twenty triangles, each a triple of ICO indexes.
	 */
	private static final int[][] FACES = {
		{0,11,5},{0,5,1},{0,1,7},{0,7,10},{0,10,11},{1,5,9},{5,11,4},{11,10,2},
		{10,7,6},{7,1,8},{3,9,4},{3,4,2},{3,2,6},{3,6,8},{3,8,9},{4,9,5},
		{2,4,11},{6,2,10},{8,6,7},{9,8,1}
	};
	/**
	 * Client-side entity ids counting down from a large negative value; play skips any id already
	 * taken in the level.
	 */
	private static int nextId = -31_000_000;
	/**
	 * Holds the last spawned effect without keeping it alive; get() returns null before the first
	 * play.
	 */
	private static WeakReference<BiomeArrivalEntity> current = new WeakReference<>(null);
	private SuperBoomRenderer() {}
	static BiomeArrivalEntity active() { return current.get(); }
	/**
	 * Returns false, spawning nothing, without a level or player, or while the previous effect is
	 * unremoved in the same level.
	 */
	public static boolean play(Minecraft mc) {
		if (mc.level == null || mc.player == null) return false;
		BiomeArrivalEntity active = current.get();
		if (active != null && !active.isRemoved() && active.level() == mc.level) return false;
		// Horizontal facing from yaw alone. The site is 28 blocks ahead, then 12 if that chunk is
		// unloaded, then the player's own block.
		Vec3 forward = Vec3.directionFromRotation(0, mc.player.getYRot());
		double x = mc.player.getX() + forward.x * 28.0D;
		double z = mc.player.getZ() + forward.z * 28.0D;
		BlockPos site = BlockPos.containing(x, mc.player.getY(), z);
		if (!mc.level.hasChunkAt(site)) {
			x = mc.player.getX() + forward.x * 12.0D;
			z = mc.player.getZ() + forward.z * 12.0D;
			site = BlockPos.containing(x, mc.player.getY(), z);
			if (!mc.level.hasChunkAt(site)) {
				x = mc.player.getX();
				z = mc.player.getZ();
				site = mc.player.blockPosition();
			}
		}
		// With skylight the effect sits on the WORLD_SURFACE height at the site; otherwise it sits
		// at the player's feet height.
		double y = mc.level.dimensionType().hasSkyLight()
			? mc.level.getHeight(Heightmap.Types.WORLD_SURFACE, site.getX(), site.getZ())
			: mc.player.getY();
		active = new BiomeArrivalEntity(BelteRa.BIOME_ARRIVAL.get(), mc.level);
		while (mc.level.getEntity(nextId) != null) nextId--;
		active.setId(nextId--);
		active.setPos(x, y, z);
		// Copies the new position into the previous-position fields so the first rendered frame
		// does not interpolate from the entity's earlier position.
		active.setOldPosAndRot();
		active.initialize(false, 48.0F, 24.0F, true, COLORS[0]);
		active.markSuperBoom();
		mc.level.addEntity(active);
		current = new WeakReference<>(active);
		// Pitch aims the eyes at the shell centre, with horizontal distance floored at 8. Example:
		// eye y 70, site y 64, distance 28 gives atan2(12, 28) ≈ 23.2°, so the pitch is -23.2,
		// looking up. Setting xRotO too prevents a frame of interpolation from the old pitch.
		float pitch = -(float)Math.toDegrees(Math.atan2(y + 18.0D - mc.player.getEyeY(), Math.max(8.0D, Math.hypot(x - mc.player.getX(), z - mc.player.getZ()))));
		mc.player.setXRot(pitch);
		mc.player.xRotO = pitch;
		BelteRa.LOG.info("BELTERA SUPER BOOM: crystal supernova started");
		return true;
	}
	public static void submit(float age, PoseStack poses, SubmitNodeCollector collector) {
		SuperBoomAnimation.Frame f = SuperBoomAnimation.frame(age);
		// Draws nothing once the animation has faded out.
		if (f.fade() <= 0.0F) return;
		collector.submitCustomGeometry(poses, RenderTypes.lightning(), (pose, v) -> {
			// Brightness ramps in over the first 12 ticks and drops to 15% as blast reaches 1.
			// Example: age 6, fade 1, blast 0 gives 0.5.
			float base = Math.min(1.0F, age / 12.0F) * f.fade() * (1.0F - 0.85F * f.blast());
			float turn = age * 0.013F + f.collapse() * 2.0F;
			for (int i = 0; i < FACES.length; i++) {
				Vec a = ICO[FACES[i][0]].unit(), b = ICO[FACES[i][1]].unit(), c = ICO[FACES[i][2]].unit();
				Vec face = a.plus(b).plus(c).scale(1.0F / 3.0F);
				Vec dir = face.unit();
				// Before assembly completes, each face sits 2 to 8 blocks out along its normal,
				// and sin(i * 2.7) gives each face its own distance. blast then pushes faces up to
				// 12 further.
				float burst = (1.0F - f.assembly()) * (5.0F + 3.0F * (float)Math.sin(i * 2.7D));
				Vec offset = dir.scale(burst + f.blast() * 12.0F);
				// Each corner is pulled 11% toward its face centroid, leaving visible gaps between
				// facets.
				float width = f.shellRadius() * 0.89F;
				Vec pa = face.scale(f.shellRadius()).plus(a.minus(face).scale(width)).plus(offset);
				Vec pb = face.scale(f.shellRadius()).plus(b.minus(face).scale(width)).plus(offset);
				Vec pc = face.scale(f.shellRadius()).plus(c.minus(face).scale(width)).plus(offset);
				// Spins all faces by turn; the per-face roll shrinks to zero as assembly reaches
				// 1. The result is lifted to the shell centre.
				pa = rotate(pa, turn, i * 0.08F * (1.0F - f.assembly())).plus(new Vec(0, 18, 0));
				pb = rotate(pb, turn, i * 0.08F * (1.0F - f.assembly())).plus(new Vec(0, 18, 0));
				pc = rotate(pc, turn, i * 0.08F * (1.0F - f.assembly())).plus(new Vec(0, 18, 0));
				int col = COLORS[i % COLORS.length];
				triangle(pose, v, pa, pb, pc, base * 0.30F, col);
				line(pose, v, pa, pb, 0.10F, base, col);
				line(pose, v, pb, pc, 0.10F, base, col);
				line(pose, v, pc, pa, 0.10F, base, col);
			}
			if (age < SuperBoomAnimation.RUPTURE) {
				// 16 strands of 12 segments each. Width and alpha grow with p0, so each strand is
				// faint at its wide outer start and bright near the core. A diamond rides each
				// strand at the wrapped position travel.
				for (int s = 0; s < 16; s++) {
					for (int j = 0; j < 12; j++) {
						float p0 = j / 12.0F, p1 = (j + 1) / 12.0F;
						Vec a = spiral(s, p0, age, f.collapse());
						Vec b = spiral(s, p1, age, f.collapse());
						line(pose, v, a, b, 0.035F + 0.045F * p0, base * p0 * 0.80F, COLORS[s % 5]);
					}
					float travel = (age * 0.017F + s * 0.11F) % 1.0F;
						diamond(pose, v, spiral(s, travel, age, f.collapse()), 0.25F, base, COLORS[s % 5]);
				}
			}
			float impact = age - SuperBoomAnimation.RUPTURE;
			if (impact >= 0 && impact < 44.0F) {
				// The shockwave lasts 44 ticks after RUPTURE. Exponent 0.6 makes it grow fast
				// early: impact 11 gives 2 + 35 * 0.25^0.6 ≈ 17.2.
				float r = 2.0F + 35.0F * (float)Math.pow(impact / 44.0F, 0.6D);
				float fade = (1.0F - impact / 44.0F) * f.fade();
				for (int i = 0; i < 64; i++) {
					Vec d = fibonacci(i, 64);
					// Spike tips reach 0.7 to 1.0 of r and bases sit at 0.14 r. Each side offset
					// is perpendicular to the spike direction and the vertical.
					Vec tip = d.scale(r * (0.7F + 0.3F * (float)Math.sin(i * 8.3D))).plus(new Vec(0,18,0));
					Vec b = d.scale(r * 0.14F).plus(new Vec(0,18,0));
					Vec side = d.cross(new Vec(0,1,0)).unit().scale(0.35F + r * 0.025F);
					triangle(pose, v, b.plus(side), b.minus(side), tip, fade * 0.65F, COLORS[i % 5]);
					line(pose, v, b, tip, 0.05F, fade, 0xFFFFFFFF);
				}
					// Three perpendicular rings, 80 segments each, at the shockwave radius.
					for (int axis = 0; axis < 3; axis++) {
						for (int j = 0; j < 80; j++) {
							Vec a = circle(j * TAU / 80.0D, r, axis);
							Vec b = circle((j + 1) * TAU / 80.0D, r, axis);
							line(pose, v, a.plus(new Vec(0, 18, 0)), b.plus(new Vec(0, 18, 0)), 0.12F, fade * 0.65F, COLORS[axis]);
						}
					}
			}
			if (f.aurora() > 0.0F) {
				// Three curtains of 96 columns. Each colour fades between neighbouring palette
				// entries over runs of 20 columns, and sin(p0 * π) makes both ends of a curtain
				// transparent.
				for (int curtain = 0; curtain < 3; curtain++) {
					for (int j = 0; j < 96; j++) {
						float p0 = j / 96.0f, p1 = (j + 1) / 96.0f;
						Vec b0 = aurora(p0, curtain, age), b1 = aurora(p1, curtain, age);
						float h = (4.0f + 5.0f * (float)Math.sin(p0 * Math.PI)) * f.aurora();
						int col = blend(COLORS[(j / 20 + curtain) % 5], COLORS[(j / 20 + curtain + 1) % 5], (j % 20) / 20.0f);
						float a = f.aurora() * (float)Math.sin(p0 * Math.PI);
						quad(pose, v, b0, b1, b1.plus(new Vec(0, h, 0)), b0.plus(new Vec(0, h, 0)), a * 0.18f, col);
						line(pose, v, b0, b1, 0.12f, a * 0.70f, col);
						line(pose, v, b0.plus(new Vec(0, h, 0)), b1.plus(new Vec(0, h, 0)), 0.045f, a * 0.45f, col);
					}
				}
			}
			// 32 meteors start 3 ticks apart from age 112, each flying for 48 ticks: the last runs
			// from age 205 to 253.
			if (age >= 112.0F)
				for (int i = 0; i < 32; i++) {
					float local = (age - 112.0F - i * 3) / 48.0F;
					if (local < 0 || local > 1) continue;
					Vec p = meteor(i, local);
					int col = COLORS[i % 5];
					diamond(pose, v, p, 0.32F * (1.0F - local * 0.6F), f.fade(), col);
					for (int tail = 0; tail < 8; tail++) {
						// Eight tail segments, each 0.013 of the flight behind the last, clamped
						// at the launch point.
						float l0 = Math.max(0.0f, local - tail * 0.013f), l1 = Math.max(0.0f, local - (tail + 1) * 0.013f);
						line(pose, v, meteor(i, l0), meteor(i, l1), 0.12f * (1.0f - tail / 8.0f), f.fade() * (1.0f - tail / 8.0f), col);
					}
					// In the final 20% of flight, six rays open to radius 2 and rise 1 while
					// fading.
					if (local > 0.8f) {
						float burst = (local - 0.8f) * 5.0f;
						for (int ray = 0; ray < 6; ray++) {
							Vec tip = p.plus(polar(ray * TAU / 6.0D, burst * 2.0f, burst));
							line(pose, v, p, tip, 0.05f, (1.0f - burst) * f.fade(), col);
						}
					}
				}
			// After age 100, 48 sparks sit on a sphere of radius 9 to 17 that turns slowly and
			// sinks 0.025 blocks per tick.
			if (age > 100.0F)
				for (int i = 0; i < 48; i++) {
					Vec d = fibonacci(i, 48).scale(9.0F + 8.0F * f.blast());
					d = rotate(d, age * 0.005F, 0.0F).plus(new Vec(0, 18 - (age - 100.0F) * 0.025F, 0));
					diamond(pose, v, d, 0.12F + 0.08F * (float)Math.sin(age * 0.08D + i), f.fade() * 0.7F, COLORS[i % 5]);
				}
		});
	}


	/**
	 * Arc spanning 1.8π around the centre. Each later curtain is rotated 0.3 rad and sits 3 blocks
	 * wider and 4 higher, with a ±2 radius and ±3 height wobble.
	 */
	private static Vec aurora(float p, int curtain, float age) {
		double angle = (p - 0.5D) * Math.PI * 1.8D + curtain * 0.3D;
		float radius = 19 + curtain * 3 + 2 * (float)Math.sin(p * TAU * 2.0D + age * 0.025D);
		return polar(angle, radius, 15 + curtain * 4 + 3 * (float)Math.sin(p * TAU * 2.0D + age * 0.045D + curtain));
	}
	/**
	 * Each meteor keeps a golden-angle heading, moves out from radius 5 to 22, and drops
	 * quadratically from about 27 to about 2.
	 */
	private static Vec meteor(int i, float p) {
		double angle = i * GOLDEN;
		float radius = 5.0F + 17.0F * p;
		return polar(angle + radius * 0.008D, radius, 27.0F - 25.0F * p * p + 3.0F * (float)Math.sin(angle));
	}
	/**
	 * Sounds fire only on exact age matches, so each one plays once per effect. Chimes play at
	 * ages 124, 140, …, 204, six in all, with pitch rising from 0.8 to 1.6.
	 */
	public static void tick(BiomeArrivalEntity entity) {
		int age = entity.age();
		if (age == 1) sound(entity, SoundEvents.ENCHANTMENT_TABLE_USE, 1.2F, 0.55F);
		if (age == 24) sound(entity, SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.2F, 0.65F);
		if (age == 52) sound(entity, SoundEvents.WARDEN_HEARTBEAT, 1.5F, 0.80F);
		if (age == 72) sound(entity, SoundEvents.GLASS_BREAK, 1.3F, 0.65F);
		if (age == SuperBoomAnimation.RUPTURE) {
			sound(entity, SoundEvents.WARDEN_SONIC_BOOM, 1.1F, 0.7F);
			sound(entity, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.3F, 0.9F);
		}
		if (age == 104) sound(entity, SoundEvents.END_PORTAL_SPAWN, 0.7F, 1.4F);
		if (age >= 124 && age <= 204 && age % 16 == 12) {
			sound(entity, SoundEvents.FIREWORK_ROCKET_BLAST, 0.65F, 1.25F);
			sound(entity, SoundEvents.NOTE_BLOCK_CHIME.value(), 1.0F, 0.8F + (age - 124) / 100.0F);
		}
		if (age == 224) sound(entity, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2F, 1.4F);
		Minecraft mc = Minecraft.getInstance();
		// Particles are skipped beyond 96 blocks (9216 = 96²) or under the minimal setting; the
		// decreased setting emits 4 per tick instead of 12.
		if (mc.player == null || mc.player.distanceToSqr(entity) > 9216.0D || mc.options.particles().get() == ParticleStatus.MINIMAL) return;
		int dense = mc.options.particles().get() == ParticleStatus.DECREASED ? 4 : 12;
		if (age < SuperBoomAnimation.RUPTURE) for (int i = 0; i < dense / 2; i++) {
			Vec p = spiral(i, (age * 0.017F + i * 0.17F) % 1.0F, age, SuperBoomAnimation.frame(age).collapse());
			entity.level().addParticle(ParticleTypes.END_ROD, entity.getX() + p.x, entity.getY() + p.y, entity.getZ() + p.z, 0, 0.015D, 0);
		}
		else if (age < 220) {
			for (int i = 0; i < dense; i++) {
				// Indexes advance by 3 per tick through a 64-point sphere, while the shell radius
				// grows 0.1 blocks per tick from 2.
				Vec d = fibonacci(((age * 3 + i) % 64), 64);
				Vec p = d.scale(2.0F + (age - SuperBoomAnimation.RUPTURE) * 0.100F).plus(new Vec(0,18,0));
				entity.level().addParticle(i % 3 == 0 ? ParticleTypes.FIREWORK : ParticleTypes.END_ROD, entity.getX() + p.x, entity.getY() + p.y, entity.getZ() + p.z, d.x * 0.12D, -0.04D, d.z * 0.12D);
			}
			if (age == 85) entity.level().addParticle(ParticleTypes.EXPLOSION_EMITTER, entity.getX(), entity.getY() + 18.0D, entity.getZ(), 0, 0, 0);
		}
		if (age == 259) BelteRa.LOG.info("BELTERA SUPER BOOM: crystal supernova completed");
	}
	/**
	 * Plays 12 blocks above the entity with no distance delay. The cast requires the entity to
	 * live in a ClientLevel.
	 */
	private static void sound(BiomeArrivalEntity entity, SoundEvent sound, float volume, float pitch) {
		((ClientLevel)entity.level()).playLocalSound(entity.getX(), entity.getY() + 12.0D, entity.getZ(), sound, SoundSource.BLOCKS, volume, pitch, false);
	}
	/**
	 * Strands are spaced by the golden angle, rotate 0.02 rad per tick, and wind one full turn
	 * along p. The radius shrinks from 17.6 (collapse 0) or 7.6 (collapse 1) at p = 0 down to 0.6
	 * at p = 1.
	 */
	private static Vec spiral(int strand, float p, float age, float collapse) {
		double angle = strand * GOLDEN + age * 0.020D + p * TAU;
		float radius = (1.0F - p) * (17.0F - 10.0F * collapse) + 0.6F;
		return polar(angle, radius, 18.0F + (1.0F - p) * 9.0F * (float)Math.sin(strand * GOLDEN));
	}
	/**
	 * Point on a horizontal circle of the given radius at height y.
	 */
	private static Vec polar(double angle, float radius, float y) {
		return new Vec((float)Math.cos(angle) * radius, y, (float)Math.sin(angle) * radius);
	}
	/**
	 * Yaw about the vertical axis, then roll about Z using the already-yawed x.
	 */
	private static Vec rotate(Vec v, float yaw, float roll) {
		float x = v.x * (float)Math.cos(yaw) - v.z * (float)Math.sin(yaw);
		float z = v.x * (float)Math.sin(yaw) + v.z * (float)Math.cos(yaw);
		return new Vec(x * (float)Math.cos(roll) - v.y * (float)Math.sin(roll), x * (float)Math.sin(roll) + v.y * (float)Math.cos(roll), z);
	}
	/**
	 * Near-even points on a unit sphere: y steps from near 1 to near -1, and the ring radius is
	 * sqrt(1 - y²). Example: i 0 of 64 gives y ≈ 0.984 and radius ≈ 0.177.
	 */
	private static Vec fibonacci(int i, int total) {
		float y = 1.0F - 2.0F * (i + 0.5F) / total;
		float radius = (float)Math.sqrt(1.0F - y * y);
		return polar(i * GOLDEN, radius, y);
	}
	/**
	 * Axis 0 draws in the XY plane, 1 in XZ, and 2 in YZ.
	 */
	private static Vec circle(double angle, float radius, int axis) {
		float c = (float)Math.cos(angle) * radius;
		float s = (float)Math.sin(angle) * radius;
		return axis == 0 ? new Vec(c, s, 0) : axis == 1 ? new Vec(c, 0, s) : new Vec(0, c, s);
	}
	/**
	 * Linear mix of each RGB channel; the result is always opaque. Example: red 75 and 255 at p
	 * 0.5 gives 165.
	 */
	private static int blend(int a, int b, float p) {
		int r = (int)(((a >> 16) & 255) * (1.0f - p) + ((b >> 16) & 255) * p);
		int g = (int)(((a >> 8) & 255) * (1.0f - p) + ((b >> 8) & 255) * p);
		int bl = (int)((a & 255) * (1.0f - p) + (b & 255) * p);
		return 0xFF000000 | (r << 16) | (g << 8) | bl;
	}
	/**
	 * Double pyramid: tips 1.7 s above and below a square of half-width s, with the lower half at
	 * 55% alpha.
	 */
	private static void diamond(PoseStack.Pose p, VertexConsumer v, Vec c, float s, float a, int col) {
		Vec top = c.plus(new Vec(0, s * 1.7F, 0)), bot = c.plus(new Vec(0, -s * 1.7F, 0));
		for (int i = 0; i < 4; i++) {
			Vec b = c.plus(polar(i * Math.PI / 2.0D, s, 0));
			Vec d = c.plus(polar((i + 1) * Math.PI / 2.0D, s, 0));
			triangle(p, v, top, b, d, a, col); triangle(p, v, bot, d, b, a * 0.55F, col);
		}
	}
	/**
	 * Flat ribbon of half-width w. The side is taken from world up, or from X when the segment is
	 * near vertical, so the cross product never vanishes.
	 */
	private static void line(PoseStack.Pose p, VertexConsumer v, Vec a, Vec b, float w, float alpha, int col) {
		Vec direction = b.minus(a).unit();
		Vec side = direction.cross(Math.abs(direction.y) > 0.95D ? new Vec(1, 0, 0) : new Vec(0, 1, 0)).unit().scale(w);
		quad(p, v, a.plus(side), a.minus(side), b.minus(side), b.plus(side), alpha, col);
	}
	/**
	 * A degenerate quad with c repeated.
	 */
	private static void triangle(PoseStack.Pose p, VertexConsumer v, Vec a, Vec b, Vec c, float alpha, int col) {
		quad(p, v, a, b, c, c, alpha, col);
	}
	/**
	 * Emits the four corners, then the same four in reverse order.
	 */
	private static void quad(PoseStack.Pose p, VertexConsumer v, Vec a, Vec b, Vec c, Vec d, float alpha, int col) {
		point(p, v, a, alpha, col); point(p, v, b, alpha, col); point(p, v, c, alpha, col); point(p, v, d, alpha, col);
		point(p, v, d, alpha, col); point(p, v, c, alpha, col); point(p, v, b, alpha, col); point(p, v, a, alpha, col);
	}
	private static void point(PoseStack.Pose p, VertexConsumer v, Vec a, float alpha, int col) {
		// Colour channels are scaled to 0–1; the palette's alpha byte is ignored, and alpha is
		// clamped to 0–1.
		v.addVertex(p, a.x, a.y, a.z).setColor(((col >> 16) & 255) / 255.0F, ((col >> 8) & 255) / 255.0F, (col & 255) / 255.0F, Math.clamp(alpha, 0.0F, 1.0F));
	}
	private record Vec(float x, float y, float z) {
		Vec plus(Vec b) { return new Vec(x + b.x, y + b.y, z + b.z); }
		Vec minus(Vec b) { return new Vec(x - b.x, y - b.y, z - b.z); }
		Vec scale(float s) { return new Vec(x * s, y * s, z * s); }
		Vec cross(Vec b) { return new Vec(y * b.z - z * b.y, z * b.x - x * b.z, x * b.y - y * b.x); }
		/**
		 * Near-zero vectors return (1, 0, 0) instead of dividing by almost nothing.
		 */
		Vec unit() { float n = (float)Math.sqrt(x * x + y * y + z * z); return n < 0.0001F ? new Vec(1,0,0) : scale(1.0F / n); }
	}
}
