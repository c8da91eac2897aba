// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client;

import net.minecraft.server.level.ParticleStatus;

/** The client's options: the key mappings made before the client started, particles, pause on lost focus. */
public class Options {
    public KeyMapping[] keyMappings = KeyMapping.all().toArray(new KeyMapping[0]);
    public boolean pauseOnLostFocus = true;
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);

    public OptionInstance<ParticleStatus> particles() { return particles; }
}
