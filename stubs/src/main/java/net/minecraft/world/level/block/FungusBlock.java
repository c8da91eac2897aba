// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A nether fungus; bone meal on its own nylium grows the huge fungus. */
public class FungusBlock extends VegetationBlock implements BonemealableBlock {
    private final String feature;
    private final Block nylium;

    public FungusBlock(String feature, Block nylium, Properties properties) {
        super(properties, (s, level, pos) -> {
            BlockState ground = level.getBlockState(pos.below());
            return ground.is(BlockTags.NYLIUM) || ground.is(Blocks.MYCELIUM) || ground.is(Blocks.SOUL_SOIL) || onDirt(ground);
        });
        this.feature = feature;
        this.nylium = nylium;
    }

    @Override public boolean isValidBonemealTarget(Level level, BlockPos pos, BlockState state, BonemealSource source) { return level.getBlockState(pos.below()).is(nylium); }
    @Override public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        // Growth goes on only when the draw is 0.4 or more, about six times in ten; in Minecraft,
        // bone meal on a fungus succeeds when the draw is below 0.4.
        if (random.nextFloat() < 0.4F) return;
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 4);
        boolean grown = level.registryAccess().lookupOrThrow(Registries.CONFIGURED_FEATURE).get(Identifier.parse(feature))
                .map(h -> h.value().place(level, level.getChunkSource().getGenerator(), random, pos)).orElse(false);
        if (!grown) level.setBlock(pos, state, 4);
    }
}
