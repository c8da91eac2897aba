package dev.beltera.mixin;

import dev.beltera.project.Projects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fabric has no event for a player placing a block, so a placement is reported here once it
 * succeeded.
 */
@Mixin(BlockItem.class)
public abstract class BlockItemMixin {
	@Inject(method = "place", at = @At("RETURN"))
	private void beltera$placed(BlockPlaceContext context, CallbackInfoReturnable<InteractionResult> result) {
		if (result.getReturnValue().consumesAction() && context.getPlayer() != null && context.getLevel() instanceof ServerLevel level)
			Projects.changed(level, context.getClickedPos(), true);
	}
}
