package dev.beltera.platform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;

public final class BiomeStorage {
	private BiomeStorage() {}

	/**
	 * The biome stored for the position's quart in its chunk, not the blurred value getBiome
	 * answers near a quart's edge.
	 */
	public static Holder<Biome> at(ServerLevel level, BlockPos pos) {
		return level.getChunk(pos.getX() >> 4, pos.getZ() >> 4).getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
	}
}
