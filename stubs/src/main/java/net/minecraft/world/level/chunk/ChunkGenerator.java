// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Flat terrain: bedrock, stone, three dirt and grass on top at y 63. Biomes lie in bands of 64
 * blocks along x, so walking east passes through each surface biome; under y 0 the cave biomes
 * take their own bands.
 */
public final class ChunkGenerator {
    public static final int GROUND_Y = 63, BAND = 64;
    private final List<Holder<Biome>> surface, caves;

    public ChunkGenerator(List<List<Holder<Biome>>> bands) { this.surface = List.copyOf(bands.get(0)); this.caves = List.copyOf(bands.get(1)); }

    public Holder<Biome> biomeAt(int x, int y) {
        List<Holder<Biome>> bands = y < 0 ? caves : surface;
        return bands.get(Math.floorMod(Math.floorDiv(x, BAND), bands.size()));
    }

    public void generate(LevelChunk chunk, int minY) {
        IntFunction<Block> layer = y -> y == minY ? Blocks.BEDROCK : y < GROUND_Y - 3 ? Blocks.STONE : y < GROUND_Y ? Blocks.DIRT : Blocks.GRASS_BLOCK;
        int baseX = chunk.getPos().x() << 4, baseZ = chunk.getPos().z() << 4;
        for (int y = minY; y <= GROUND_Y; y++) {
            var state = layer.apply(y).defaultBlockState();
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) chunk.setBlockState(new BlockPos(baseX + x, y, baseZ + z), state, 0);
        }
        chunk.fillBiomesFromNoise((qx, qy, qz) -> biomeAt(qx << 2, qy << 2));
    }
}
