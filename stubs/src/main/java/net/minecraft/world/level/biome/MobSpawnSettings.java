// Stand-in of the host (Minecraft) for the launcher: plain code written from the mod's calls.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.InclusiveRange;
import net.minecraft.util.random.Weighted;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** Which mobs a biome spawns by category, with weights and group sizes. */
public final class MobSpawnSettings {
    public static final MobSpawnSettings EMPTY = new MobSpawnSettings(Map.of());

    public record SpawnerData(EntityType<?> type, InclusiveRange<Integer> count) {}

    /**
     * Only the weighted lists are kept; vanilla settings also hold a creature spawn probability
     * and per-type spawn costs, which this stub lacks.
     */
    private final Map<MobCategory, WeightedList<SpawnerData>> spawns;

    private MobSpawnSettings(Map<MobCategory, WeightedList<SpawnerData>> spawns) { this.spawns = spawns; }

    public WeightedList<SpawnerData> getMobsToSpawn(MobCategory category) { return spawns.getOrDefault(category, WeightedList.of()); }

    public static final class Builder {
        private final Map<MobCategory, List<Weighted<SpawnerData>>> spawns = new EnumMap<>(MobCategory.class);
        public Builder addSpawn(MobCategory category, int weight, EntityType<?> type, int min, int max) {
            spawns.computeIfAbsent(category, c -> new ArrayList<>()).add(new Weighted<>(new SpawnerData(type, new InclusiveRange<>(min, max)), weight));
            return this;
        }
        public MobSpawnSettings build() {
            Map<MobCategory, WeightedList<SpawnerData>> built = new EnumMap<>(MobCategory.class);
            spawns.forEach((c, list) -> built.put(c, new WeightedList<>(List.copyOf(list))));
            return new MobSpawnSettings(built);
        }
    }
}
