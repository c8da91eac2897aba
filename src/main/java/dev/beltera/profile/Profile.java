/*
 * Holds one biome profile as public fields filled from JSON, plus the checks run on it before use.
 * Profile.validate checks identifiers, the region mode, the inclusive ranges and the list sizes,
 * then hands each core and optional Criterion to its own validate. roll draws a value from an
 * inclusive two-element range, which validate guarantees is well formed.
 */
package dev.beltera.profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.resources.Identifier;

public final class Profile {
    public String biome, icon, dimension;
    public String mode = "SURFACE";
    /**
     * Inclusive [min, max] range of required area, limited by validate to 1 through 1,048,576.
     */
    public int[] area = {512, 768};
    /**
     * Inclusive range of how many optional criteria to pick; validate caps the upper bound at
     * optional.size(), so a roll never asks for more than exist.
     */
    public int[] optional_count = {0, 0};
    public int influence = 1;
    public int bridge = 2;
    public List<String> substrate = new ArrayList<>();
    public List<String> decorations = new ArrayList<>();
    public List<Criterion> core = new ArrayList<>();
    public List<Criterion> optional = new ArrayList<>();

    public final static class Criterion {
        public String type;
        public String name;
        public List<String> blocks = new ArrayList<>();
        public List<String> leaves = new ArrayList<>();
        /** Block-state properties for this criterion. */
        public Map<String, String> properties = new HashMap<>();
        public int min = 1, max = 1, height = 4, leaf_min = 12, amount;
        /**
         * Rejects an unknown type, a blank name, an empty or reversed min..max, or height and
         * leaf_min outside their limits; each block and leaf entry must parse as an identifier or
         * a "#"-prefixed tag.
         */
        public void validate() {
            if (!Set.of("grown_tree", "block_count", "plant_count", "mature_block_count", "surface_block_count", "fluid_count",
                    "height_condition", "light_condition", "enclosure", "entity_count", "canopy_coverage").contains(type))
                throw new IllegalArgumentException("Unknown criterion: " + type);
            if (name == null || name.isBlank() || min < 1 || max < min || max > 1_048_576 || height < 1 || height > 64
                    || leaf_min < 1 || leaf_min > 4096) throw new IllegalArgumentException("Invalid criterion range/name");
            blocks.forEach(Profile::idOrTag);
            leaves.forEach(Profile::idOrTag);
        }
    }

    public boolean volume() { return "VOLUME".equals(mode); }

    public void validate() {
        Identifier.parse(biome); Identifier.parse(icon); Identifier.parse(dimension);
        if (!Set.of("SURFACE", "VOLUME").contains(mode)) throw new IllegalArgumentException("Invalid region mode");
        // For optional_count the upper bound is the number of optional criteria, so an empty
        // optional list forces {0, 0}.
        range(area, 1, 1_048_576); range(optional_count, 0, optional.size());
        if (core.isEmpty() || core.size() + optional.size() > 32 || influence < 0 || influence > 3
                || bridge < 0 || bridge > 2) throw new IllegalArgumentException("Invalid profile size/influence");
        core.forEach(Criterion::validate); optional.forEach(Criterion::validate);
        substrate.forEach(Profile::idOrTag); decorations.forEach(Identifier::parse);
    }
    /**
     * Drops one leading "#" so a tag passes the same identifier parse; a malformed value makes
     * Identifier.parse throw.
     */
    static void idOrTag(String id) { Identifier.parse(id.startsWith("#") ? id.substring(1) : id); }
    static void range(int[] r, int lo, int hi) {
        if (r == null || r.length != 2 || r[0] < lo || r[1] < r[0] || r[1] > hi)
            throw new IllegalArgumentException("Invalid inclusive range");
    }
    /**
     * Example: {512, 768} gives 512 + nextInt(257), so 512 through 768 inclusive; a reversed range
     * would give nextInt a bound of zero or less, which throws.
     */
    public static int roll(int[] r, Random random) { return r[0] + random.nextInt(r[1] - r[0] + 1); }
}
