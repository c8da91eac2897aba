/*
 * Replaces a project's biome a few chunks per call to `step`. The first call for a project builds
 * a Plan listing the chunks under its region and caches it by project id. Each call then advances
 * the project's `conversionCursor` through that list, rewriting biome entries inside the region
 * and resending the batch to clients. `step` returns true once the cursor reaches the end, and the
 * plan is dropped. `reset` drops the plan and rewinds the cursor together, so a rebuilt list is
 * walked from its start.
 */
package dev.beltera.conversion;

import dev.beltera.project.Project;
import dev.beltera.region.Cell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Gradual server-side biome replacement, converting a few chunks of a project's region per tick. */
public final class BiomeMutator {
    private BiomeMutator() {}

    private static final class Plan {
        final List<Long> chunks;
        final Set<Cell> cells;
        Plan(Project p) {
            // Cell coordinates are divided by 4 to get chunk coordinates, and `floorDiv` keeps
            // negatives correct: cell x -1 maps to chunk -1, not 0. Sorting fixes the order that
            // the cursor indexes into.
            chunks = p.region.stream()
                .map(c -> ChunkPos.pack(Math.floorDiv(c.x(), 4), Math.floorDiv(c.z(), 4)))
                .distinct().sorted().toList();
            // Fixed-area surface projects are tested by their XZ footprint through allowsCell;
            // all other projects look up the captured region cells.
            cells = (p.fixedArea() && !p.profile.volume())
                ? null : new HashSet<>(p.region);
        }
    }
    /**
     * Lives only in memory. The cursor is stored on the project, so a lost plan is rebuilt from
     * the current region while the cursor keeps its value.
     */
    private static final Map<String, Plan> PLANS = new HashMap<>();

    /** Discard cached plans. */
    public static void clear() { PLANS.clear(); }
    public static void reset(Project p) { PLANS.remove(p.id); p.conversionCursor = 0; }

    public static boolean step(ServerLevel level, Project p) {
        // The biome id is resolved on every call. If it is unknown, the project is marked invalid
        // and `step` returns false without touching chunks.
        Optional<Holder.Reference<Biome>> holder = level.registryAccess().lookupOrThrow(Registries.BIOME).get(Identifier.parse(p.biome));
        if (holder.isEmpty()) { p.state = "invalid"; PLANS.remove(p.id); return false; }
        // The region is captured when the plan is built; later region changes are not seen until
        // `reset` or `clear`.
        Plan plan = PLANS.computeIfAbsent(p.id, k -> new Plan(p));
        if (p.conversionCursor >= plan.chunks.size()) { PLANS.remove(p.id); return true; }
        int batch = batchSize(p, plan.chunks.size());
        List<ChunkAccess> changed = new ArrayList<>(batch);
        for (int i = 0; i < batch && p.conversionCursor < plan.chunks.size(); i++) {
            long packed = plan.chunks.get(p.conversionCursor);
            int cx = ChunkPos.getX(packed), cz = ChunkPos.getZ(packed);
            ChunkAccess chunk = level.getChunk(cx, cz, ChunkStatus.FULL, true);
            if (chunk == null) break; // retry next server tick rather than advancing past a missing chunk
            // The callback receives quart coordinates. Returning the chunk's existing biome leaves
            // cells outside the region unchanged.
            chunk.fillBiomesFromNoise((qx, qy, qz) -> {
                boolean horizontal = (p.fixedArea() && !p.profile.volume())
                    ? p.allowsCell(new Cell(qx, 0, qz))
                    : plan.cells.contains(p.profile.volume()
                        ? new Cell(qx, qy, qz) : new Cell(qx, 0, qz));
                // Non-volume profiles only convert from 12 blocks below the recorded surface height upward.
                boolean inside = horizontal && (p.profile.volume()
                    || qy * 4 >= p.heights.getOrDefault(qx + "," + qz, p.y) - 12);
                return inside ? holder.get() : chunk.getNoiseBiome(qx, qy, qz);
            });
            // Marks the chunk so the rewritten biomes are saved.
            chunk.markUnsaved();
            changed.add(chunk);
            p.conversionCursor++;
        }
        // One resend covers the whole batch, and only chunks actually rewritten this call.
        if (!changed.isEmpty()) level.getChunkSource().chunkMap.resendBiomesForChunks(changed);
        boolean done = p.conversionCursor >= plan.chunks.size();
        if (done) PLANS.remove(p.id);
        return done;
    }

    /** Chunks converted per tick; larger area modes convert fewer chunks per tick. */
    private static int batchSize(Project p, int chunks) {
        return switch (Project.normalizeAreaMode(p.areaMode)) {
            case "ENORMOUS", "MEGA", "BIG" -> 1;
            case "MEDIUM" -> 3;
            case "SMALL" -> 4;
            // For unlisted modes: below 48 chunks this gives 2, from 48 to 63 it gives 3, from 64
            // to 255 it gives 2, and from 256 up it gives 1.
            default -> chunks >= 256 ? 1 : chunks >= 64 ? 2 : Math.max(2, Math.min(4, 1 + chunks / 24));
        };
    }
}
