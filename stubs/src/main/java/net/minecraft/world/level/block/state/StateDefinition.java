// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** All states of one block: every combination of its property values, made once. */
public final class StateDefinition<O, S> {
    final Block owner;
    final List<Property<?>> properties;
    final List<BlockState> states = new ArrayList<>();
    private final Map<String, Property<?>> byName = new LinkedHashMap<>();

    private StateDefinition(Block owner, List<Property<?>> properties) {
        this.owner = owner;
        this.properties = properties;
        properties.forEach(p -> byName.put(p.getName(), p));
        int total = 1;
        for (Property<?> p : properties) total *= p.getPossibleValues().size();
        for (int index = 0; index < total; index++) states.add(new BlockState(this, index));
    }

    public Property<?> getProperty(String name) { return byName.get(name); }
    public BlockState any() { return states.getFirst(); }

    public static final class Builder<O, S> {
        private final Block owner;
        private final List<Property<?>> properties = new ArrayList<>();
        public Builder(Block owner) { this.owner = owner; }
        /**
         * Duplicate or badly named properties are added without any check here, unlike Minecraft's
         * builder, which throws IllegalArgumentException for either.
         */
        public Builder<O, S> add(Property<?>... added) { properties.addAll(List.of(added)); return this; }
        public StateDefinition<Block, BlockState> create() {
            properties.sort(Comparator.comparing(Property::getName));
            return new StateDefinition<>(owner, List.copyOf(properties));
        }
    }
}
