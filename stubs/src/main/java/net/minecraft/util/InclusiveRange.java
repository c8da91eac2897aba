// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.util;

public record InclusiveRange<T extends Comparable<T>>(T minInclusive, T maxInclusive) {}
