/*
 * Runs the server-side lifecycle of biome projects stored in WorldData. A project moves through
 * the states marking, developing, ready, converting, naturalizing and established, and can also
 * become unavailable or invalid. Each tick, tick() gives developing projects budgeted slices of a
 * Scanner full scan. A finished scan is kept as a snapshot, and changed() queues edited block
 * positions so that later ticks refresh only around those positions. request() dispatches numbered
 * client actions. send() serialises a View of the player's preferences and projects. The marker
 * handlers and overlap checks keep custom and preset areas from colliding. All transient state is
 * in static maps that clear() resets.
 */
package dev.beltera.project;

import dev.beltera.BelteRa;
import dev.beltera.config.Config;
import dev.beltera.conversion.BiomeMutator;
import dev.beltera.effect.BiomeArrivalEntity;
import dev.beltera.naturalize.Naturalizer;
import dev.beltera.network.Network;
import dev.beltera.network.View;
import dev.beltera.platform.GameActions;
import dev.beltera.profile.Profile;
import dev.beltera.profile.Profiles;
import dev.beltera.region.Cell;
import dev.beltera.region.PresetBounds;
import dev.beltera.region.Region;
import dev.beltera.region.Scanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Static-only coordinator; its maps live only in memory, while everything that must persist is
 * written to WorldData and flagged with setDirty.
 */
public final class Projects {
    /**
     * In-progress full scan per project id; while an entry exists, finalize is refused and the
     * card shows the scan percentage.
     */
    private static final Map<String, Scanner> scans = new HashMap<>();
    /**
     * Last completed scan whose revision matched the project at finish time; it is the baseline
     * that queued dirty positions are refreshed against instead of rescanning everything.
     */
    private static final Map<String, Scanner> snapshots = new HashMap<>();
    /**
     * Block positions changed since the snapshot, per project; the LinkedHashSet drops duplicate
     * positions and keeps arrival order, and tick() drains the whole set at once.
     */
    private static final Map<String, Set<BlockPos>> dirty = new HashMap<>();
    /**
     * Earliest server tick at which a new full scan may start; an absent entry reads as 0, meaning
     * a scan may start at once.
     */
    private static final Map<String, Long> nextScan = new HashMap<>();
    /**
     * Tick of each player's last rate-limited request, for the 5-tick cooldown on actions 1 to 4.
     */
    private static final Map<UUID, Integer> requests = new HashMap<>();
    /**
     * Tick of each player's last successful bloom preview, for the 200-tick cooldown.
     */
    private static final Map<UUID, Integer> bloomPreviews = new HashMap<>();
    /**
     * Players whose marker items are stripped at the start of the next tick, queued once their
     * custom area locks.
     */
    private static final Set<UUID> markerCleanup = new HashSet<>();
    /**
     * Marker items owed by creative players, one per accepted placement, deducted at the start of
     * the next tick.
     */
    private static final Map<UUID, Integer> creativeMarkerCosts = new HashMap<>();
    /**
     * Start offset into the active list, incremented every tick, so a different project is served
     * first each tick; with three active projects, the ticks start at indices 0, 1, 2, 0 and so
     * on.
     */
    private static int rotation;

    /**
     * Drops every piece of transient scan, marker and cooldown state, including BiomeMutator's;
     * WorldData itself is left untouched.
     */
    public static void clear() {
        scans.clear();
        snapshots.clear();
        dirty.clear();
        nextScan.clear();
        requests.clear();
        bloomPreviews.clear();
        markerCleanup.clear();
        creativeMarkerCosts.clear();
        BiomeMutator.clear();
    }

