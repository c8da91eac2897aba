/*
 * Scans a project's area in 4-block cells spread over many calls, counting the blocks that meet
 * each of the project's requirements, then turns those counts into the project's region and
 * totals. The constructor plans the cell list once. step is called repeatedly and samples cells in
 * order from a cursor; in fixed-area mode it first waits on and prefetches chunk loads.
 * refreshAround resamples already-sampled cells near a changed block. finish grows the region from
 * cells that showed influence, sums the per-cell counts, evaluates the whole-region conditions and
 * writes region, heights and counts into the project, ending with updateEntities.
 */
package dev.beltera.region;

import dev.beltera.config.Config;
import dev.beltera.profile.Profile;
import dev.beltera.project.Project;
import dev.beltera.tree.TreeDetector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public final class Scanner {
    public final long revision;
    private final Project project;
    /**
     * Cells to sample in scan order. cursor indexes the next one, so every cell before cursor has
     * been visited, though a cell whose chunk was unloaded at that moment gets no sample.
     */
    private final List<Cell> pending = new ArrayList<>();
    /**
     * One count per requirement for each sampled cell, at the same index as project.requirements;
     * a key here marks the cell as sampled.
     */
    private final Map<Cell, int[]> samples = new HashMap<>();
    /**
     * Influence strength per cell: 1 or the profile influence for count thresholds, 2 for a grown
     * tree. Cells with no influence are absent.
     */
    private final Map<Cell, Integer> influences = new HashMap<>();
    /**
     * Average ground height per column key, handed to the project by reference in finish.
     */
    private final Map<String, Integer> heights = new HashMap<>();
    private final TreeDetector trees = new TreeDetector();
    /**
     * One chunk future per packed chunk key, so a chunk is not requested again while its entry
     * exists.
     */
    private final Map<Long, CompletableFuture<ChunkResult<ChunkAccess>>> chunkLoads = new HashMap<>();
    private int cursor;

    public Scanner(Project p) {
        this.project=p;
        revision=p.revision;
        Cell a=p.anchor();
        // A custom area plans nothing until it is ready, so pending stays empty, step finishes at
        // once and percent reports 100.
        if (!p.areaMode.equals("CUSTOM") || p.areaReady()) {
            if (p.fixedArea() && !p.profile.volume() && p.areaReady()) {
                // Preset bounds are already in cell units and are walked inclusively, as one layer
                // at y 0.
                if (!p.areaMode.equals("CUSTOM")) { var b = p.presetBounds(); for (int x=b.minX(); x<=b.maxX(); x++) for (int z=b.minZ(); z<=b.maxZ(); z++) pending.add(new Cell(x,0,z)); }
                else {
                    var poly = p.polygon();
                    double minX=poly.stream().mapToDouble(v->v[0]).min().orElse(p.x);
                    double maxX=poly.stream().mapToDouble(v->v[0]).max().orElse(p.x);
                    double minZ=poly.stream().mapToDouble(v->v[1]).min().orElse(p.z);
                    double maxZ=poly.stream().mapToDouble(v->v[1]).max().orElse(p.z);
                    // Polygon vertices are in block coordinates. A 4-block margin is added before
                    // floorDiv by 4, so negatives round down: minX -1.5 floors to -2, minus 4 is
                    // -6, which gives cell -2.
                    int minCx=Math.floorDiv((int)Math.floor(minX)-4,4), maxCx=Math.floorDiv((int)Math.ceil(maxX)+4,4);
                    int minCz=Math.floorDiv((int)Math.floor(minZ)-4,4), maxCz=Math.floorDiv((int)Math.ceil(maxZ)+4,4);
                    for (int x=minCx; x<=maxCx; x++) for (int z=minCz; z<=maxCz; z++) { var c = new Cell(x, 0, z); if (p.allowsCell(c)) pending.add(c); }
                }
            } else {
                // Otherwise a disc of cells within RADIUS/4 of the anchor: RADIUS 32 gives r 8 and
                // keeps offsets with x²+z² ≤ 64. Volume profiles add 13 layers, from -6 to 6.
                int r=Config.RADIUS.get()/4;
                int v=p.profile.volume()?6:0;
                for (int x=-r; x<=r; x++) for (int z=-r; z<=r; z++) if (x*x+z*z<=r*r) for (int y=-v; y<=v; y++) pending.add(a.offset(x,y,z));
            }
            // Nearest cells come first, with ties broken by natural Cell order, so the scan
            // spreads outward from the anchor in a fixed order.
            if (!p.fixedArea()) pending.sort(Comparator.comparingInt((Cell c) -> Region.distance(c,a)).thenComparing(Comparator.naturalOrder()));
        }
    }
    public boolean step(ServerLevel level, int budget) { return step(level, budget, Long.MAX_VALUE); }
    /**
     * Samples until the list ends or the per-call limit is reached. Once at least max(1, minimum)
     * cells are done, it also stops when the deadline passes. Returns true only when every planned
     * cell has been visited.
     */
    public boolean step(ServerLevel level, int minimum, long deadlineNanos) {
        int samplesDone = 0;
        int limit = project.fixedArea() && !project.profile.volume() ? 2_048 : 256;
        if (project.fixedArea()) primeChunkLoads(level, 4);
        while (cursor < pending.size() && samplesDone < limit && (samplesDone < Math.max(1, minimum) || System.nanoTime() < deadlineNanos)) {
            var cell = pending.get(cursor);
            // In fixed-area mode an unloaded chunk halts this call instead of skipping the cell.
            // The cursor stays put, and the next call retries after the load has been requested.
            if (project.fixedArea() && !chunkReady(level, cell)) { primeChunkLoads(level, 4); break; }
            sample(level, cell); cursor++; samplesDone++;
            // Every 16 samples the prefetch window is topped up again.
            if (project.fixedArea() && (samplesDone & 15) == 0) primeChunkLoads(level, 4);
        }
        return cursor==pending.size();
    }
    private boolean chunkReady(ServerLevel level, Cell cell) {
        // A cell is 4 blocks and a chunk is 16, so dividing cell coordinates by 4 gives the chunk;
        // floorDiv puts cell -1 in chunk -1.
        int cx = Math.floorDiv(cell.x(), 4), cz = Math.floorDiv(cell.z(), 4);
        if (level.getChunkSource().getChunkNow(cx, cz) != null) {
            chunkLoads.remove(ChunkPos.pack(cx, cz));
            return true;
        }
        requestChunk(level, cx, cz);
        return false;
    }
    private void requestChunk(ServerLevel level, int cx, int cz) {
        long key = ChunkPos.pack(cx, cz);
        // With the load flag set to true, the server is asked to bring the chunk up to FULL
        // status.
        chunkLoads.computeIfAbsent(key, k -> level.getChunkSource().getChunkFuture(cx, cz, ChunkStatus.FULL, true));
    }
    private void primeChunkLoads(ServerLevel level, int maxInFlight) {
        // Forgets finished requests, so a chunk that unloaded again is requested anew.
        chunkLoads.entrySet().removeIf(e -> e.getValue().isDone());
        int inFlight = 0;
        // Counts the requests that are still running.
        for (var future : chunkLoads.values()) if (!future.isDone()) inFlight++;
        if (inFlight >= maxInFlight) return;
        // Looks at most 512 cells ahead and requests missing chunks until maxInFlight requests are
        // outstanding.
        int lookahead = Math.min(pending.size(), cursor + 512);
        for (int i = cursor; i < lookahead && inFlight < maxInFlight; i++) {
            var cell = pending.get(i);
            int cx = Math.floorDiv(cell.x(), 4), cz = Math.floorDiv(cell.z(), 4);
            if (level.getChunkSource().getChunkNow(cx, cz) != null) continue;
            long key = ChunkPos.pack(cx, cz);
            if (!chunkLoads.containsKey(key)) { requestChunk(level, cx, cz); inFlight++; }
        }
    }
    /**
     * Integer percent of visited cells: 50 of 200 gives 25. An empty plan counts as complete.
     */
    public int percent() { return pending.isEmpty()?100:cursor*100/pending.size(); }
    public int plannedCells() { return pending.size(); }
    /**
     * Cache from selector string to predicate, shared by all scanners; the concurrent map keeps
     * computeIfAbsent atomic.
     */
    private static final Map<String,Predicate<BlockState>> SELECTORS = new ConcurrentHashMap<>();
    /**
     * True when the state matches any id. A leading # names a block tag and anything else names a
     * block; a null block lookup builds a predicate that never matches.
     */
    public static boolean matches(BlockState state, List<String> ids) {
        for (var id:ids) if (SELECTORS.computeIfAbsent(id, key -> {
            if (key.startsWith("#")) { var tag=TagKey.create(Registries.BLOCK, Identifier.parse(key.substring(1))); return s -> s.is(tag); }
            var block=BuiltInRegistries.BLOCK.getValue(Identifier.parse(key));
            return s -> block!=null && s.is(block);
        }).test(state)) return true;
        return false;
    }
    /**
     * Each remaining property named by the criterion must exist on the block and print the same
     * value, ignoring case. max_y, min_y and max_light are skipped because finish checks them
     * against the project position and light.
     */
    private static boolean properties(BlockState s, Profile.Criterion c) {
        for (var e:c.properties.entrySet()) {
            if (e.getKey().equals("max_y") || e.getKey().equals("min_y") || e.getKey().equals("max_light")) continue;
            Property<?> property=s.getBlock().getStateDefinition().getProperty(e.getKey());
            if (property==null || !s.getValue(property).toString().equalsIgnoreCase(e.getValue())) return false;
        }
        return true;
    }
    /**
     * Blocks stepped through while looking for the real ground below a column's top: logs, leaves,
     * anything not solid, bamboo and cactus.
     */
    private boolean naturalTrunk(BlockState state) {
        return state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES) || !state.isSolid()
            || state.is(Blocks.BAMBOO) || state.is(Blocks.CACTUS);
    }
    private void sample(ServerLevel level, Cell cell) {
        // Cell coordinates times 4 give the block corner of the cell's 4×4 columns.
        int bx=cell.x()*4, bz=cell.z()*4;
        // An unloaded chunk leaves the cell unsampled, but step still advances past it.
        if (!level.hasChunkAt(new BlockPos(bx, project.y, bz))) return;
        // The old influence is dropped first, so a resample that finds nothing clears it.
        influences.remove(cell);
        int[] count = new int[project.requirements.size()];
        int strength=-1;
        int groundSum=0; var pos=new BlockPos.MutableBlockPos();
        for (int dx=0; dx<4; dx++) for (int dz=0; dz<4; dz++) {
            // In volume mode the scan covers the cell's own 4 layers. Otherwise top comes from the
            // world-surface heightmap, so top-1 is the highest non-air block.
            int x=bx+dx,z=bz+dz,top=project.profile.volume()?cell.y()*4+3:level.getHeight(Heightmap.Types.WORLD_SURFACE,x,z),ground=top-1;
            // Walks down past trees, plants and other non-solid blocks to find ground, stopping at
            // most 80 blocks below top and never below the world minimum.
            if (!project.profile.volume()) while (ground>Math.max(level.getMinY(),top-80) && naturalTrunk(level.getBlockState(pos.set(x,ground,z)))) ground--;
            groundSum+=ground;
            // Surface columns scan from 3 blocks below ground.
            int low=project.profile.volume()?cell.y()*4:Math.max(level.getMinY(),ground-3);
            // Created once per column, so canopy_coverage adds at most 1 per requirement per
            // column and at most 16 per cell.
            Set<Integer> canopyColumns=new HashSet<>();
            // A volume cell ends at its own top layer; a surface column looks one block past it.
            for (int y=low; y<=Math.min(level.getMaxY(),project.profile.volume()?top:top+1); y++) {
                var s=level.getBlockState(pos.set(x,y,z));
                if (s.isAir()) continue;
                for (int i=0; i<count.length; i++) {
                    var c=project.requirements.get(i);
                    if (!matches(s,c.blocks) || !properties(s,c)) continue;
                    boolean hit=false;
                    switch(c.type) {
                        // A confirmed tree raises strength to 2 at once, ahead of the threshold
                        // pass below.
                        case "grown_tree" -> // ignore the middle of a matching trunk
                            { if (!matches(level.getBlockState(pos.below()),c.blocks)&&trees.tree(level,pos.immutable(),c)) { hit=true; strength=Math.max(strength,2); } }
                        case "plant_count" -> {
                            var half=s.getBlock().getStateDefinition().getProperty("half");
                            boolean upper=half!=null&&s.getValue(half).toString().equalsIgnoreCase("upper");
                            // Lower halves of non-stacking plants each count. For bamboo, sugar
                            // cane, kelp and cactus, only the bottom block of a stack counts, the
                            // one whose block below does not match. Upper halves never count.
                            hit=(!upper&&!s.is(Blocks.BAMBOO)&&!s.is(Blocks.SUGAR_CANE)&&!s.is(Blocks.KELP)&&!s.is(Blocks.KELP_PLANT)&&!s.is(Blocks.CACTUS))
                                || (!upper&&!matches(level.getBlockState(pos.below()),c.blocks));
                        }
                        // Surface means an exposed top in volume mode, and exactly the ground
                        // layer otherwise.
                        case "surface_block_count" -> hit=project.profile.volume()? !level.getBlockState(pos.above()).isSolid() : y==ground;
                        case "canopy_coverage" -> { if (canopyColumns.add(i)) count[i]++; }
                        case "block_count", "mature_block_count" -> hit=true;
                        // Only fluid source blocks count, not flowing ones.
                        case "fluid_count" -> hit=!s.getFluidState().isEmpty() && s.getFluidState().isSource();
                        default -> {}
                    }
                    if (hit) { count[i]++; if (c.type.equals("grown_tree")) strength=Math.max(strength,2); }
                }
            }
        }
        for (int i=0; i<count.length; i++) {
            var c=project.requirements.get(i); int n=count[i];
            switch(c.type) {
                // Turns counts into influence. Surface, fluid and canopy types need 4 hits; block
                // and plant types need 2 and use the profile influence, but at least 1.
                case "surface_block_count", "fluid_count" -> { if (n>=4) strength=Math.max(strength,1); }
                case "canopy_coverage" -> { if (n>=4) strength=Math.max(strength,1); }
                case "plant_count", "mature_block_count", "block_count" -> { if (n>=2) strength=Math.max(strength,Math.max(1,project.profile.influence)); }
                default -> {}
            }
        }
        // Integer mean of the 16 ground heights, truncated toward zero.
        heights.put(Project.column(cell), groundSum/16);
        samples.put(cell,count);
        if (strength>=0) influences.put(cell,strength);
    }
    /**
     * Resamples only cells already sampled within a 5×5 square around the changed block, 5 layers
     * deep in volume mode. The tree cache is cleared first so trees are detected again. Region and
     * totals change only on the next finish.
     */
    public void refreshAround(ServerLevel level, BlockPos changed) {
        trees.clear();
        var center = Cell.at(changed.getX(), changed.getY(), changed.getZ(), project.profile.volume());
        int horizontal = 2, vertical = project.profile.volume() ? 2 : 0;
        for (int dx=-horizontal; dx<=horizontal; dx++) for (int dz=-horizontal; dz<=horizontal; dz++) for (int dy=-vertical; dy<=vertical; dy++) {
            var cell = center.offset(dx, dy, dz);
            if (samples.containsKey(cell)) sample(level, cell);
        }
    }
    public void finish(ServerLevel level) {
        Set<Cell> evidence=new HashSet<>(); boolean volume=project.profile.volume(); Cell anchor=project.anchor(); int radius=Config.RADIUS.get()/4;
        // Spreads each influence of strength s to sampled cells within s, allowing s²+1, that lie
        // inside the configured horizontal radius of the anchor. With s 1 that is the full 3×3;
        // with s 2 it is 5×5 without its four corners, since 2²+2² = 8 exceeds 5.
        influences.forEach((c,s) -> { for(int dx=-s; dx<=s; dx++) for(int dz=-s; dz<=s; dz++) for(int dy=volume?-s:0; dy<=(volume?s:0); dy++) {
            if(dx*dx+dz*dz+dy*dy<=s*s+1) { var n=c.offset(dx,dy,dz); if(samples.containsKey(n) && (n.x()-anchor.x())*(n.x()-anchor.x())+(n.z()-anchor.z())*(n.z()-anchor.z())<=radius*radius) evidence.add(n); }
        }});
        Set<Cell> region;
        // A fixed area takes every sampled cell. Otherwise the region is what the evidence
        // connects to the anchor, limited to sampled cells and flooded from the anchor or, when
        // the anchor is absent, from the region cell nearest it.
        if (project.fixedArea()) region=new HashSet<>(samples.keySet());
        else { region=new HashSet<>(Region.connected(evidence,anchor,volume,project.profile.bridge)); region.retainAll(samples.keySet()); region=Region.flood(region,region.contains(anchor)?anchor:region.stream().min(Comparator.comparingInt(c->Region.distance(c,anchor))).orElse(anchor),volume); }
        if (project.fixedArea()) project.requiredArea=Region.measure(region,false);
        int[] totals=new int[project.requirements.size()];
        // Every region cell is in samples, so its count array exists.
        for (var c:region) { int[] values=samples.get(c); for (int i=0;i<totals.length;i++) totals[i]+=values[i]; }
        var anchorPos = new BlockPos(project.x, project.y, project.z);
        for (int i = 0; i < totals.length; i++) {
            var c = project.requirements.get(i);
            switch (c.type) {
                // Conditions replace the summed value with 1 or 0, and a missing bound leaves that
                // side open.
                case "height_condition" -> totals[i] = project.y <= Integer.parseInt(
                        c.properties.getOrDefault("max_y", String.valueOf(Integer.MAX_VALUE))) && project.y >= Integer.parseInt(c.properties.getOrDefault("min_y", String.valueOf(Integer.MIN_VALUE))) ? 1 : 0;
                // Light is read at the anchor block, with a default limit of 7.
                case "light_condition" -> totals[i] = level.getMaxLocalRawBrightness(anchorPos) <= Integer.parseInt(
                        c.properties.getOrDefault("max_light", "7")) ? 1 : 0;
                // At least 90% of region cells must have no sky view at their centre: 18 of 20
                // gives 180 ≥ 180, which yields 1.
                case "enclosure" -> { int enclosed = 0; for (var cell : region) if (!level.canSeeSky(new BlockPos(cell.x() * 4 + 2, cell.y() * 4 + 2, cell.z() * 4 + 2))) enclosed++;
                    totals[i] = !region.isEmpty() && enclosed * 10 >= region.size() * 9 ? 1 : 0; }
                // Percent of covered columns at 16 per cell: 80 columns over 10 cells gives
                // 80·100/160 = 50, capped at 100.
                case "canopy_coverage" -> totals[i] = region.isEmpty() ? 0 : Math.min(100, totals[i] * 100 / (region.size() * 16));
                default -> {}
            }
        }
        // heights is this scanner's own map, so later resamples update what the project sees.
        project.region=new ArrayList<>(region); Collections.sort(project.region); project.heights=heights; project.counts=totals; updateEntities(level, project);
    }
    /**
     * Counts living, non-spectator entities for each entity_count requirement, keeping those whose
     * type id is listed in its blocks and whose cell lies in the project.
     */
    public static void updateEntities(ServerLevel level, Project p) {
        boolean needed = p.requirements.stream().anyMatch(c -> c.type.equals("entity_count"));
        if (!needed || p.region.isEmpty()) return;
        // The box spans the region's blocks with a margin of 4 below the lowest and 5 above the
        // highest coordinate. Surface projects use the whole world height.
        int minX = p.region.stream().mapToInt(c -> c.x() * 4).min().orElse(p.x) - 4;
        int maxX = p.region.stream().mapToInt(c -> c.x() * 4 + 3).max().orElse(p.x) + 5;
        int minZ = p.region.stream().mapToInt(c -> c.z() * 4).min().orElse(p.z) - 4;
        int maxZ = p.region.stream().mapToInt(c -> c.z() * 4 + 3).max().orElse(p.z) + 5;
        int minY = p.profile.volume() ? p.region.stream().mapToInt(c -> c.y() * 4).min().orElse(p.y) - 4 : level.getMinY();
        int maxY = p.profile.volume() ? p.region.stream().mapToInt(c -> c.y() * 4 + 3).max().orElse(p.y) + 5 : level.getMaxY();
        var box = new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        for (int i = 0; i < p.requirements.size(); i++) {
            if (!p.requirements.get(i).type.equals("entity_count")) continue;
            var c = p.requirements.get(i); int n = 0;
            for (var e : level.getEntitiesOfClass(LivingEntity.class, box,
                    entity -> entity.isAlive() && !entity.isSpectator())) {
                if (c.blocks.contains(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString())
                        && p.containsCell(Cell.at(e.blockPosition().getX(), e.blockPosition().getY(), e.blockPosition().getZ(), p.profile.volume()))) n++;
            }
            // Overwrites only the entity_count slots and leaves the block totals intact.
            p.counts[i] = n;
        }
    }
}
