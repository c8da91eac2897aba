// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.biome;

import net.minecraft.world.attribute.EnvironmentAttributeMap;

public final class Biome {
    private final BiomeGenerationSettings generationSettings;
    private final EnvironmentAttributeMap attributes;

    public Biome(BiomeGenerationSettings generationSettings, EnvironmentAttributeMap attributes) {
        this.generationSettings = generationSettings;
        this.attributes = attributes;
    }

    public BiomeGenerationSettings getGenerationSettings() { return generationSettings; }
    public EnvironmentAttributeMap getAttributes() { return attributes; }
}
