package dev.beltera.mixin;

import dev.beltera.platform.BlockTransaction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While a BlockTransaction is open on a server level, every plain setBlock on it is captured.
 */
@Mixin(Level.class)
public abstract class LevelMixin {
	@Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Z", at = @At("HEAD"), cancellable = true)
	private void beltera$capture(BlockPos pos, BlockState state, int flags, CallbackInfoReturnable<Boolean> result) {
		if ((Object) this instanceof ServerLevel level && BlockTransaction.capturing(level)) result.setReturnValue(BlockTransaction.capture(level, pos, state, flags));
	}
}