    public static void tick(MinecraftServer server) {
        WorldData data = WorldData.get(server);
        long now = server.getTickCount();
        // Deferred marker item removal runs here rather than inside markerPlaced, which only
        // queues the player.
        for (UUID id : markerCleanup) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) removeMarkerItems(player);
        }
        markerCleanup.clear();
        // Each queued creative placement costs one marker item; consumeOneMarker does nothing when
        // the player has none left, so the debt is simply dropped.
        creativeMarkerCosts.forEach((id, count) -> {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null)
                for (int i = 0; i < count; i++) consumeOneMarker(player);
        });
        creativeMarkerCosts.clear();
        // Once every 20 ticks, the biome under each player is added to that player's discovered
        // set; setDirty is called only when add reports a new id.
        if (now % 20L == 0L) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                String biome = player.level().getBiome(player.blockPosition()).unwrapKey()
                        .map(key -> key.identifier().toString()).orElse("");
                if (!biome.isEmpty() && data.discovered(player.getUUID()).add(biome)) data.setDirty();
            }
        }
        // Converting and naturalizing projects are kept alongside active() ones, so biome mutation
        // and naturalization keep advancing in this same loop.
        List<Project> active = data.projects.stream()
                .filter(project -> project.active() || project.state.equals("converting")
                        || project.state.equals("naturalizing"))
                .toList();
        // The shared scan budget starts at the configured cells-per-tick, at least 8, and is
        // lowered to the smallest cap among active non-marking projects. For example, a config of
        // 200 with one ENORMOUS project in the list gives 24 for everyone.
        int scanBudget = Math.max(8, Config.CELLS_PER_TICK.get());
        for (Project project : active) {
            if (!project.active() || project.state.equals("marking")) continue;
            scanBudget = Math.min(scanBudget, scanBudgetFor(project));
        }
        int budget = scanBudget;
        // Wall-clock limit of 4,000,000 ns (4 ms) for all scanning in this tick; it is passed to
        // Scanner.step and checked before each further project.
        long scanDeadline = System.nanoTime() + 4_000_000L;
        boolean scannedThisTick = false;
        for (int j = 0; j < active.size(); j++) {
            // Rotated index, so the budget is not always exhausted by the same leading projects.
            Project p = active.get((j + rotation) % active.size());
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                    Identifier.parse(p.dimension)));
            if (level == null) continue;
            // A target biome missing from the registry makes the project invalid; the error is
            // logged only on the first tick because the state is already invalid afterwards.
            if (level.registryAccess().lookupOrThrow(Registries.BIOME).get(Identifier.parse(p.biome)).isEmpty()) {
                if (!p.state.equals("invalid")) BelteRa.LOG.error("Project {} target biome {} disappeared", p.id, p.biome);
                p.state = "invalid";
                data.setDirty();
                continue;
            }
            // A marking project waits until all required markers exist and lockCustom succeeds,
            // drawing marker particles meanwhile. On success it recomputes the area scale, becomes
            // developing with an immediate scan, and falls through to the developing steps in the
            // same tick.
            if (p.state.equals("marking")) {
                if (p.markers.size() < p.requiredMarkers || !Markers.lockCustom(level, p)) {
                    if (p.boundary) markerBoundary(server, level, p);
                    continue;
                }
                p.resetAreaScale();
                p.applyAreaScale();
                p.state = "developing";
                nextScan.put(p.id, 0L);
                data.setDirty();
            }
            // BiomeMutator.step returns true once conversion is complete; data is flagged every
            // tick because each step changes stored progress.
            if (p.state.equals("converting")) {
                if (BiomeMutator.step(level, p)) {
                    p.state = "naturalizing";
                    BelteRa.LOG.info("Biome conversion finished for {}", p.id);
                }
                data.setDirty();
                continue;
            }
            // When Naturalizer.step reports completion, the markers are removed, the project is
            // established, and the arrival effect plays with its final flag set.
            if (p.state.equals("naturalizing")) {
                if (Naturalizer.step(level, p)) {
                    removeMarkerBlocks(level, p, false);
                    p.state = "established";
                    BiomeArrivalEntity.play(level, p, true);
                    BelteRa.LOG.info(
                            "Project {} established: {} ground changes, {} water blocks, {} trees, {} plants, {} special features, {} seeded mobs",
                            p.id, p.naturalGroundChanges, p.naturalWaterChanges, p.naturalTreeChanges,
                            p.naturalPlantChanges, p.naturalSpecialChanges, p.naturalMobsSpawned);
                }
                data.setDirty();
                continue;
            }
            // Incremental path: the pending positions are removed first, so each batch is
            // processed exactly once even if the refresh changes the state.
            Set<BlockPos> changes = dirty.remove(p.id);
            if (changes != null && !changes.isEmpty()) {
                Scanner snapshot = snapshots.get(p.id);
                if (snapshot != null) {
                    // Each changed position is refreshed on the snapshot, then finish runs once
                    // for the whole batch before the requirements are rechecked.
                    for (BlockPos changed : changes) snapshot.refreshAround(level, changed);
                    snapshot.finish(level);
                    // A satisfied project becomes ready without a full scan. Otherwise it returns
                    // to developing, and a reconciling full scan is scheduled RECONCILE ticks
                    // later.
                    if (satisfied(p)) {
                        p.state = "ready";
                        nextScan.remove(p.id);
                    } else {
                        p.state = "developing";
                        nextScan.put(p.id, now + Config.RECONCILE.get());
                    }
                    // The owner is looked up by the UUID string stored on the project; an offline
                    // owner simply gets no view update.
                    ServerPlayer owner = server.getPlayerList().getPlayer(UUID.fromString(p.owner));
                    if (owner != null) send(owner, "");
                    data.setDirty();
                } else {
                    // No baseline snapshot yet, so schedule a full scan instead.
                    nextScan.put(p.id, 0L);
                }
            }
            // If the chunk holding the anchor block is not loaded, the project becomes unavailable
            // with no validity timestamp, and nothing else is done for it this tick.
            if (!level.hasChunkAt(new BlockPos(p.x, p.y, p.z))) {
                p.state = "unavailable";
                p.validSince = -1L;
                continue;
            }
            // The first tick on which the anchor chunk is loaded again returns an unavailable
            // project to developing.
            if (p.state.equals("unavailable")) p.state = "developing";
            // Once per second entity counts are recomputed and the requirements rechecked;
            // boundary particles are drawn on the same cadence.
            if (now % 20L == 0L) {
                Scanner.updateEntities(level, p);
                if (!satisfied(p)) {
                    p.validSince = -1L;
                    // Entity counts can change without block updates, so fall back to developing.
                    p.state = "developing";
                }
                if (p.boundary) boundary(server, level, p);
            }
            // Scanning stops when the budget is spent. The deadline only stops a project once
            // another project has already scanned this tick, so at least one scan slice runs per
            // tick.
            if (budget <= 0 || (scannedThisTick && System.nanoTime() >= scanDeadline)) continue;
            Scanner scan = scans.get(p.id);
            // A full scan starts only when none is running, the project is not ready, and its
            // nextScan tick has been reached.
            if (scan == null && !p.state.equals("ready") && now >= nextScan.getOrDefault(p.id, 0L)) {
                scan = new Scanner(p);
                scans.put(p.id, scan);
            }
            if (scan == null) continue;
            // Each project gets an equal share of the initial budget, at least 1, capped by what
            // is left. For example, a budget of 96 with 3 active projects gives 32 each; with 200
            // active projects each gets 1.
            int slice = Math.min(budget, Math.max(1, scanBudget / Math.max(1, active.size())));
            budget -= slice;
            scannedThisTick = true;
            // step returns true once the whole area has been scanned; finish is then called before
            // the result is used.
            if (scan.step(level, slice, scanDeadline)) {
                scan.finish(level);
                scans.remove(p.id);
                data.setDirty();
                // changed() bumps the revision on every relevant edit, so a mismatch means the
                // world changed mid-scan. The result is then not kept as a snapshot, and a rescan
                // is scheduled for this very tick.
                boolean current = scan.revision == p.revision;
                if (current) snapshots.put(p.id, scan);
                if (current && satisfied(p)) {
                    // validSince records the tick the project became ready; any later relevant
                    // change resets it to -1.
                    p.validSince = now;
                    p.state = "ready";
                    nextScan.remove(p.id);
                    BelteRa.LOG.info("Project {} is ready to finalize with {} cells", p.id, p.region.size());
                } else {
                    p.validSince = -1L;
                    p.state = "developing";
                    nextScan.put(p.id, current ? now + Config.RECONCILE.get() : now);
                }
                ServerPlayer owner = server.getPlayerList().getPlayer(UUID.fromString(p.owner));
                if (owner != null) send(owner, "");
            }
        }
        rotation++;
    }

    /**
     * Requires area readiness, then enough measured area, then every criterion's count. A fixed
     * column area counts 16 per cell, so 40 cells measure 640; other areas use Region.measure.
     * counts[i] pairs with requirements.get(i).
     */
    public static boolean satisfied(Project p) {
        if (!p.areaReady()) return false;
        int measured = p.fixedArea() && !p.profile.volume() ? p.region.size() * 16
                : Region.measure(new HashSet<>(p.region), p.profile.volume());
        if (measured < p.requiredArea) return false;
        for (int i = 0; i < p.requirements.size(); i++)
            if (p.counts[i] < p.requirements.get(i).amount) return false;
        return true;
    }

    /**
     * Called for block changes. Projects that are not active, are still marking, or are in another
     * dimension are skipped. For a fixed, ready area the change counts if its cell is allowed;
     * otherwise it counts if it lies within RADIUS + 8 blocks on X and Z of the anchor.
     */
    public static void changed(ServerLevel level, BlockPos pos, boolean placement) {
        WorldData data = WorldData.get(level.getServer());
        long now = level.getServer().getTickCount();
        for (Project p : data.projects) {
            if (!p.active() || !p.dimension.equals(level.dimension().identifier().toString())
                    || p.state.equals("marking")) continue;
            boolean relevant = p.fixedArea() && p.areaReady()
                    ? p.allowsCell(Cell.at(pos.getX(), pos.getY(), pos.getZ(), false))
                    : Math.abs(p.x - pos.getX()) <= Config.RADIUS.get() + 8
                            && Math.abs(p.z - pos.getZ()) <= Config.RADIUS.get() + 8;
            if (!relevant) continue;
            BlockState state = level.getBlockState(pos);
            // Placed blocks that are not natural, or are logs, leaves or crops, are recorded by
            // packed position as protected.
            if (placement && (!Naturalizer.natural(state) || state.is(BlockTags.LOGS)
                    || state.is(BlockTags.LEAVES) || state.is(BlockTags.CROPS)))
                p.protectedBlocks.add(pos.asLong());
            // Changes that cannot affect any criterion still flag the data, since protectedBlocks
            // may have grown, but they leave the revision and scans alone.
            if (!relevantChange(level, p, pos, state)) {
                data.setDirty();
                continue;
            }
            // A relevant change invalidates any running scan through the revision and clears
            // readiness. It is either queued for incremental refresh against the snapshot, or,
            // without a snapshot, forces a full scan immediately.
            p.revision++;
            p.validSince = -1L;
            Scanner snapshot = snapshots.get(p.id);
            if (snapshot != null)
                dirty.computeIfAbsent(p.id, k -> new LinkedHashSet<>()).add(pos.immutable());
            else {
                p.state = "developing";
                nextScan.put(p.id, 0L);
            }
            data.setDirty();
        }
    }

    /**
     * Returns true at the first criterion the change can affect: a matching block or leaf, any
     * change for enclosure, a change within 16 blocks on each axis of the anchor for
     * light_condition, or, for grown_tree, a neighbour on any of the six sides that matches, so
     * that breaking a block touching a trunk counts.
     */
    private static boolean relevantChange(ServerLevel level, Project p, BlockPos pos, BlockState state) {
        for (Profile.Criterion c : p.requirements) {
            if (Scanner.matches(state, c.blocks) || Scanner.matches(state, c.leaves)) return true;
            if (c.type.equals("enclosure")) return true;
            if (c.type.equals("light_condition")
                    && Math.abs(pos.getX() - p.x) <= 16
                    && Math.abs(pos.getY() - p.y) <= 16
                    && Math.abs(pos.getZ() - p.z) <= 16) return true;
            if (c.type.equals("grown_tree")) {
                for (BlockPos n : List.of(pos.above(), pos.below(), pos.north(), pos.south(),
                        pos.east(), pos.west())) {
                    if (Scanner.matches(level.getBlockState(n), c.blocks)
                            || Scanner.matches(level.getBlockState(n), c.leaves)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Dispatches on the action code. Codes 0 and 5 to 12 update preferences or previews and bypass
     * the cooldown; codes 1 to 4 are rate limited. An empty error string means success, and the
     * view is resent at the end.
     */
    public static void request(ServerPlayer player, int action, String value) {
        MinecraftServer server = player.level().getServer();
        int now = server.getTickCount();
        WorldData data = WorldData.get(server);
        String error = "";
        // Refresh the view
        if (action == 0) {
            send(player, "");
            return;
        }
        // Marker count
        if (action == 7) {
            // Stored as clamped by parseMarkerCount; no view is sent back for this action.
            data.markerCount(player.getUUID(), parseMarkerCount(value));
            return;
        }
        // Area selection toggle
        if (action == 6) {
            data.areaSelection(player.getUUID(), Boolean.parseBoolean(value));
            return;
        }
        // Auto fill toggle
        if (action == 8) {
            boolean enabled = Boolean.parseBoolean(value);
            data.autoFill(player.getUUID(), enabled);
            // The new preference is also copied onto each of the player's active projects, so
            // running projects follow it immediately.
            for (Project project : data.projects)
                if (project.owner.equals(player.getUUID().toString()) && project.active())
                    project.autoFill = enabled;
            data.setDirty();
            return;
        }
        // Incompatible tree cleanup toggle
        if (action == 9) {
            boolean enabled = Boolean.parseBoolean(value);
            data.cleanupTrees(player.getUUID(), enabled);
            for (Project project : data.projects)
                if (project.owner.equals(player.getUUID().toString()) && project.active())
                    project.cleanupIncompatibleTrees = enabled;
            data.setDirty();
            return;
        }
        // Animation style: 10 is a celestial toggle, 12 names the style directly
        if (action == 10 || action == 12) {
            String style = action == 10
                    ? (Boolean.parseBoolean(value) ? "CELESTIAL" : "CLASSIC")
                    : value;
            // Any style outside the three known names is rejected with bad_mode before anything is
            // stored.
            if (!Set.of("CLASSIC", "CELESTIAL", "SUPER_BOOM").contains(style)) {
                send(player, "bad_mode");
                return;
            }
            data.animationStyle(player.getUUID(), style);
            for (Project project : data.projects)
                if (project.owner.equals(player.getUUID().toString()) && project.active()) {
                    // Projects take the celestial and super-boom flags back from WorldData as
                    // derived from the stored style, rather than the style string itself.
                    project.celestialBloom = data.celestialBloom(player.getUUID());
                    project.superBoom = data.superBoom(player.getUUID());
                }
            data.setDirty();
            send(player, "");
            return;
        }
        // Bloom preview
        if (action == 11) {
            // The default of -200 lets the first preview through at any tick; the cooldown starts
            // only when preview returns non-null.
            if (now - bloomPreviews.getOrDefault(player.getUUID(), -200) < 200) {
                player.sendSystemMessage(Component.translatable("message.beltera.bloom_preview_wait"));
                return;
            }
            if (!Config.ARRIVAL_EFFECTS.get()) {
                player.sendSystemMessage(Component.translatable("message.beltera.bloom_disabled"));
                return;
            }
            if (BiomeArrivalEntity.preview(player) != null) bloomPreviews.put(player.getUUID(), now);
            return;
        }
        // Overwrite mode
        if (action == 5) {
            // The mode is compared in upper case, so "low" and "LOW" both become LOW; any other
            // value is rejected with bad_mode.
            String mode = value.toUpperCase(Locale.ROOT);
            if (!Set.of("LOW", "MEDIUM", "HIGH", "AGGRESSIVE").contains(mode)) {
                send(player, "bad_mode");
                return;
            }
            data.overwriteMode(player.getUUID(), mode);
            for (Project project : data.projects)
                if (project.owner.equals(player.getUUID().toString()) && project.active())
                    project.overwriteMode = mode;
            data.setDirty();
            send(player, "");
            return;
        }
        // The default of -100 lets a first request pass. The tick is stored before the action is
        // validated, so failed requests also start the 5-tick cooldown.
        if (now - requests.getOrDefault(player.getUUID(), -100) < 5) {
            send(player, "busy");
            return;
        }
        requests.put(player.getUUID(), now);
        // Start a project
        if (action == 1) {
            // The value is "biomeId|areaMode"; the split limit of 2 keeps any further pipes inside
            // the area part.
            String[] parts = value.split("\\|", 2);
            String biomeId = parts[0];
            Profile profile = Profiles.all.get(biomeId);
            String requestedArea = parts.length > 1 ? Project.normalizeAreaMode(parts[1]) : "AUTO";
            // Volume profiles and unknown biomes are always AUTO. For column profiles the
            // area-selection preference forces CUSTOM, and any area outside SMALL, MEDIUM, BIG,
            // MEGA and ENORMOUS falls back to SMALL.
            if (profile != null && !profile.volume()) {
                if (data.areaSelection(player.getUUID())) requestedArea = "CUSTOM";
                else if (!Set.of("SMALL", "MEDIUM", "BIG", "MEGA", "ENORMOUS").contains(requestedArea))
                    requestedArea = "SMALL";
            } else requestedArea = "AUTO";
            // Checks run in order and the first failure wins: unsupported, dimension, limit,
            // overlap, then established_overlap when the player stands in a cell of an established
            // region.
            if (profile == null || !data.discovered(player.getUUID()).contains(biomeId)) error = "unsupported";
            else if (!profile.dimension.equals(player.level().dimension().identifier().toString())) error = "dimension";
            else if (data.projects.stream().filter(p -> p.owner.equals(player.getUUID().toString()) && p.active()).count()
                    >= Config.MAX_PROJECTS.get()) error = "limit";
            else if (startOverlaps(data, profile.dimension, player.blockPosition(), requestedArea)) error = "overlap";
            else if (data.projects.stream().anyMatch(project -> project.state.equals("established")
                    && project.dimension.equals(profile.dimension)
                    && project.region.contains(Cell.at(player.blockPosition().getX(),
                            player.blockPosition().getY(), player.blockPosition().getZ(), project.profile.volume()))))
                error = "established_overlap";
            else {
                // Balancing and criterion removal act on the object returned by Profiles.copy, not
                // on the entry in Profiles.all.
                Profile copy = Profiles.copy(profile, Profile.class);
                // With animals disabled, entity_count optional criteria are removed and the
                // optional range clamped. For example, 5 optional criteria including 2 entity
                // counts leave 3, so {2,4} becomes {2,3}.
                if (!Config.ANIMALS.get()) {
                    copy.optional.removeIf(c -> c.type.equals("entity_count"));
                    copy.optional_count[1] = Math.min(copy.optional_count[1], copy.optional.size());
                    copy.optional_count[0] = Math.min(copy.optional_count[0], copy.optional_count[1]);
                }
                balance(copy);
                BlockPos pos = player.blockPosition();
                int markerCount = data.markerCount(player.getUUID());
                // The project seed mixes the world seed with random bits, so two projects started
                // at the same spot get different seeds.
                Project p = Project.create(player.getUUID(), copy, pos.getX(), pos.getY(), pos.getZ(),
                        server.overworld().getSeed() ^ UUID.randomUUID().getLeastSignificantBits(),
                        player.level().getGameTime(), requestedArea, data.overwriteMode(player.getUUID()),
                        markerCount);
                p.autoFill = data.autoFill(player.getUUID());
                p.cleanupIncompatibleTrees = data.cleanupTrees(player.getUUID());
                p.celestialBloom = data.celestialBloom(player.getUUID());
                p.superBoom = data.superBoom(player.getUUID());
                // Preset markers must be placed before the project is stored; on failure the
                // project is discarded and marker_space is returned.
                if (!Markers.placePreset(player.level(), p)) {
                    error = "marker_space";
                } else {
                    data.projects.add(p);
                    // CUSTOM areas hand the player the required number of marker items; presets
                    // with guide markers announce them instead.
                    if (p.areaMode.equals("CUSTOM")) giveMarkers(player, p.requiredMarkers);
                    else if (!p.guideMarkers.isEmpty()) Markers.announcePreset(player, p);
                    data.setDirty();
                    BelteRa.LOG.info("Created project {} for {} targeting {} with {} area and {} overwrite",
                            p.id, p.owner, p.biome, p.areaMode, p.overwriteMode);
                }
            }
        // Cancel (2), toggle boundary (3) or finalize (4)
        } else if (action == 2 || action == 3 || action == 4) {
            // Only a project with this id that the requester owns is found; it must also be
            // active, in the player's dimension and within management range.
            Project p = data.projects.stream().filter(q -> q.id.equals(value)
                    && q.owner.equals(player.getUUID().toString())).findFirst().orElse(null);
            if (p == null || !p.active()
                    || !p.dimension.equals(player.level().dimension().identifier().toString())
                    || !canManageAt(p, player.blockPosition())) error = "unavailable";
            else if (action == 2) {
                // Cancel removes marker blocks and items, the project itself, and every transient
                // entry keyed by its id.
                removeMarkerBlocks(player.level(), p, false);
                removeMarkerItems(player);
                data.projects.remove(p);
                scans.remove(p.id);
                snapshots.remove(p.id);
                dirty.remove(p.id);
                nextScan.remove(p.id);
                data.setDirty();
            } else if (action == 3) {
                p.boundary = !p.boundary;
            } else if (!satisfied(p) || scans.containsKey(p.id) || dirty.containsKey(p.id)
                    || !Markers.allPresent(player.level(), p)) {
                // Finalizing also needs no running scan, no unprocessed dirty positions and all
                // marker blocks still in place, so readiness cannot come from stale data.
                error = "not_ready";
            } else if (CorePayment.begin(p, player.getInventory(), player.isCreative()) != CorePayment.Result.ACCEPTED) {
                error = "insufficient_cores";
            } else {
                // After payment the marker items are removed, the arrival effect plays, and all
                // transient scan state for the project is dropped.
                removeMarkerItems(player);
                BiomeArrivalEntity.play(player.level(), p, false);
                // Push the inventory changes to the client right away.
                player.containerMenu.broadcastChanges();
                scans.remove(p.id);
                snapshots.remove(p.id);
                dirty.remove(p.id);
                nextScan.remove(p.id);
                data.setDirty();
                BelteRa.LOG.info("Player {} finalized project {} targeting {}", player.getUUID(), p.id,
                        p.biome);
            }
        }
        // Every action that does not return early reaches this point, including successes with an
        // empty error.
        send(player, error);
    }

    /**
     * Scales the area bounds by AREA_SCALE, with a minimum of at least 16 and a maximum never
     * below the minimum. For example, {100,400} at 0.1 becomes {16,40}. Core and optional criteria
     * are scaled by REQUIREMENT_SCALE.
     */
    private static void balance(Profile profile) {
        double area = Config.AREA_SCALE.get();
        double requirements = Config.REQUIREMENT_SCALE.get();
        profile.area[0] = Math.max(16, (int) Math.round(profile.area[0] * area));
        profile.area[1] = Math.max(profile.area[0], (int) Math.round(profile.area[1] * area));
        for (Profile.Criterion c : profile.core) scale(c, requirements);
        for (Profile.Criterion c : profile.optional) scale(c, requirements);
    }

    /**
     * The minimum is at least 1 and the maximum is never below the minimum. For example, min 3 and
     * max 5 at 0.5 round to 2 and 3, since Math.round rounds halves up.
     */
    private static void scale(Profile.Criterion c, double factor) {
        c.min = Math.max(1, (int) Math.round(c.min * factor));
        c.max = Math.max(c.min, (int) Math.round(c.max * factor));
    }

    /**
     * Builds the player's whole view: preferences, discovered biomes and one card per owned
     * project. It is serialised as JSON and sent only when it is at most 262,144 characters;
     * larger views are not sent at all.
     */
    public static void send(ServerPlayer player, String error) {
        WorldData data = WorldData.get(player.level().getServer());
        View view = new View();
        view.error = error;
        view.overwriteMode = data.overwriteMode(player.getUUID());
        view.areaSelection = data.areaSelection(player.getUUID());
        view.autoFill = data.autoFill(player.getUUID());
        view.cleanupTrees = data.cleanupTrees(player.getUUID());
        view.celestialBloom = data.celestialBloom(player.getUUID());
        view.superBoom = data.superBoom(player.getUUID());
        view.markerCount = data.markerCount(player.getUUID());
        view.totalBiomes = Profiles.all.size();
        // discoveredCount counts only discoveries with a loaded profile, while the biome list
        // below includes every discovery.
        view.discoveredCount = (int) data.discovered(player.getUUID()).stream()
                .filter(Profiles.all::containsKey).count();
        for (String id : data.discovered(player.getUUID())) {
            Profile p = Profiles.all.get(id);
            // Discoveries without a loaded profile are still listed, shown with a barrier icon.
            view.biomes.add(new View.Biome(id, p == null ? "minecraft:barrier" : p.icon, p != null,
                    p != null && p.dimension.equals(player.level().dimension().identifier().toString())));
        }
        for (Project p : data.projects) {
            if (!p.owner.equals(player.getUUID().toString())) continue;
            View.Card card = new View.Card();
            card.id = p.id;
            card.biome = p.biome;
            card.icon = p.profile.icon;
            card.dimension = p.dimension;
            card.state = p.state;
            card.boundary = p.boundary;
            card.areaMode = p.areaMode;
            card.markers = p.markers.size();
            card.requiredMarkers = p.requiredMarkers;
            // canManage uses the same dimension and range test that request applies before cancel,
            // boundary toggle or finalize.
            card.canManage = p.active() && p.dimension.equals(player.level().dimension().identifier().toString())
                    && canManageAt(p, player.blockPosition());
            card.coreCost = CoreCost.forProject(p);
            card.coresAvailable = CorePayment.available(player.getInventory());
            card.coreExempt = player.isCreative();
            card.coresPaid = p.coresPaid;
            card.volume = p.profile.volume();
            // Displayed area is cells times 64 for volume profiles and times 16 for column
            // profiles.
            card.area = p.region.size() * (card.volume ? 64 : 16);
            card.requiredArea = p.requiredArea;
            // Shows the running scan's percentage, or 100 when no scan is running.
            card.scan = scans.containsKey(p.id) ? scans.get(p.id).percent() : 100;
            // A CUSTOM area still being marked shows a single marker-progress row instead of its
            // criteria.
            if (p.areaMode.equals("CUSTOM") && p.state.equals("marking")) {
                card.rows.add(new View.Row("gui.beltera.boundary_markers",
                        "beltera:boundary_marker", "marker_count",
                        p.markers.size(), p.requiredMarkers));
            } else for (int i = 0; i < p.requirements.size(); i++) {
                Profile.Criterion c = p.requirements.get(i);
                card.rows.add(new View.Row(c.name, criterionIcon(c, p), c.type, p.counts[i], c.amount));
            }
            view.projects.add(card);
        }
        // Only the last 128 cards in project-list order are kept.
        if (view.projects.size() > 128)
            view.projects = new ArrayList<>(view.projects.subList(view.projects.size() - 128,
                    view.projects.size()));
        String json = Profiles.JSON.toJson(view);
        if (json.length() <= 262_144) Network.sendState(player, json);
    }

    /**
     * Clamps to 4..32, and non-numeric text gives 4. For example, "50" gives 32 and "2" gives 4.
     */
    private static int parseMarkerCount(String value) {
        try {
            return Math.max(4, Math.min(32, Integer.parseInt(value)));
        } catch (NumberFormatException ignored) {
            return 4;
        }
    }

    /**
     * Per-project cap on scan cells per tick: larger areas get smaller caps. CUSTOM uses the area
     * estimate, so an estimate of 100,000 gives 48. Areas that are not fixed, and volume profiles,
     * get 96.
     */
    private static int scanBudgetFor(Project p) {
        if (!p.fixedArea() || p.profile.volume()) return 96;
        if (p.areaMode.equals("CUSTOM")) {
            int area = Math.max(16, p.selectedAreaEstimate());
            if (area >= 1_048_576) return 24;
            if (area >= 262_144) return 32;
            if (area >= 65_536) return 48;
            if (area >= 4_096) return 72;
            return 112;
        }
        return switch (Project.normalizeAreaMode(p.areaMode)) {
            case "ENORMOUS" -> 24;
            case "MEGA" -> 32;
            case "BIG" -> 48;
            case "MEDIUM" -> 72;
            case "SMALL" -> 112;
            default -> 96;
        };
    }

    /**
     * Before a fixed area is ready, the player must be within twice RADIUS of the anchor
     * horizontally. A ready area also accepts any allowed cell. Presets extend this to a square of
     * half the side plus 32 blocks, so side 64 allows 64 blocks each way.
     */
    private static boolean canManageAt(Project p, BlockPos pos) {
        if (!p.fixedArea() || !p.areaReady())
            return Math.hypot(p.x - pos.getX(), p.z - pos.getZ()) <= Config.RADIUS.get() * 2.0;
        Cell here = Cell.at(pos.getX(), pos.getY(), pos.getZ(), false);
        if (p.allowsCell(here)) return true;
        if (!p.areaMode.equals("CUSTOM")) {
            double half = p.sideBlocks() / 2.0 + 32.0;
            return Math.abs(pos.getX() - p.x) <= half && Math.abs(pos.getZ() - p.z) <= half;
        }
        return Math.hypot(p.x - pos.getX(), p.z - pos.getZ()) <= Config.RADIUS.get() * 2.0;
    }

    /**
     * Hands out markers in stacks of at most 32, dropping what does not fit. For example, 70 gives
     * stacks of 32, 32 and 6; the message reports the full amount.
     */
    private static void giveMarkers(ServerPlayer player, int amount) {
        int remaining = Math.max(0, amount);
        while (remaining > 0) {
            int count = Math.min(32, remaining);
            ItemStack stack = new ItemStack(BelteRa.BOUNDARY_MARKER_ITEM.get(), count);
            if (!player.getInventory().add(stack)) GameActions.drop(player, stack);
            remaining -= count;
        }
        player.sendSystemMessage(Component.translatable("message.beltera.markers_given", amount));
    }

    /**
     * Takes one marker from the main hand first, then the offhand, then the first inventory slot
     * holding one.
     */
    private static void consumeOneMarker(ServerPlayer player) {
        if (player.getMainHandItem().is(BelteRa.BOUNDARY_MARKER_ITEM.get())) {
            player.getMainHandItem().shrink(1);
            return;
        }
        if (player.getOffhandItem().is(BelteRa.BOUNDARY_MARKER_ITEM.get())) {
            player.getOffhandItem().shrink(1);
            return;
        }
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(BelteRa.BOUNDARY_MARKER_ITEM.get())) {
                stack.shrink(1);
                return;
            }
        }
    }

    /**
     * Creative-only shortcut that picks the nearest manageable active project. It forces the
     * region to its selected area, raises counts to their targets, and starts conversion directly,
     * bypassing scanning and payment.
     */
    public static void debugFinish(ServerPlayer player) {
        if (!player.isCreative()) return;
        MinecraftServer server = player.level().getServer();
        WorldData data = WorldData.get(server);
        String dim = player.level().dimension().identifier().toString();
        Project p = data.projects.stream()
                .filter(q -> q.owner.equals(player.getUUID().toString()) && q.active()
                        && q.dimension.equals(dim) && canManageAt(q, player.blockPosition()))
                .min(Comparator.comparingDouble(q -> Math.hypot(q.x - player.getX(), q.z - player.getZ())))
                .orElse(null);
        if (p == null) {
            player.sendSystemMessage(Component.translatable("message.beltera.debug_no_project"));
            return;
        }
        if (p.areaMode.equals("CUSTOM") && !Markers.allPresent(player.level(), p)) {
            player.sendSystemMessage(Component.translatable("message.beltera.debug_need_markers", p.requiredMarkers));
            return;
        }
        ServerLevel level = player.level();
        // Fixed areas use their selected cells; others use the region found so far.
        Set<Cell> forced = p.fixedArea() ? selectedCells(p) : new HashSet<>(p.region);
        if (forced.isEmpty() && !p.profile.volume()) {
            Cell a = p.anchor();
            // With no area and a column profile, an 8 by 8 block of cells around the anchor cell
            // (dx and dz from -4 to 3) is used.
            for (int dx = -4; dx < 4; dx++)
                for (int dz = -4; dz < 4; dz++) forced.add(new Cell(a.x() + dx, 0, a.z() + dz));
        }
        if (forced.isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.beltera.debug_no_area"));
            return;
        }
        p.region = new ArrayList<>(forced);
        Collections.sort(p.region);
        p.heights.clear();
        for (Cell c : p.region) {
            if (p.profile.volume()) continue;
            int total = 0;
            // Each cell's height is the integer average over its 16 columns of the surface height
            // minus 1; for example, columns totalling 1,030 store 64.
            for (int dx = 0; dx < 4; dx++) for (int dz = 0; dz < 4; dz++)
                total += level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        c.x() * 4 + dx, c.z() * 4 + dz) - 1;
            p.heights.put(Project.column(c), total / 16);
        }
        for (int i = 0; i < p.requirements.size(); i++)
            p.counts[i] = Math.max(p.counts[i], p.requirements.get(i).amount);
        // requiredArea is set to the forced area's measure, so the area check in satisfied passes
        // for the forced region.
        p.requiredArea = Region.measure(forced, p.profile.volume());
        removeMarkerItems(player);
        p.state = "converting";
        // Conversion and naturalization cursors, phase and counters are zeroed, so both stages
        // start from scratch for the new region.
        p.conversionCursor = 0;
        p.naturalCursor = 0;
        p.naturalPhase = 0;
        p.naturalMobsSpawned = p.naturalMobAttempts = 0;
        p.naturalGroundChanges = p.naturalWaterChanges = p.naturalTreeChanges = 0;
        p.naturalPlantChanges = p.naturalSpecialChanges = 0;
        BiomeArrivalEntity.play(level, p, false);
        scans.remove(p.id);
        snapshots.remove(p.id);
        dirty.remove(p.id);
        nextScan.remove(p.id);
        data.setDirty();
        send(player, "");
        player.sendSystemMessage(Component.translatable("message.beltera.debug_forced",
                Component.translatable(Identifier.parse(p.biome).toLanguageKey("biome"))));
    }

    /**
     * Accepts a placed marker for the nearest of the owner's unlocked CUSTOM projects in this
     * dimension that are still marking and short of markers. It must be within RADIUS of the
     * anchor, and a repeated position is refused silently. Returning false means the placement was
     * not counted.
     */
    public static boolean markerPlaced(ServerPlayer player, BlockPos pos) {
        if (!player.level().getBlockState(pos).is(BelteRa.BOUNDARY_MARKER.get())) return false;
        WorldData data = WorldData.get(player.level().getServer());
        String dim = player.level().dimension().identifier().toString();
        Project p = data.projects.stream()
                .filter(q -> q.owner.equals(player.getUUID().toString()) && q.state.equals("marking")
                        && !q.markersLocked && q.areaMode.equals("CUSTOM") && q.dimension.equals(dim)
                        && q.markers.size() < q.requiredMarkers)
                .min(Comparator.comparingDouble(q -> Math.hypot(q.x - pos.getX(), q.z - pos.getZ())))
                .orElse(null);
        if (p == null) {
            rejectMarker(player, pos, "marker_no_project");
            return false;
        }
        if (Math.hypot(p.x - pos.getX(), p.z - pos.getZ()) > Config.RADIUS.get()) {
            rejectMarker(player, pos, "marker_too_far");
            return false;
        }
        long packed = pos.asLong();
        if (p.markers.contains(packed)) return false;
        p.markers.add(packed);
        p.state = "marking";
        // Each new marker discards the current region and counts and bumps the revision, since the
        // area outline has changed.
        p.region.clear();
        Arrays.fill(p.counts, 0);
        p.revision++;
        // Once the last required marker arrives, the area must estimate at least 64, overlap no
        // other project, and lock. Any failure removes the just-added marker by list index.
        if (p.markers.size() >= p.requiredMarkers) {
            p.resetAreaScale();
            int area = p.selectedAreaEstimate();
            if (area < 64) {
                p.markers.remove(p.markers.size() - 1);
                rejectMarker(player, pos, "marker_area_small");
                data.setDirty();
                send(player, "");
                return false;
            }
            p.applyAreaScale();
            if (overlapsExisting(data, p)) {
                p.resetAreaScale();
                p.markers.remove(p.markers.size() - 1);
                rejectMarker(player, pos, "marker_overlap");
                data.setDirty();
                send(player, "");
                return false;
            }
            if (!Markers.lockCustom(player.level(), p)) {
                p.markers.remove(p.markers.size() - 1);
                rejectMarker(player, pos, "marker_missing");
                data.setDirty();
                return false;
            }
            p.state = "developing";
            nextScan.put(p.id, 0L);
            scans.remove(p.id);
            snapshots.remove(p.id);
            dirty.remove(p.id);
            // Marker items are stripped next tick via markerCleanup.
            markerCleanup.add(player.getUUID());
            player.sendSystemMessage(Component.translatable("message.beltera.area_ready", p.requiredArea));
        }
        // Creative players are charged one item only for accepted placements, deferred to the next
        // tick.
        if (player.isCreative()) creativeMarkerCosts.merge(player.getUUID(), 1, Integer::sum);
        data.setDirty();
        send(player, "");
        return true;
    }

    /**
     * Returns false only when the position is neither protected nor owned by a project. Protected
     * markers and other players' markers are refused with a message. Otherwise this method removes
     * the block itself, drops the marker, resets the area and scan state, and refunds one item.
     */
    public static boolean markerBroken(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        Project p = Markers.owner(level, pos);
        if (Markers.protectedAt(level, pos)
                || p != null && !p.owner.equals(player.getUUID().toString())) {
            player.sendSystemMessage(Component.translatable("message.beltera.marker_locked"));
            return true;
        }
        if (p == null) return false;
        if (!level.getBlockState(pos).is(BelteRa.BOUNDARY_MARKER.get())) return true;
        // UPDATE_ALL updates neighbours and sends the change to clients.
        if (!level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)) return true;
        // Long.valueOf makes this remove the matching value rather than the element at that index.
        p.markers.remove(Long.valueOf(pos.asLong()));
        p.resetAreaScale();
        p.region.clear();
        Arrays.fill(p.counts, 0);
        p.revision++;
        scans.remove(p.id);
        snapshots.remove(p.id);
        dirty.remove(p.id);
        nextScan.remove(p.id);
        ItemStack refund = new ItemStack(BelteRa.BOUNDARY_MARKER_ITEM.get());
        if (!player.getInventory().add(refund)) GameActions.drop(player, refund);
        WorldData.get(level.getServer()).setDirty();
        send(player, "");
        return true;
    }

    private static void rejectMarker(ServerPlayer player, BlockPos pos, String reason) {
        player.sendSystemMessage(Component.translatable("message.beltera." + reason));
    }

    /**
     * Tests a prospective start against every project in the dimension that is active, converting,
     * naturalizing or established. AUTO starts clash only with non-established anchors closer than
     * twice RADIUS. Unscanned AUTO projects block anything within RADIUS. CUSTOM starts test the
     * player's own cell. Presets test every cell of their bounds.
     */
    private static boolean startOverlaps(WorldData data, String dimension, BlockPos pos, String areaMode) {
        String mode = Project.normalizeAreaMode(areaMode);
        int side = switch (mode) {
            case "MINI" -> 16;
            case "SMALL" -> 32;
            case "MEDIUM" -> 64;
            case "BIG" -> 256;
            case "MEGA" -> 512;
            case "ENORMOUS" -> 1024;
            // Modes without a preset size, such as AUTO and CUSTOM, get side 0; those two return
            // before the bounds are used.
            default -> 0;
        };
        for (Project q : data.projects) {
            if (!q.dimension.equals(dimension)
                    || !(q.active() || q.state.equals("converting")
                    || q.state.equals("naturalizing") || q.state.equals("established")))
                continue;
            if (mode.equals("AUTO")) {
                if (!q.state.equals("established")
                        && Math.hypot(q.x - pos.getX(), q.z - pos.getZ()) < 2 * Config.RADIUS.get()) return true;
                continue;
            }
            if (q.areaMode.equals("AUTO") && q.region.isEmpty() && !q.state.equals("established")
                    && Math.hypot(q.x - pos.getX(), q.z - pos.getZ()) < Config.RADIUS.get()) return true;
            Cell center = Cell.at(pos.getX(), pos.getY(), pos.getZ(), false);
            if (mode.equals("CUSTOM")) {
                if (!q.region.isEmpty() && q.region.contains(center)
                        || q.fixedArea() && q.areaReady() && q.allowsCell(center)) return true;
                if (q.areaMode.equals("CUSTOM") && !q.areaReady()
                        && Math.hypot(q.x - pos.getX(), q.z - pos.getZ()) < 8) return true;
                continue;
            }
            // Detect overlap with any existing processed cell inside the requested preset,
            // not merely with its center.
            PresetBounds bounds = PresetBounds.of(pos.getX(), pos.getZ(), side);
            int minX = bounds.minX(), maxX = bounds.maxX(), minZ = bounds.minZ(), maxZ = bounds.maxZ();
            for (int cx = minX; cx <= maxX; cx++) for (int cz = minZ; cz <= maxZ; cz++) {
                Cell c = new Cell(cx, 0, cz);
                if ((!q.region.isEmpty() && q.region.contains(c))
                        || q.fixedArea() && q.areaReady() && q.allowsCell(c)
                        || (q.areaMode.equals("CUSTOM") && !q.areaReady()
                        && c.equals(Cell.at(q.x, q.y, q.z, false)))) return true;
            }
        }
        return false;
    }

    /**
     * Returns the cells a fixed, ready area covers, or an empty set otherwise. Presets take every
     * cell in their bounds. CUSTOM areas scan the polygon's bounding box widened by 4 blocks and
     * keep the allowed cells; for example, x from 10 to 30 scans cell columns 1 to 8.
     */
    private static Set<Cell> selectedCells(Project p) {
        Set<Cell> cells = new HashSet<>();
        if (!p.fixedArea() || !p.areaReady()) return cells;
        if (!p.areaMode.equals("CUSTOM")) {
            PresetBounds bounds = p.presetBounds();
            int minX = bounds.minX(), maxX = bounds.maxX(), minZ = bounds.minZ(), maxZ = bounds.maxZ();
            for (int cx = minX; cx <= maxX; cx++) for (int cz = minZ; cz <= maxZ; cz++)
                cells.add(new Cell(cx, 0, cz));
            return cells;
        }
        List<double[]> poly = p.polygon();
        if (poly.isEmpty()) return cells;
        double minX = poly.stream().mapToDouble(a -> a[0]).min().orElse(p.x);
        double maxX = poly.stream().mapToDouble(a -> a[0]).max().orElse(p.x);
        double minZ = poly.stream().mapToDouble(a -> a[1]).min().orElse(p.z);
        double maxZ = poly.stream().mapToDouble(a -> a[1]).max().orElse(p.z);
        int minCx = Math.floorDiv((int) Math.floor(minX) - 4, 4);
        int maxCx = Math.floorDiv((int) Math.ceil(maxX) + 4, 4);
        int minCz = Math.floorDiv((int) Math.floor(minZ) - 4, 4);
        int maxCz = Math.floorDiv((int) Math.ceil(maxZ) + 4, 4);
        for (int cx = minCx; cx <= maxCx; cx++) for (int cz = minCz; cz <= maxCz; cz++) {
            Cell c = new Cell(cx, 0, cz);
            if (p.allowsCell(c)) cells.add(c);
        }
        return cells;
    }

    /**
     * A custom selection clashes if any of its cells is in another project's region or allowed
     * area, or if it contains the anchor cell of an unscanned AUTO project.
     */
    private static boolean overlapsExisting(WorldData data, Project p) {
        Set<Cell> mine = selectedCells(p);
        if (mine.isEmpty()) return false;
        for (Project q : data.projects) {
            if (q == p || !q.dimension.equals(p.dimension)
                    || !(q.active() || q.state.equals("converting")
                    || q.state.equals("naturalizing") || q.state.equals("established"))) continue;
            if (!q.region.isEmpty()) for (Cell c : mine)
                if (q.region.contains(c)) return true;
            if (q.fixedArea() && q.areaReady()) for (Cell c : mine)
                if (q.allowsCell(c)) return true;
            if (q.areaMode.equals("AUTO") && q.region.isEmpty()
                    && mine.contains(Cell.at(q.x, q.y, q.z, false))) return true;
        }
        return false;
    }

    private static void removeMarkerBlocks(ServerLevel level, Project p, boolean keepCoordinates) {
        Markers.removeBlocks(level, p);
    }

    /**
     * Zeroes every marker stack in the inventory and in the offhand, so finished or cancelled
     * projects leave no markers behind.
     */
    private static void removeMarkerItems(ServerPlayer player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(BelteRa.BOUNDARY_MARKER_ITEM.get())) stack.setCount(0);
        }
        if (player.getOffhandItem().is(BelteRa.BOUNDARY_MARKER_ITEM.get()))
            player.getOffhandItem().setCount(0);
    }

    /**
     * Marker particles are sent only to the owner, and only while the owner is online in the same
     * level.
     */
    private static void markerBoundary(MinecraftServer server, ServerLevel level, Project p) {
        ServerPlayer player = server.getPlayerList().getPlayer(UUID.fromString(p.owner));
        if (player == null || player.level() != level) return;
        for (long l : p.markers) {
            BlockPos pos = BlockPos.of(l);
            level.sendParticles(player, ParticleTypes.END_ROD, false, false,
                    pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5, 3, 0.12, 0.25, 0.12, 0.005);
        }
    }

    /**
     * Picks an item id to show for a criterion from its first block id. Tags and empty lists fall
     * back to the profile icon. Trees map to their sapling, propagule or fungus. Entities get id
     * plus "_spawn_egg", and fluids get a bucket. Cocoa and sweet berry bushes map to their item
     * names.
     */
    private static String criterionIcon(Profile.Criterion c, Project p) {
        if (c.blocks.isEmpty() || c.blocks.getFirst().startsWith("#")) return p.profile.icon;
        String first = c.blocks.getFirst();
        if (c.type.equals("grown_tree"))
            return switch (first) {
                case "minecraft:oak_log" -> "minecraft:oak_sapling";
                case "minecraft:spruce_log" -> "minecraft:spruce_sapling";
                case "minecraft:birch_log" -> "minecraft:birch_sapling";
                case "minecraft:jungle_log" -> "minecraft:jungle_sapling";
                case "minecraft:acacia_log" -> "minecraft:acacia_sapling";
                case "minecraft:dark_oak_log" -> "minecraft:dark_oak_sapling";
                case "minecraft:cherry_log" -> "minecraft:cherry_sapling";
                case "minecraft:pale_oak_log" -> "minecraft:pale_oak_sapling";
                case "minecraft:mangrove_log" -> "minecraft:mangrove_propagule";
                case "minecraft:crimson_stem" -> "minecraft:crimson_fungus";
                case "minecraft:warped_stem" -> "minecraft:warped_fungus";
                default -> p.profile.icon;
            };
        if (c.type.equals("entity_count")) return first + "_spawn_egg";
        if (c.type.equals("fluid_count")) return first.equals("minecraft:lava")
                ? "minecraft:lava_bucket" : "minecraft:water_bucket";
        return first.equals("minecraft:cocoa") ? "minecraft:cocoa_beans"
                : first.equals("minecraft:sweet_berry_bush") ? "minecraft:sweet_berries" : first;
    }

    /**
     * Draws outline particles for the owner, if enabled and the owner is in this level. An empty
     * region gets a single burst at the anchor.
     */
    private static void boundary(MinecraftServer server, ServerLevel level, Project p) {
        if (!Config.BOUNDARY.get()) return;
        ServerPlayer player = server.getPlayerList().getPlayer(UUID.fromString(p.owner));
        if (player == null || player.level() != level) return;
        if (p.region.isEmpty()) {
            level.sendParticles(player, ParticleTypes.END_ROD, false, false,
                    p.x + 0.5, p.y + 1.2, p.z + 0.5, 5, 0.25, 0.5, 0.25, 0.01);
            return;
        }
        int count = 0;
        // Fixed column areas check the 51 by 51 cells around the player, keeping allowed cells
        // that have a neighbour outside the area. Cells more than 96 blocks away are skipped, and
        // at most 160 cells are drawn.
        if (p.fixedArea() && !p.profile.volume()) {
            Cell here = Cell.at(player.blockPosition().getX(), player.blockPosition().getY(),
                    player.blockPosition().getZ(), false);
            int r = 25;
            for (int dx = -r; dx <= r && count < 160; dx++) for (int dz = -r; dz <= r && count < 160; dz++) {
                Cell c = new Cell(here.x() + dx, 0, here.z() + dz);
                if (!p.allowsCell(c)) continue;
                boolean edge = Region.neighbors(c, false).stream().anyMatch(n -> !p.allowsCell(n));
                if (!edge) continue;
                // Particles sit one block above the stored cell height, or above the anchor's y
                // when the column has none.
                int y = p.heights.getOrDefault(Project.column(c), p.y) + 1;
                BlockPos pos = new BlockPos(c.x() * 4 + 2, y, c.z() * 4 + 2);
                if (pos.distSqr(player.blockPosition()) > 96 * 96) continue;
                double x = c.x() * 4 + 2, z = c.z() * 4 + 2;
                level.sendParticles(player, ParticleTypes.END_ROD, false, false, x, y + 0.25, z, 1, 0.08, 0.05, 0.08, 0.001);
                level.sendParticles(player, ParticleTypes.END_ROD, false, false, x, y + 1.35, z, 1, 0.08, 0.05, 0.08, 0.001);
                count++;
            }
            return;
        }
        // Other areas draw region cells with a neighbour outside the region, up to 160 cells,
        // using a set for fast membership tests.
        Set<Cell> region = new HashSet<>(p.region);
        for (Cell c : p.region) {
            if (!Region.neighbors(c, p.profile.volume()).stream().anyMatch(n -> !region.contains(n))) continue;
            // Volume cells use their own centre height (4 times the cell y plus 2) instead of a
            // column height.
            int y = p.profile.volume() ? c.y() * 4 + 2
                    : p.heights.getOrDefault(Project.column(c), p.y) + 1;
            if (new BlockPos(c.x() * 4 + 2, y, c.z() * 4 + 2).distSqr(player.blockPosition()) > 96 * 96) continue;
            double x = c.x() * 4 + 2, z = c.z() * 4 + 2;
            // Two particles stacked above each edge cell.
            level.sendParticles(player, ParticleTypes.END_ROD, false, false, x, y + 0.25, z, 1, 0.08, 0.05, 0.08, 0.001);
            level.sendParticles(player, ParticleTypes.END_ROD, false, false, x, y + 1.35, z, 1, 0.08, 0.05, 0.08, 0.001);
            if (++count >= 160) break;
        }
    }
}
