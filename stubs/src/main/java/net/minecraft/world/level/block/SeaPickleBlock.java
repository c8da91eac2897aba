// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class SeaPickleBlock extends VegetationBlock {
    public static final IntegerProperty PICKLES = BlockStateProperties.PICKLES;

    public SeaPickleBlock(Properties properties) { super(properties, (s, level, pos) -> level.getBlockState(pos.below()).isSolid()); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(PICKLES); }
}
