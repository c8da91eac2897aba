// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.server.level;

public enum ParticleStatus { ALL, DECREASED, MINIMAL }
