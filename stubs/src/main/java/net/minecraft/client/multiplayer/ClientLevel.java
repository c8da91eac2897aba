// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelData;

/**
 * The client's copy of a level: its blocks are the integrated server's chunks, its clock is set
 * by the server, its entities are its own (copies tracked from the server, and client-only ones).
 * Particles and local sounds are recorded, not shown or played.
 */
public class ClientLevel extends Level {
    public record Particle(ParticleOptions type, double x, double y, double z, double dx, double dy, double dz) {}

    private final Level server;
    private long gameTime;
    public final List<Particle> particles = new ArrayList<>();

    public ClientLevel(Level server) {
        super(server.dimension(), server.dimensionType(), server.registryAccess());
        this.server = server;
        gameTime = server.getGameTime();
    }

    @Override public boolean isClientSide() { return true; }
    @Override public LevelData getLevelData() { return () -> gameTime; }
    @Override public boolean hasChunk(int x, int z) { return server.hasChunk(x, z); }
    @Override protected LevelChunk loadChunk(int x, int z) { return server.getChunk(x, z); }

    public void setTimeFromServer(long gameTime) { this.gameTime = gameTime; }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id && !e.isRemoved()) return e;
        return null;
    }

    public void addEntity(Entity entity) {
        entities.removeIf(e -> e.getId() == entity.getId());
        entity.setLevel(this);
        entities.add(entity);
    }

    @Override public void addParticle(ParticleOptions type, double x, double y, double z, double dx, double dy, double dz) {
        particles.add(new Particle(type, x, y, z, dx, dy, dz));
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        sounds.add(new PlayedSound(sound, source, x, y, z, volume, pitch));
    }
}
