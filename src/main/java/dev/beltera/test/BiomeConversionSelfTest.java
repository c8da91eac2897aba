/*
 * Runs a small forest conversion to completion on the live level, then checks biome storage at
 * four points. It expects the project center and the easternmost selected block to become forest,
 * while the block just east of the selection and a point 32 blocks below the surface keep the
 * biomes they had before. The region is filled cell by cell at layer 0 with every column height
 * set to the surface, and BiomeMutator.step is called repeatedly until it reports completion.
 */
package dev.beltera.test;

import dev.beltera.BelteRa;
import dev.beltera.conversion.BiomeMutator;
import dev.beltera.platform.BiomeStorage;
import dev.beltera.profile.Profiles;
import dev.beltera.project.Project;
import dev.beltera.region.Cell;
import dev.beltera.region.PresetBounds;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;

public final class BiomeConversionSelfTest {
    private BiomeConversionSelfTest() { }

    public static void run(ServerLevel level) {
        int surfaceY = level.getMaxY() - 40;
        Project project = Project.create(UUID.randomUUID(), Profiles.all.get("minecraft:forest"), 1904, surfaceY, 256, 93L, 0L, "SMALL", "MEDIUM");
        PresetBounds bounds = project.presetBounds();
        // Every cell in the preset bounds is added at layer 0, with its column height set to
        // surfaceY.
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                Cell cell = new Cell(x, 0, z);
                project.region.add(cell);
                project.heights.put(Project.column(cell), surfaceY);
            }
        }
        BlockPos inside = new BlockPos(project.x, surfaceY, project.z);
        // Cells are four blocks wide, so maxX * 4 + 3 is the last block of the easternmost cell;
        // for example, maxX = 480 gives 1923, and outside is then 1924.
        BlockPos boundaryInside = new BlockPos(bounds.maxX() * 4 + 3, surfaceY, project.z);
        BlockPos outside = boundaryInside.east();
        BlockPos deepCave = inside.below(32);
        Holder<Biome> outsideBefore = BiomeStorage.at(level, outside);
        Holder<Biome> deepBefore = BiomeStorage.at(level, deepCave);
        int steps = 0;
        // step returns true once the conversion finishes; more than 100 batches counts as a
        // failure instead of looping forever.
        while (!BiomeMutator.step(level, project)) {
            if (++steps >= 100) throw new IllegalStateException("Small conversion exceeded bounded chunk batches");
        }
        require(target(level, inside) && target(level, boundaryInside), "Conversion did not change selected biome storage cells");
        require(BiomeStorage.at(level, outside).equals(outsideBefore), "Conversion escaped its outermost selected block");
        require(BiomeStorage.at(level, deepCave).equals(deepBefore), "Surface conversion replaced deep cave biome storage");
        BelteRa.LOG.warn("BELTERA CONVERSION SELFTEST PASS — real biome storage, selected edge, outside preservation, deep cave preservation");
    }

    /**
     * orElseThrow throws if the stored biome holder has no registry key, which fails the test
     * instead of returning false.
     */
    private static boolean target(ServerLevel level, BlockPos position) {
        return BiomeStorage.at(level, position).unwrapKey().orElseThrow().identifier()
                .equals(Identifier.parse("minecraft:forest"));
    }

    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }
}
