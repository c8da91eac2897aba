// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** A plant with a plain survival rule; it breaks when the rule stops holding. */
public class VegetationBlock extends Block {
    /** Whether a plant may stand at pos. */
    public interface Rule { boolean test(BlockState state, Level level, BlockPos pos); }

    /** Stands on dirt-like ground, as grass, flowers and saplings do. */
    public static final Rule ON_DIRT = (s, level, pos) -> onDirt(level.getBlockState(pos.below()));
    private final Rule rule;

    public VegetationBlock(Properties properties, Rule rule) { super(properties.noCollision()); this.rule = rule; }
    public static boolean onDirt(BlockState ground) { return ground.is(BlockTags.DIRT) || ground.is(Blocks.FARMLAND); }
    /** The block at pos holds water, and the block below carries a plant. */
    public static boolean inWaterOnFloor(Level level, BlockPos pos) {
        return level.getBlockState(pos).getFluidState() == FluidState.WATER && level.getBlockState(pos.below()).isSolid();
    }
    @Override public boolean canSurvive(BlockState state, Level level, BlockPos pos) { return rule.test(state, level, pos); }
}
