/*
 * Computes frames for the experimental celestial beam. It follows the standard arrival pattern but
 * adds an ignition ramp, an energy factor, a halo near the beam bottom and an orbit angle. tint
 * picks the color that play stores on the entity.
 */
package dev.beltera.effect;

/** Experimental arrival sequence: slower descent, a halo, an orbit angle and a fade-out. */
public final class CelestialAnimation {
  public static final int ARRIVAL_TICKS = 160;
  public static final int COMPLETION_TICKS = 100;
  public static final int DESCENT_TICKS = 36;

  private CelestialAnimation() {}

  public static int duration(boolean complete) {
    return complete ? COMPLETION_TICKS : ARRIVAL_TICKS;
  }

  public record Frame(float bottom, float height, float radius, float glowRadius,
      float ringRadius, float ringOpacity, float haloHeight, float haloRadius,
      float haloOpacity, float orbitAngle, float energy) {}

  public static Frame frame(float age, boolean complete, float requestedHeight, float requestedRing) {
    float beamHeight = Math.clamp(requestedHeight, 1, 384);
    float ring = Math.clamp(requestedRing, 8, 24);
    int total = duration(complete);
    if (age < 0 || age >= total) return new Frame(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    // Descent is a 0-to-1 fraction over 36 ticks; completions start at 1, which shows the full
    // beam.
    float descent = complete ? 1 : smooth(age / DESCENT_TICKS);
    float bottom = beamHeight * (1 - descent);
    float height = beamHeight - bottom;
    // The fade covers the last 40 ticks, starting at age 120 for a 160-tick arrival.
    float dissipation = 1 - smooth((age - (total - 40)) / 40f);
    // Arrivals ramp up over 16 ticks. The product with dissipation scales the radius, glow, halo
    // and ring opacity.
    float ignition = complete ? 1 : smooth(age / 16f);
    float energy = ignition * dissipation;
    float pulse = (float) (0.32 + 0.075 * Math.sin(age * 0.20));
    float ringAge = complete ? age : age - DESCENT_TICKS;
    float ringProgress = Math.clamp(ringAge / (complete ? 80f : 100f), 0f, 1f);
    float ringOpacity = ringAge < 0 ? 0 : (1 - smooth(ringProgress)) * 0.70f * dissipation;
    // The halo sits above the bottom by the smallest of the visible height, 16 and 20% of the beam
    // height. A 100-block beam after descent gives min(100, min(16, 20)) = 16.
    float haloHeight = bottom + Math.min(height, Math.min(16f, beamHeight * 0.20f));
    float haloRadius = 1.5f + (complete ? 2.5f : 1.5f) * descent;
    // The orbit angle grows by 0.020 per tick on arrivals and turns the other way at 0.026 per
    // tick on completions.
    return new Frame(bottom, height, pulse * energy, (pulse + 0.60f) * energy,
        1.2f + (ring - 1.2f) * smooth(ringProgress), ringOpacity, haloHeight,
        haloRadius * energy, 0.45f * energy, age * (complete ? -0.026f : 0.020f), energy);
  }

  private static float smooth(float t) {
    t = Math.clamp(t, 0, 1);
    return t * t * (3 - 2 * t);
  }

  /** Maps a biome id to an ARGB tint by the name family it contains. */
  public static int tint(String biome) {
    // Substrings are checked in order and the first match wins, so "warped" is tested before the
    // nether group. Null and unmatched ids get the default tint.
    if (biome == null) return 0xFF80E8CF;
    if (biome.contains("warped")) return 0xFF52E3D0;
    if (biome.contains("crimson") || biome.contains("nether") || biome.contains("basalt") || biome.contains("soul_sand")) return 0xFFFF8B66;
    if (biome.contains("end")) return 0xFFBB96FF;
    if (biome.contains("cherry")) return 0xFFFF9CCC;
    if (biome.contains("dappled")) return 0xFFFFC46B;
    if (biome.contains("snow") || biome.contains("frozen") || biome.contains("ice") || biome.contains("peaks")) return 0xFF9EDFFF;
    if (biome.contains("ocean") || biome.contains("river")) return 0xFF77C9FF;
    if (biome.contains("desert") || biome.contains("badlands") || biome.contains("savanna")) return 0xFFFFD17A;
    return 0xFF80E8CF;
  }
}
