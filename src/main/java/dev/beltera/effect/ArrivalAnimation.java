/*
 * Computes, from a tick age, the shape of the standard beam: it drops from its full height to the
 * ground, pulses in width, spreads a fading ring and fades out near the end. Ages outside 0 to
 * duration(complete) give an all-zero frame, so duration and frame must use the same mode.
 */
package dev.beltera.effect;

/** Beam descent, pulse and ring timing for the standard arrival effect. */
public final class ArrivalAnimation {
  public static final int ARRIVAL_TICKS = 120;
  public static final int COMPLETION_TICKS = 80;
  public static final int DESCENT_TICKS = 24;

  private ArrivalAnimation() {}

  public static int duration(boolean complete) {
    return complete ? COMPLETION_TICKS : ARRIVAL_TICKS;
  }

  public record Frame(
      float bottom,
      float height,
      float radius,
      float glowRadius,
      float ringRadius,
      float ringOpacity) {}

  public static Frame frame(float age, boolean complete, float requestedHeight, float requestedRing) {
    float beamHeight = Math.max(1, Math.min(384, requestedHeight));
    float ring = Math.max(8, Math.min(24, requestedRing));
    int duration = duration(complete);
    if (age < 0 || age >= duration) return new Frame(0, 0, 0, 0, 0, 0);
    // Arrivals lower the beam bottom from beamHeight to 0 over the first 24 ticks; at age 12,
    // smooth(0.5) is 0.5, so the bottom sits at half height. Completions show the full beam at
    // once.
    float descent = complete ? 0 : beamHeight * (1 - smooth(age / DESCENT_TICKS));
    // Stays 1 until the last 30 ticks. For a 120-tick arrival it begins at age 90, and at age 105
    // it is 1 - smooth(0.5) = 0.5.
    float dissipation = 1 - smooth((age - (duration - 30)) / 30f);
    float pulse = (float) (0.20 + 0.045 * Math.sin(age * 0.32));
    float ringAge = complete ? age : age - DESCENT_TICKS;
    float ringProgress = Math.clamp(ringAge / (complete ? 55f : 65f), 0f, 1f);
    // On arrivals the ring waits for the descent to end, then fades from 0.65 to 0 over 65 ticks
    // (55 ticks on completions).
    float ringOpacity = ringAge < 0 ? 0 : (1 - smooth(ringProgress)) * 0.65f;
    // The ring radius grows from 0.8 to the clamped requested ring, for example 0.8 to 12 with the
    // default ring.
    return new Frame(descent, beamHeight - descent, pulse * dissipation, (pulse + 0.35f) * dissipation,
        0.8f + (ring - 0.8f) * smooth(ringProgress), ringOpacity);
  }

  /**
   * Smoothstep: 0 at 0 and 1 at 1, with a flat slope at both ends; the clamp holds the result at 0
   * or 1 for inputs outside that range.
   */
  private static float smooth(float t) {
    t = Math.clamp(t, 0, 1);
    return t * t * (3 - 2 * t);
  }
}
