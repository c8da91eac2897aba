/*
 * Runs a client-side preview test from system properties, advanced one step per client tick. While
 * SuperBoomPreview is enabled and unfinished it runs instead. Otherwise, with
 * beltera.animationPreview set, it waits for a world, checks the open key's default, and spawns an
 * arrival effect 12 blocks ahead. It screenshots that effect, replaces it with a completion effect
 * and screenshots again, then hands over to UiSmokeTest. Static flags record each stage, and stop
 * ends the game on pass, fail or a 1800-tick timeout.
 */
package dev.beltera.client;

import dev.beltera.BelteRa;
import dev.beltera.effect.BiomeArrivalEntity;
import dev.beltera.effect.CelestialAnimation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Screenshot-driven arrival animation preview, enabled by system property. */
public final class ArrivalPreview {
	/**
	 * nextId counts downward from a large negative number so preview entities get ids unlikely to
	 * clash with ones already in the client level.
	 */
	private static int ticks, readyTicks, stageTicks, uiDelayTicks, nextId = -30_000_000;
	private static boolean started, arrivalCaptured, completionCaptured, arrivalWritten, completionWritten, oldPauseOnLostFocus, uiStarted;
	private static boolean experimental() { return Boolean.getBoolean("beltera.animationPreviewExperimental"); }
	private static double x, y, z;
	private static float beamHeight;
	private static BiomeArrivalEntity effect;
	private static ItemStack oldCoreSlot, oldTwigSlot;

	private ArrivalPreview() {}

	public static void tick(Minecraft mc) {
		if (Boolean.getBoolean("beltera.superBoomPreview") && !SuperBoomPreview.finished()) {
			SuperBoomPreview.tick(mc);
			return;
		}
		if (!Boolean.getBoolean("beltera.animationPreview")) return;
		// ticks counts every tick with the property set, waiting included, so the run fails after
		// 1800 ticks, 90 seconds at 20 ticks per second.
		if (++ticks > 1800) {
			BelteRa.LOG.error("BELTERA ANIMATION PREVIEW FAIL: timed out waiting for world/screenshots");
			stop(mc);
			return;
		}
		if (uiStarted) {
			if (UiSmokeTest.tick(mc)) {
				BelteRa.LOG.info("BELTERA ANIMATION PREVIEW PASS: screenshots and UI actions verified");
				stop(mc);
			}
			return;
		}
		// Nothing advances without a world and player or while any screen is open.
		if (mc.level == null || mc.player == null || mc.gui.screen() != null) return;
		if (!started) {
			if (++readyTicks < 40) return;
			KeyMapping binding = Arrays.stream(mc.options.keyMappings)
					.filter(key -> key.getName().equals("key.beltera.open")).findFirst().orElseThrow();
			// The default key must have code 66; otherwise the exception aborts the run.
			if (binding.getDefaultKey().getValue() != 66) {
				throw new IllegalStateException("Biome Creator default key must be physical B");
			}
			BelteRa.LOG.info("BELTERA KEYBIND PREVIEW PASS: {}", binding.getDefaultKey().getName());
			// A yaw-only direction keeps the offset horizontal, placing the effect 12 blocks ahead
			// of the player.
			Vec3 forward = Vec3.directionFromRotation(0, mc.player.getYRot());
			x = mc.player.getX() + forward.x * 12;
			z = mc.player.getZ() + forward.z * 12;
			BlockPos column = BlockPos.containing(x, mc.player.getY(), z);
			// started stays false, so with readyTicks already past 40 this setup is retried each
			// tick until the chunk is loaded.
			if (!mc.level.hasChunkAt(column)) return;
			y = mc.level.getHeight(Heightmap.Types.WORLD_SURFACE, column.getX(), column.getZ());
			BlockPos base = BlockPos.containing(x, y, z);
			// Clamped to 1..384; with maxY 319 and surface 64 the beam is 255 tall.
			beamHeight = Math.max(1, Math.min(384, mc.level.getMaxY() - (int) y));
			// With no sky above, the beam grows one block at a time through air, to at most 16.
			if (!mc.level.dimensionType().hasSkyLight() || !mc.level.canSeeSky(base)) {
				beamHeight = 1;
				while (beamHeight < 16 && base.getY() + beamHeight < mc.level.getMaxY()
						&& mc.level.getBlockState(base.above((int) beamHeight)).isAir()) beamHeight++;
			}
			// If the super boom preview ran first it has already changed this option, so its saved
			// original is kept for stop to restore.
			oldPauseOnLostFocus = Boolean.getBoolean("beltera.superBoomPreview")
					? SuperBoomPreview.originalPause() : mc.options.pauseOnLostFocus;
			mc.options.pauseOnLostFocus = false;
			float pitch = experimental() ? -23f : -8f;
			mc.player.setXRot(pitch);
			mc.player.xRotO = pitch;
			started = true;
			effect = spawn(mc, false);
			// Slots 6 and 7 are copied before being overwritten so stop can put them back.
			oldCoreSlot = mc.player.getInventory().getItem(6).copy();
			oldTwigSlot = mc.player.getInventory().getItem(7).copy();
			mc.player.getInventory().setItem(6, new ItemStack(BelteRa.BIOME_CORE.get()));
			mc.player.getInventory().setItem(7, new ItemStack(BelteRa.DEBUG_FINISH_STICK.get()));
			BelteRa.LOG.info("BELTERA ANIMATION PREVIEW: arrival at {},{},{} height {}", x, y, z, beamHeight);
		}
		stageTicks++;
		int replacement = experimental() ? 200 : 140;
		if (!arrivalCaptured && effect.age() >= (experimental() ? 60 : 35)) {
			arrivalCaptured = true;
			capture(mc, experimental() ? "biome-celestial-arrival-smoke.png" : "biome-arrival-smoke.png", false);
		}
		// Equality makes the replacement happen on exactly one tick: 140, or 200 in experimental
		// mode.
		if (stageTicks == replacement) {
			if (!effect.isRemoved()) effect.discard();
			effect = spawn(mc, true);
		}
		if (stageTicks >= replacement && !completionCaptured && effect.age() >= (experimental() ? 25 : 18)) {
			completionCaptured = true;
			capture(mc, experimental() ? "biome-celestial-completion-smoke.png" : "biome-completion-smoke.png", true);
		}
		// uiDelayTicks only counts once both screenshots are confirmed written, giving 40 further
		// ticks before the UI test starts.
		if (arrivalWritten && completionWritten && ++uiDelayTicks >= 40) {
			uiStarted = true;
			UiSmokeTest.start(mc);
		}
	}

