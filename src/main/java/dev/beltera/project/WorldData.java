/*
 * Keeps per-player settings and a list of projects for a world, saved as one JSON string through
 * the saved-data codec. Setters store under the player's UUID string and mark the data dirty so it
 * gets written; getters supply defaults and clamp or validate what they read.
 */
package dev.beltera.project;

import com.mojang.serialization.Codec;

import dev.beltera.profile.Profiles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class WorldData extends SavedData {
    /**
     * Every map is keyed by the player's UUID string; a missing key means the getter's default
     * applies.
     */
    public Map<String, Set<String>> discoveries = new HashMap<>(); public Map<String, String> overwriteModes = new HashMap<>(); public Map<String, Boolean> areaSelection = new HashMap<>(), autoFill = new HashMap<>(), cleanupTrees = new HashMap<>(); public Map<String, Boolean> celestialBloom = new HashMap<>(), superBoom = new HashMap<>(); public Map<String, Integer> markerCounts = new HashMap<>();
    public List<Project> projects = new ArrayList<>();
    /**
     * WorldData::new supplies an empty instance when nothing is saved yet, and the codec turns the
     * whole object into a single JSON string and back.
     */
    public static final SavedDataType<WorldData> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath("beltera", "world"), WorldData::new, Codec.STRING.xmap(WorldData::restore, v -> Profiles.JSON.toJson(v)), null);
    /**
     * Fields absent from the JSON come back null, so each collection is replaced with an empty one
     * before any getter can touch it.
     */
    private static WorldData restore(String json) { WorldData data = Profiles.JSON.fromJson(json, WorldData.class); if (data.discoveries == null) data.discoveries = new HashMap<>(); if (data.overwriteModes == null) data.overwriteModes = new HashMap<>(); if (data.areaSelection == null) data.areaSelection = new HashMap<>(); if (data.autoFill == null) data.autoFill = new HashMap<>(); if (data.cleanupTrees == null) data.cleanupTrees = new HashMap<>(); if (data.celestialBloom == null) data.celestialBloom = new HashMap<>(); if (data.superBoom == null) data.superBoom = new HashMap<>(); if (data.markerCounts == null) data.markerCounts = new HashMap<>(); if (data.projects == null) data.projects = new ArrayList<>(); for (Project p : data.projects) { p.validSince = -1L; // Loaded projects start without a validity timestamp.
        // A project saved while stabilizing resumes as developing, and requiredMarkers is forced
        // into 4..32 with non-positive values becoming 4, e.g. 0 gives 4, 40 gives 32, 10 stays
        // 10.
        if (p.state.equals("stabilizing")) p.state = "developing"; p.areaMode = Project.normalizeAreaMode(p.areaMode); p.overwriteMode = Project.normalizeOverwrite(p.overwriteMode); if (p.markers == null) p.markers = new ArrayList<>(); if (p.guideMarkers == null) p.guideMarkers = new ArrayList<>(); if (p.areaMode.equals("CUSTOM") && p.areaReady() && !p.state.equals("marking")) p.markersLocked = true; if (p.generatedAmounts == null) p.generatedAmounts = new ArrayList<>(); p.requiredMarkers = Math.max(4, Math.min(32, p.requiredMarkers <= 0 ? 4 : p.requiredMarkers)); } return data; }
    /**
     * Loads from the overworld's storage, or creates an empty instance if none is saved.
     */
    public static WorldData get(MinecraftServer server) { return server.overworld().getDataStorage().computeIfAbsent(TYPE); }
    /**
     * Returns the player's live set, creating an empty sorted set on first access.
     */
    public Set<String> discovered(UUID player) { return discoveries.computeIfAbsent(player.toString(), ignored -> new TreeSet<>()); }
    /**
     * A stored "high" reads as HIGH; an unknown value or missing entry reads as MEDIUM.
     */
    public String overwriteMode(UUID player) { String mode = overwriteModes.getOrDefault(player.toString(), "MEDIUM").toUpperCase(Locale.ROOT); return Set.of("LOW", "MEDIUM", "HIGH", "AGGRESSIVE").contains(mode) ? mode : "MEDIUM"; }
    /**
     * Stored as given; case and range are handled when read.
     */
    public void overwriteMode(UUID player, String mode) { overwriteModes.put(player.toString(), mode); setDirty(); }
    public boolean areaSelection(UUID player) { return areaSelection.getOrDefault(player.toString(), false); }
    public void areaSelection(UUID player, boolean enabled) { areaSelection.put(player.toString(), enabled); setDirty(); }
    public boolean autoFill(UUID player) { return autoFill.getOrDefault(player.toString(), true); }
    public void autoFill(UUID player, boolean enabled) { autoFill.put(player.toString(), enabled); setDirty(); }
    public boolean cleanupTrees(UUID player) { return cleanupTrees.getOrDefault(player.toString(), true); }
    public void cleanupTrees(UUID player, boolean enabled) { cleanupTrees.put(player.toString(), enabled); setDirty(); }
    public boolean celestialBloom(UUID player) { return celestialBloom.getOrDefault(player.toString(), false); }
    public void celestialBloom(UUID player, boolean enabled) { celestialBloom.put(player.toString(), enabled); setDirty(); }
    public boolean superBoom(UUID player) { return superBoom.getOrDefault(player.toString(), false); }
    /**
     * SUPER_BOOM wins if both flags are set; with neither set the style is CLASSIC.
     */
    public String animationStyle(UUID player) { return superBoom(player) ? "SUPER_BOOM" : celestialBloom(player) ? "CELESTIAL" : "CLASSIC"; }
    /**
     * Writes both flags so at most one is true; any other string, such as CLASSIC, clears both.
     */
    public void animationStyle(UUID player, String style) { celestialBloom.put(player.toString(), style.equals("CELESTIAL")); superBoom.put(player.toString(), style.equals("SUPER_BOOM")); setDirty(); }
    /**
     * Clamped on read as on write, e.g. a stored 50 reads as 32.
     */
    public int markerCount(UUID player) { return Math.max(4, Math.min(32, markerCounts.getOrDefault(player.toString(), 4))); }
    public void markerCount(UUID player, int count) { markerCounts.put(player.toString(), Math.max(4, Math.min(32, count))); setDirty(); }
}
