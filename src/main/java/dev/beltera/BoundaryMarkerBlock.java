package dev.beltera;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A project's boundary marker. LOCKED is set once the project owns it, after which it cannot be
 * broken.
 */
public final class BoundaryMarkerBlock extends Block {
	public static final BooleanProperty LOCKED = BooleanProperty.create("locked");

	public BoundaryMarkerBlock(Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any().setValue(LOCKED, false));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(LOCKED);
	}
}
