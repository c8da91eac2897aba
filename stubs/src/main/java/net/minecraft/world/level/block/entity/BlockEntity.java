// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.block.entity;

import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Extra data kept at a block position, such as a chest's items. */
public abstract class BlockEntity {
    /**
     * Only the chest id is known here; Minecraft looks ids up in its block entity type registry,
     * so other ids it would load give null from loadStatic in this stub.
     */
    private static final Map<String, BiFunction<BlockPos, BlockState, BlockEntity>> TYPES = Map.of("minecraft:chest", ChestBlockEntity::new);

    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;

    protected BlockEntity(BlockPos pos, BlockState state) { this.worldPosition = pos.immutable(); this.blockState = state; }

    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    protected abstract String typeId();
    protected abstract void saveAdditional(CompoundTag tag);
    protected abstract void loadAdditional(CompoundTag tag);

    public CompoundTag saveWithFullMetadata(RegistryAccess registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", typeId());
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        saveAdditional(tag);
        return tag;
    }

    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, RegistryAccess registries) {
        BiFunction<BlockPos, BlockState, BlockEntity> factory = TYPES.get(tag.getStringOr("id", ""));
        if (factory == null) return null;
        BlockEntity entity = factory.apply(pos, state);
        entity.loadAdditional(tag);
        return entity;
    }
}
