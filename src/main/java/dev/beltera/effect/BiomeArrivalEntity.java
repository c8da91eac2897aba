/*
 * Spawns a short-lived, non-physical effect entity on the server and stores its start time, mode,
 * beam height, ring radius, celestial flag, tint and super boom flag in synced data, so clients
 * can rebuild the same animation. play picks the ground level and beam height, removes nearby
 * earlier effects, adds the entity and plays the start sound. Each tick removes the entity once
 * its age reaches the duration of the chosen animation. Otherwise the tick hands the entity to
 * clientTick on clients, or plays the landing sound on the server. Normal ages come from game time
 * minus the synced start, but on clients a super boom counts its own ticks.
 */
package dev.beltera.effect;

import dev.beltera.BelteRa;
import dev.beltera.config.Config;
import dev.beltera.platform.GameActions;
import dev.beltera.profile.Profiles;
import dev.beltera.project.Project;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

/** Temporary effect entity that carries the arrival beam state to clients. */
public final class BiomeArrivalEntity extends Entity {
  /**
   * Each accessor gets its default in defineSynchedData, and the values set on the server through
   * initialize and markSuperBoom are what clients read.
   */
  private static final EntityDataAccessor<Long> START = SynchedEntityData.defineId(BiomeArrivalEntity.class, EntityDataSerializers.LONG);
  private static final EntityDataAccessor<Boolean> COMPLETE = SynchedEntityData.defineId(BiomeArrivalEntity.class, EntityDataSerializers.BOOLEAN);
  private static final EntityDataAccessor<Float> HEIGHT = SynchedEntityData.defineId(BiomeArrivalEntity.class, EntityDataSerializers.FLOAT);
  private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(BiomeArrivalEntity.class, EntityDataSerializers.FLOAT);
  private static final EntityDataAccessor<Boolean> CELESTIAL = SynchedEntityData.defineId(BiomeArrivalEntity.class, EntityDataSerializers.BOOLEAN);
  private static final EntityDataAccessor<Integer> TINT = SynchedEntityData.defineId(BiomeArrivalEntity.class, EntityDataSerializers.INT);
  private static final EntityDataAccessor<Boolean> SUPER_BOOM = SynchedEntityData.defineId(BiomeArrivalEntity.class, EntityDataSerializers.BOOLEAN);
  /** Installed by the client module. */
  public static Consumer<BiomeArrivalEntity> clientTick = entity -> {};

  /**
   * Kept in memory only, because the save methods below write nothing.
   */
  private boolean impactPlayed;
  // The super boom sequence runs on a client-local clock instead of the shared game time.
  private int superBoomStartTick;
  /**
   * Stays null until a client first samples a super boom; it and superBoomStartTick are then set
   * together.
   */
  private LocalAnimationClock superBoomClock;

  public boolean superBoom() { return entityData.get(SUPER_BOOM); }
  public void markSuperBoom() { entityData.set(SUPER_BOOM, true); }
  private void startLocalClock() {
    // Starts counting from the first tick the clock is used on this side.
    if (superBoomClock == null) {
      superBoomStartTick = tickCount;
      superBoomClock = new LocalAnimationClock();
    }
  }
  /** Super boom ages are sampled from a per-viewer clock so they never run backwards. */
  public float animationAge(float partialTick) {
    // Only clients use the local clock. It receives the whole ticks counted since it started and
    // keeps the result from going backwards between frames.
    if (superBoom() && level().isClientSide()) {
      startLocalClock();
      return superBoomClock.sample(age(), partialTick);
    }
    return age() + partialTick;
  }

  /**
   * noPhysics makes the entity skip movement and collision.
   */
  public BiomeArrivalEntity(EntityType<? extends BiomeArrivalEntity> type, Level level) { super(type, level); noPhysics = true; }

  @Override protected void defineSynchedData(SynchedEntityData.Builder data) {
    // These defaults match the values used by the short initialize overload and by
    // CelestialAnimation.tint for an unknown biome.
    data.define(START, 0L); data.define(COMPLETE, false); data.define(HEIGHT, 8f); data.define(RADIUS, 12f);
    data.define(CELESTIAL, false); data.define(TINT, 0xFF80E8CF);
    data.define(SUPER_BOOM, false);
  }

  public int age() {
    // On the server, or for a normal effect, the age is game time minus START, clamped to 0
    // through Integer.MAX_VALUE. A start of 1000 and a game time of 1030 give 30, and a start in
    // the future gives 0.
    if (superBoom() && level().isClientSide()) { startLocalClock(); return Math.max(0, tickCount - superBoomStartTick); }
    return (int) Math.max(0, Math.min(Integer.MAX_VALUE, level().getGameTime() - entityData.get(START)));
  }
  public boolean complete() { return entityData.get(COMPLETE); }
  public float beamHeight() { return entityData.get(HEIGHT); }
  public float ringRadius() { return entityData.get(RADIUS); }
  public boolean experimental() { return entityData.get(CELESTIAL); }
  public int tint() { return entityData.get(TINT); }
  public int duration() {
    // A super boom always lasts 260 ticks; other effects take their length from the celestial or
    // standard table, chosen by complete.
    if (superBoom()) return SuperBoomAnimation.DURATION;
    return experimental() ? CelestialAnimation.duration(complete()) : ArrivalAnimation.duration(complete());
  }

  /**
   * Sets up a standard, non-celestial effect with the default tint.
   */
  public void initialize(boolean complete, float height, float ring) { initialize(complete, height, ring, false, 0xFF80E8CF); }

