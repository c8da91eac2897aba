// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** Sounds are recorded, not played. */
public record SoundEvent(Identifier location) {
    public static SoundEvent createVariableRangeEvent(Identifier id) { return new SoundEvent(id); }
}
