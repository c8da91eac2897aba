// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.util.random;

import java.util.List;

public record WeightedList<T>(List<Weighted<T>> unwrap) {
    public static <T> WeightedList<T> of() { return new WeightedList<>(List.of()); }
}