	private static BiomeArrivalEntity spawn(Minecraft mc, boolean complete) {
		BiomeArrivalEntity visual = new BiomeArrivalEntity(BelteRa.BIOME_ARRIVAL.get(), mc.level);
		while (mc.level.getEntity(nextId) != null) nextId--;
		// Ids already present in the level are skipped first, so the id taken here is free.
		visual.setId(nextId--);
		visual.setPos(x, y, z);
		visual.setOldPosAndRot();
		visual.initialize(complete, beamHeight, 16, experimental(), CelestialAnimation.tint("minecraft:cherry_grove"));
		// Added straight to the client level; the server never knows of this entity.
		mc.level.addEntity(visual);
		return visual;
	}

	private static void capture(Minecraft mc, String filename, boolean complete) {
		File target = new File(new File(mc.gameDirectory, "screenshots"), filename);
		try {
			// Deleting first means a non-empty file in the callback can only come from this
			// capture.
			Files.deleteIfExists(target.toPath());
		} catch (IOException e) {
			BelteRa.LOG.error("Cannot clear animation preview screenshot", e);
			stop(mc);
			return;
		}
		Screenshot.grab(mc.gameDirectory, filename, mc.gameRenderer.mainRenderTarget(), 1, message ->
				mc.execute(() -> {
					if (target.isFile() && target.length() != 0) {
						if (complete) completionWritten = true; else arrivalWritten = true;
						BelteRa.LOG.info("BELTERA ANIMATION PREVIEW screenshot: {}", target.getAbsolutePath());
					} else {
						BelteRa.LOG.error("BELTERA ANIMATION PREVIEW FAIL: {}", message.getString());
						stop(mc);
					}
				}));
	}

	private static void stop(Minecraft mc) {
		// Saved values exist only after setup ran, so they are restored only when started is set.
		if (started) {
			mc.options.pauseOnLostFocus = oldPauseOnLostFocus;
			if (mc.player != null && oldCoreSlot != null) {
				mc.player.getInventory().setItem(6, oldCoreSlot);
				mc.player.getInventory().setItem(7, oldTwigSlot);
			}
		}
		// The client is closed on pass, failure and timeout alike.
		mc.stop();
	}
}
