// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A vine clings to the solid blocks on its set faces; it holds while one such face remains, or a vine hangs above. */
public class VineBlock extends Block {
    private static final Map<Direction, BooleanProperty> FACES = Map.of(Direction.UP, BlockStateProperties.UP, Direction.NORTH, BlockStateProperties.NORTH,
            Direction.SOUTH, BlockStateProperties.SOUTH, Direction.EAST, BlockStateProperties.EAST, Direction.WEST, BlockStateProperties.WEST);

    public VineBlock(Properties properties) { super(properties.noCollision().replaceable()); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.UP, BlockStateProperties.NORTH, BlockStateProperties.SOUTH, BlockStateProperties.EAST, BlockStateProperties.WEST);
    }
    public static BooleanProperty getPropertyForFace(Direction face) { return FACES.get(face); }

    @Override public boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        boolean any = false;
        for (Map.Entry<Direction, BooleanProperty> face : FACES.entrySet()) {
            if (!state.getValue(face.getValue())) continue;
            any = true;
            if (level.getBlockState(pos.relative(face.getKey())).isSolid()) return true;
        }
        return any && level.getBlockState(pos.above()).is(this);
    }
}
