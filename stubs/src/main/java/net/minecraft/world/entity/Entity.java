// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Anything that moves in a level. No physics or AI: an entity stays where it is put. */
public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private boolean removed;
    public boolean noPhysics;
    public double xo, yo, zo;
    public float yRotO, xRotO;
    public int tickCount;
    protected final SynchedEntityData entityData;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(ValueInput input);
    protected abstract void addAdditionalSaveData(ValueOutput output);

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public SynchedEntityData getEntityData() { return entityData; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    /** The position and rotation of the last tick (for drawing between ticks) are set to the current ones. */
    public void setOldPosAndRot() { xo = x; yo = y; zo = z; yRotO = yRot; xRotO = xRot; }
    /**
     * This stub puts the eyes at 0.9 of the height, while Minecraft takes the eye height from the
     * entity's dimensions, which default to 0.85 of the height.
     */
    public double getEyeY() { return y + type.height() * 0.9; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = Math.clamp(xRot, -90F, 90F); }
    /** The unit vector the entity looks along, from its yaw and pitch. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
    public double distanceToSqr(Entity other) { return position().distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 point) { return position().distanceToSqr(point); }
    public AABB getBoundingBox() {
        double w = type.width() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + type.height(), z + w);
    }

    /**
     * This stub only counts ticks, while Minecraft's Entity.tick also runs the base tick that
     * handles fire, fluids and similar per-tick state.
     */
    public void tick() { tickCount++; }
    public void discard() { removed = true; }
    public boolean isRemoved() { return removed; }
    public boolean isAlive() { return !removed; }
    public boolean isSpectator() { return false; }
    public boolean isPickable() { return false; }
    public boolean isIgnoringBlockTriggers() { return false; }
    /**
     * This stub uses a fixed limit of 64 blocks squared, while Minecraft scales the limit with the
     * bounding box size and the view scale.
     */
    public boolean shouldRenderAtSqrDistance(double distance) { return distance < 4096.0; }
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    public PushReaction getPistonPushReaction() { return PushReaction.NORMAL; }
    protected boolean canAddPassenger(Entity passenger) { return false; }
    @Override public String toString() { return getClass().getSimpleName() + "[" + EntityType.getKey(type) + " #" + id + " at " + Math.round(x) + "," + Math.round(y) + "," + Math.round(z) + "]"; }
}
