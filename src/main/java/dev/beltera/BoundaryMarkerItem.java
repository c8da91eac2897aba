package dev.beltera;

import dev.beltera.project.Projects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

public final class BoundaryMarkerItem extends BlockItem {
	public BoundaryMarkerItem(Block block, Properties properties) {
		super(block, properties);
	}

	/**
	 * A marker placed by a server player is offered to that player's custom project once the
	 * block stands.
	 */
	@Override
	public InteractionResult place(BlockPlaceContext context) {
		InteractionResult result = super.place(context);
		if (result.consumesAction() && context.getPlayer() instanceof ServerPlayer player) Projects.markerPlaced(player, context.getClickedPos());
		return result;
	}
}
