package dev.beltera.effect;

/** Per-viewer animation clock whose samples never decrease. */
public final class LocalAnimationClock {
  private float lastSample;

  /** Samples whole and fractional ticks; the result is clamped to be monotonic per viewer. */
  public float sample(int elapsedTicks, float partialTick) {
    // A non-finite partial tick counts as 0.
    if (!Float.isFinite(partialTick)) partialTick = 0;
    float sample = Math.max(0, elapsedTicks) + Math.clamp(partialTick, 0f, 1f);
    // The highest sample so far is kept, so a drop in elapsed ticks returns the previous value.
    lastSample = Math.max(lastSample, sample);
    return lastSample;
  }
}
