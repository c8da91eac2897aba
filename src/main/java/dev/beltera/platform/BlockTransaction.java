/*
 * Records block changes made in one ServerLevel so they can be announced or undone later. begin
 * installs a transaction for the current thread, and capture saves each position's old state and
 * block-entity NBT before writing the new state straight into the chunk with flags 816.
 * finishCapture clears the thread slot and returns an immutable list of snapshots. notifyChange
 * then replays the deferred updates for a snapshot, or Snapshot.restore writes the old block back.
 * The expected call order is begin, then capture calls, then a check of rejected, then
 * finishCapture.
 */
package dev.beltera.platform;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockTransaction {
	/**
	 * The constructor stores itself here, so the transaction is active from construction until
	 * finishCapture.
	 */
	private static final ThreadLocal<BlockTransaction> CURRENT = new ThreadLocal<>();
	private final ServerLevel level;
	private final List<Snapshot> snapshots = new ArrayList<>();
	private boolean rejected;

	private BlockTransaction(ServerLevel level) { this.level = level; CURRENT.set(this); }

	/**
	 * Returns null instead of nesting when this thread already has a transaction, so callers must
	 * check for null.
	 */
	public static BlockTransaction begin(ServerLevel level) { return CURRENT.get() != null ? null : new BlockTransaction(level); }
	public static boolean capturing(ServerLevel level) { BlockTransaction current = CURRENT.get(); return current != null && current.level == level; }

	public static boolean capture(ServerLevel level, BlockPos pos, BlockState state, int flags) {
		BlockTransaction current = CURRENT.get();
		if (current == null || current.level != level) throw new IllegalStateException("No transaction");
		// An unloaded chunk, a position outside build height, or 32768 recorded snapshots marks
		// the transaction rejected and skips the write; the flag stays set for later calls.
		if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos) || current.snapshots.size() >= 32768) {
			current.rejected = true;
			return false;
		}
		BlockState old = level.getBlockState(pos);
		BlockEntity entity = level.getBlockEntity(pos);
		CompoundTag tag = entity == null ? null : entity.saveWithFullMetadata(level.registryAccess());
		current.snapshots.add(new Snapshot(level, pos.immutable(), old, flags, tag));
		// Returns true only when the chunk reports a non-null previous state.
		return level.getChunkAt(pos).setBlockState(pos, state, 816) != null;
	}

	public boolean rejected() { return rejected; }
	/**
	 * Without this call, every later begin on this thread returns null.
	 */
	public List<Snapshot> finishCapture() { CURRENT.remove(); return List.copyOf(snapshots); }

	/**
	 * Uses the flags saved at capture time to pick the updates to run: a client update when
	 * UPDATE_CLIENTS is set, neighbour and comparator updates when bit 1 is set, and shape updates
	 * unless bit 0b10000 is set.
	 */
	public void notifyChange(Snapshot snapshot) {
		BlockPos at = snapshot.getPos();
		BlockState old = snapshot.getReplacedBlock();
		BlockState current = level.getBlockState(at);
		int flags = snapshot.getFlag();
		current.onPlace(level, at, old, false);
		level.setBlocksDirty(at, old, current);
		if ((flags & Block.UPDATE_CLIENTS) != 0) level.sendBlockUpdated(at, old, current, flags);
		if ((flags & 1) != 0) {
			level.updateNeighborsAt(at, old.getBlock());
			if (current.hasAnalogOutputSignal()) level.updateNeighbourForOutputSignal(at, current.getBlock());
		}
		if ((flags & 0b10000) == 0) {
			// Bits 0b100001 are cleared from the flags passed to the three shape updates.
			int neighborFlags = flags & ~0b100001;
			old.updateIndirectNeighbourShapes(level, at, neighborFlags, 511);
			current.updateNeighbourShapes(level, at, neighborFlags, 511);
			current.updateIndirectNeighbourShapes(level, at, neighborFlags, 511);
		}
	}

	public static final class Snapshot {
		private final ServerLevel level;
		private final BlockPos pos;
		private final BlockState state;
		private final int flags;
		private final CompoundTag tag;

		Snapshot(ServerLevel level, BlockPos pos, BlockState state, int flags, CompoundTag tag) {
			this.level = level;
			this.pos = pos;
			this.state = state;
			this.flags = flags;
			this.tag = tag;
		}

		public BlockPos getPos() { return pos; }
		public BlockState getReplacedBlock() { return state; }
		public int getFlag() { return flags; }

		/**
		 * Writes the saved state back through the chunk and rebuilds the block entity from the
		 * saved tag when one was captured, then sends a client update.
		 */
		public void restore(boolean force, boolean neighbors) {
			level.getChunkAt(pos).setBlockState(pos, state, 816);
			if (tag != null) {
				BlockEntity restored = BlockEntity.loadStatic(pos, state, tag, level.registryAccess());
				if (restored != null) level.setBlockEntity(restored);
			}
			level.sendBlockUpdated(pos, level.getBlockState(pos), state, Block.UPDATE_CLIENTS);
		}
	}
}
