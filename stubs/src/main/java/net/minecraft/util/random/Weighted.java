// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.util.random;

public record Weighted<T>(T value, int weight) {}
