// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.block.state;

import java.util.function.BiFunction;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected BlockBehaviour(Properties properties) { this.properties = properties; }
    public Properties properties() { return properties; }

    /** What a block is made of, as far as the stand-in tracks it. */
    public static class Properties {
        public ResourceKey<Block> id;
        public float strength;
        public SoundType sound = SoundType.STONE;
        public ToIntFunction<BlockState> light = s -> 0;
        public PushReaction pushReaction = PushReaction.NORMAL;
        public boolean air, replaceable, solid = true;
        /** The fluid the block holds: a fluid block itself, or a plant standing in water. */
        public FluidState fluid = FluidState.EMPTY;
        /**
         * Block entities come from this factory and fluids from the fluid field here; Minecraft's
         * Properties has neither, since a block implements EntityBlock and overrides
         * getFluidState.
         */
        public BiFunction<BlockPos, BlockState, BlockEntity> blockEntity;

        public static Properties of() { return new Properties(); }
        public Properties setId(ResourceKey<Block> id) { this.id = id; return this; }
        /**
         * This sets one field here; in Minecraft it sets both destroy time and explosion
         * resistance from the same value.
         */
        public Properties strength(float strength) { this.strength = strength; return this; }
        public Properties sound(SoundType sound) { this.sound = sound; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> light) { this.light = light; return this; }
        public Properties pushReaction(PushReaction reaction) { this.pushReaction = reaction; return this; }
        public Properties noCollision() { solid = false; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties air() { air = true; solid = false; replaceable = true; return this; }
        public Properties fluid(FluidState fluid) { this.fluid = fluid; return this; }
        public Properties blockEntity(BiFunction<BlockPos, BlockState, BlockEntity> factory) { blockEntity = factory; return this; }
    }
}
