/*
 * Maps an age in ticks to overlapping 0-to-1 phase weights and a shell radius. Non-finite ages,
 * and ages outside 0 to 260, give an all-zero frame.
 */
package dev.beltera.effect;

/** Super boom sequence: assembly, collapse, rupture blast, aurora and fade-out. */
public final class SuperBoomAnimation {
  public static final int RUPTURE = 84;
  public static final int DURATION = 260;

  private SuperBoomAnimation() {}

  public record Frame(
      float assembly,
      float collapse,
      float blast,
      float aurora,
      float fade,
      float shellRadius) {}

  public static Frame frame(float age) {
    if (!Float.isFinite(age) || age < 0 || age >= DURATION) {
      return new Frame(0, 0, 0, 0, 0, 0);
    }
    float assembly = smooth(age / 52f);
    float collapse = smooth((age - 58f) / 26f);
    float blast = smooth((age - RUPTURE) / 38f);
    float fade = 1 - smooth((age - 208f) / 52f);
    // The aurora rises from age 98 and is scaled by the fade, which starts at 208.
    float aurora = smooth((age - 98f) / 36f) * fade;
    // The shell shrinks from 24.5 to 6.5 by age 52, collapses to 0.39 by 84, then the blast adds
    // up to 25 by 122.
    float shell = (6.5f + 18f * (1 - assembly)) * (1 - 0.94f * collapse) + 25f * blast;
    return new Frame(assembly, collapse, blast, aurora, fade, shell);
  }

  private static float smooth(float t) {
    t = Math.clamp(t, 0, 1);
    return t * t * (3 - 2 * t);
  }
}
