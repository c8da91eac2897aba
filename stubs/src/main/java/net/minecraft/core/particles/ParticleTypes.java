// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.core.particles;

/** Particles are recorded, not drawn. */
public final class ParticleTypes {
    private ParticleTypes() {}
    public static final SimpleParticleType END_ROD = new SimpleParticleType("end_rod");
    public static final SimpleParticleType EXPLOSION_EMITTER = new SimpleParticleType("explosion_emitter");
    public static final SimpleParticleType FIREWORK = new SimpleParticleType("firework");
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType("happy_villager");
}
