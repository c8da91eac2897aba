// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.block.state.properties.Property;

/** An immutable block state: a block and one value per property. Equal states are the same object. */
public final class BlockState {
    /** Every state made so far, by number; chunks store these numbers. */
    public static final List<BlockState> BY_ID = new ArrayList<>();

    private final StateDefinition<Block, BlockState> definition;
    private final int index;
    private final int id;

    @SuppressWarnings({"unchecked", "rawtypes"})
    BlockState(StateDefinition definition, int index) {
        this.definition = definition;
        this.index = index;
        synchronized (BY_ID) { id = BY_ID.size(); BY_ID.add(this); }
    }

    public int id() { return id; }
    public Block getBlock() { return definition.owner; }
    public boolean is(Block block) { return definition.owner == block; }
    public boolean is(TagKey<Block> tag) { return definition.owner.builtInRegistryHolder().is(tag); }
    public boolean isAir() { return definition.owner.properties().air; }
    public boolean isSolid() { return definition.owner.properties().solid; }
    public boolean blocksMotion() { return definition.owner.properties().solid && !definition.owner.properties().air; }
    public boolean canBeReplaced() { return definition.owner.properties().replaceable; }
    public boolean hasBlockEntity() { return definition.owner.properties().blockEntity != null; }
    /**
     * Always false in this stub; in Minecraft the block is asked, and blocks that feed a
     * comparator, such as chests, answer true.
     */
    public boolean hasAnalogOutputSignal() { return false; }
    public int getLightEmission() { return definition.owner.properties().light.applyAsInt(this); }
    public FluidState getFluidState() { return definition.owner.fluidState(this); }
    public boolean canSurvive(Level level, BlockPos pos) { return definition.owner.canSurvive(this, level, pos); }

    private int stride(int property) {
        int stride = 1;
        for (int i = property + 1; i < definition.properties.size(); i++) stride *= definition.properties.get(i).getPossibleValues().size();
        return stride;
    }

    private int position(Property<?> property) {
        int at = definition.properties.indexOf(property);
        if (at < 0) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + definition.owner);
        return at;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        int at = position(property);
        return property.getPossibleValues().get(index / stride(at) % property.getPossibleValues().size());
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        int at = position(property);
        int wanted = property.getPossibleValues().indexOf(value);
        if (wanted < 0) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + definition.owner);
        int stride = stride(at), size = property.getPossibleValues().size();
        int current = index / stride % size;
        return definition.states.get(index + (wanted - current) * stride);
    }

    /** Called after this state was placed; a block entity is made for blocks that carry one. */
    public void onPlace(Level level, BlockPos pos, BlockState old, boolean moved) { definition.owner.onPlace(this, level, pos, old); }
    /** Tells the six neighbours of pos that this block changed; unsupported plants break. */
    public void updateNeighbourShapes(Level level, BlockPos pos, int flags, int limit) {
        if (limit <= 0) return;
        for (Direction d : Direction.values()) level.updateShape(pos.relative(d), flags, limit - 1);
    }
    /**
     * Empty body here; Minecraft asks the block, so redstone wire can update its diagonal
     * neighbours.
     */
    public void updateIndirectNeighbourShapes(Level level, BlockPos pos, int flags, int limit) {}

    @Override public String toString() {
        StringBuilder s = new StringBuilder("Block{" + definition.owner.id() + "}");
        if (!definition.properties.isEmpty()) {
            s.append('[');
            for (int i = 0; i < definition.properties.size(); i++) {
                if (i > 0) s.append(',');
                Property<?> p = definition.properties.get(i);
                s.append(p.getName()).append('=').append(getValue(p));
            }
            s.append(']');
        }
        return s.toString();
    }
}
