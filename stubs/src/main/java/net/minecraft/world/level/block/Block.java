// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FluidState;

public class Block extends BlockBehaviour {
    public static final int UPDATE_NEIGHBORS = 1, UPDATE_CLIENTS = 2, UPDATE_INVISIBLE = 4, UPDATE_KNOWN_SHAPE = 16, UPDATE_ALL = 3;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create();
        defaultState = stateDefinition.any();
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}
    protected final void registerDefaultState(BlockState state) { defaultState = state; }
    public final BlockState defaultBlockState() { return defaultState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }
    public Holder.Reference<Block> builtInRegistryHolder() { return BuiltInRegistries.BLOCK.wrapAsHolder(this); }
    public Identifier id() { return BuiltInRegistries.BLOCK.getKey(this); }
    public Item asItem() { return BuiltInRegistries.ITEM.getValue(id()); }

    /** Whether the state may stand at pos; plants check their ground here. */
    public boolean canSurvive(BlockState state, Level level, BlockPos pos) { return true; }
    /** The state after a neighbour changed: unchanged, or broken when it can no longer stand. */
    public BlockState updateShape(BlockState state, Level level, BlockPos pos) { return canSurvive(state, level, pos) ? state : broken(); }
    /** What is left when this block breaks: water for plants standing in water, else air. */
    public BlockState broken() { return properties.fluid == FluidState.WATER && this != Blocks.WATER ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(); }
    public FluidState fluidState(BlockState state) { return properties.fluid; }
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState old) {
        if (properties.blockEntity != null && !old.is(this)) {
            BlockEntity entity = properties.blockEntity.apply(pos, state);
            entity.setLevel(level);
            level.setBlockEntity(entity);
        }
    }

    @Override public String toString() { return "Block{" + id() + "}"; }
}