  public void initialize(boolean complete, float height, float ring, boolean celestial, int tint) {
    // Stamping the current game time makes the age start at 0. Height and ring are clamped to the
    // same ranges that the animation frames use.
    entityData.set(START, level().getGameTime());
    entityData.set(COMPLETE, complete);
    entityData.set(HEIGHT, Math.clamp(height, 1f, 384f));
    entityData.set(RADIUS, Math.clamp(ring, 8f, 24f));
    entityData.set(CELESTIAL, celestial);
    entityData.set(TINT, tint);
  }

  /**
   * Uses the profile for the player's biome and falls back to plains, returning null when no
   * plains profile exists. The anchor is 8 blocks ahead along the horizontal look direction, or
   * the player's own block if that chunk is not loaded. Builds a Project just for this preview
   * with celestialBloom set and plays it as an arrival.
   */
  public static BiomeArrivalEntity preview(ServerPlayer player) {
    ServerLevel level = player.level();
    String biome = level.getBiome(player.blockPosition()).unwrapKey()
        .map(key -> key.identifier().toString()).orElse("minecraft:plains");
    var profile = Profiles.all.getOrDefault(biome, Profiles.all.get("minecraft:plains"));
    if (profile == null) return null;
    var look = player.getLookAngle();
    BlockPos anchor = BlockPos.containing(player.getX() + look.x * 8, player.getY(),
        player.getZ() + look.z * 8);
    if (!level.hasChunkAt(anchor)) anchor = player.blockPosition();
    var preview = new Project();
    preview.profile = profile; preview.biome = biome;
    preview.x = anchor.getX(); preview.y = anchor.getY(); preview.z = anchor.getZ();
    preview.celestialBloom = true;
    return play(level, preview, false);
  }

  /**
   * Returns null when arrival effects are disabled in config, when the anchor chunk is not loaded,
   * or when the level refuses the entity.
   */
  public static BiomeArrivalEntity play(ServerLevel level, Project project,
      boolean complete) {
    if (!Config.ARRIVAL_EFFECTS.get()) return null;
    BlockPos anchor = new BlockPos(project.x, project.y, project.z);
    if (!level.hasChunkAt(anchor)) return null;
    // Volumes, skyless dimensions and covered spots start at the anchor Y instead of the surface heightmap.
    boolean interior = project.profile.volume() || !level.dimensionType().hasSkyLight()
        || !level.canSeeSky(anchor);
    // Outdoors the beam lands on the highest motion-blocking, non-leaf block at x and z.
    double ground = interior ? project.y : level.getHeight(
        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, project.x, project.z);
    BlockPos base = BlockPos.containing(project.x, ground, project.z);
    // An open-sky beam reaches to the world top, clamped to 1 through 384; ground 64 with a max Y
    // of 319 gives 255.
    int beamHeight = Math.max(1, Math.min(384, level.getMaxY() - (int) ground));
    // Indoors the height is the offset of the first non-air block above the base, capped at 16 and
    // stopped at the world top; air at offsets 1 through 5 with a block at 6 gives 6.
    if (interior) for (beamHeight = 1; beamHeight < 16 && base.getY() + beamHeight < level.getMaxY()
        && level.getBlockState(base.above(beamHeight)).isAir(); beamHeight++);
    // Discards any effect within 2 blocks of the base box, so repeated plays at one spot do not
    // stack.
    for (var old : level.getEntitiesOfClass(BiomeArrivalEntity.class, new AABB(base).inflate(2.0))) old.discard();
    var entity = new BiomeArrivalEntity(BelteRa.BIOME_ARRIVAL.get(), level);
    // Centered on the block horizontally and placed at ground level.
    entity.setPos(project.x + 0.5, ground, project.z + 0.5);
    // A fixed area gives a ring of half its side and any other project gives 12; initialize clamps
    // this, so a side of 40 gives 20 and a side of 64 gives 24.
    entity.initialize(complete, beamHeight, project.fixedArea()
        ? project.sideBlocks() / 2f : 12f, project.celestialBloom, CelestialAnimation.tint(project.biome));
    if (project.superBoom) entity.markSuperBoom();
    if (!level.addFreshEntity(entity)) return null;
    // A super boom starts silently. Completions play the power-select sound at a higher pitch, and
    // arrivals play the activate sound at a lower one.
    if (!project.superBoom) level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
        complete ? SoundEvents.BEACON_POWER_SELECT : SoundEvents.BEACON_ACTIVATE,
        SoundSource.BLOCKS, 1.8f, complete ? 1.15f : 0.85f);
    return entity;
  }

  @Override public void tick() {
    // This override never calls super.tick(), so tickCount advances here; the local super boom age
    // on clients depends on it.
    tickCount++;
    // Both sides remove the effect once it has run its full duration.
    if (age() >= duration()) { discard(); return; }
    if (level().isClientSide()) { clientTick.accept(this); return; }
    // The landing sound plays once, for arrivals only, when the descent ends.
    if (!superBoom() && !complete() && !impactPlayed && age() >= (experimental() ? CelestialAnimation.DESCENT_TICKS : ArrivalAnimation.DESCENT_TICKS)) {
      impactPlayed = true;
      level().playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS, 1.4f, 1.2f);
    }
  }

  /**
   * 16384 is 128 squared, so the effect is drawn within 128 blocks.
   */
  @Override public boolean shouldRenderAtSqrDistance(double distance) { return distance < 16384.0; }
  /**
   * The entity cannot be damaged, ignores block triggers and pistons, carries no passengers and
   * saves no extra data.
   */
  @Override public boolean hurtServer(ServerLevel level, DamageSource source, float damage) { return false; }
  @Override public boolean isIgnoringBlockTriggers() { return true; }
  @Override public PushReaction getPistonPushReaction() { return GameActions.ignoreEntity(); }
  @Override protected boolean canAddPassenger(Entity passenger) { return false; }
  @Override protected void readAdditionalSaveData(ValueInput input) {}
  @Override protected void addAdditionalSaveData(ValueOutput output) {}
}
