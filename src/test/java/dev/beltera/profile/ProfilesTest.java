/*
 * Checks biome profiles against the running game. Every shipped profile must load and name only
 * biomes, items, blocks, block tags and entity types the server knows. A reload over a folder
 * holding a malformed file and a profile without criteria must keep only the valid profile.
 */
package dev.beltera.profile;

import static org.junit.jupiter.api.Assertions.*;

import dev.beltera.InGame;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import launcher.GameClassLoader;
import launcher.game.ClasspathData;
import launcher.game.Host;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
class ProfilesTest {
    /** Every shipped profile loads, and every biome, icon, block, tag and mob it names exists. */
    @Test
    void shippedProfilesLoadAndNameExistingThings() throws Exception {
        MinecraftServer server = Host.startServer(Files.createTempDirectory("world"));
        try {
            // Counts the JSON files under biome_profiles in the beltera namespace on the game
            // class path. Profiles.all, keyed by biome id, having the same size means every file
            // loaded and no two shared a biome.
            int files = new ClasspathData(((GameClassLoader) Host.class.getClassLoader()).getURLs())
                    .listResources("biome_profiles", id -> id.getNamespace().equals("beltera")).size();
            assertTrue(files >= 60);
            assertEquals(files, Profiles.all.size());
            var biomes = server.registryAccess().lookupOrThrow(Registries.BIOME);
            for (Profile p : Profiles.all.values()) {
                assertTrue(biomes.containsKey(Identifier.parse(p.biome)), p.biome);
                // Unknown ids resolve to air in the item and block registries, so comparing
                // against air tests whether an id exists.
                assertNotEquals(Items.AIR, BuiltInRegistries.ITEM.getValue(Identifier.parse(p.icon)), p.icon);
                List<String> blocks = new ArrayList<>(p.substrate);
                blocks.addAll(p.decorations);
                List<Profile.Criterion> criteria = new ArrayList<>(p.core);
                criteria.addAll(p.optional);
                for (Profile.Criterion c : criteria) {
                    // For entity_count criteria, the blocks list holds entity type ids, which are
                    // checked in the entity registry instead. Leaves are always checked as block
                    // ids.
                    if (c.type.equals("entity_count")) c.blocks.forEach(id -> assertNotNull(BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(id)), id));
                    else blocks.addAll(c.blocks);
                    blocks.addAll(c.leaves);
                }
                for (String id : blocks) {
                    // An id starting with # names a block tag, which counts as known when at least
                    // one registered block carries it.
                    boolean known = id.startsWith("#")
                            ? BuiltInRegistries.BLOCK.stream().anyMatch(b -> b.defaultBlockState().is(TagKey.create(Registries.BLOCK, Identifier.parse(id.substring(1)))))
                            : BuiltInRegistries.BLOCK.getValue(Identifier.parse(id)) != Blocks.AIR;
                    assertTrue(known, p.biome + " names " + id);
                }
            }
        } finally {
            Host.stopServer();
        }
    }

    /** A broken file is skipped and the others still load. */
    @Test
    void brokenProfileIsSkipped() throws Exception {
        Path root = Files.createTempDirectory("pack");
        Path folder = Files.createDirectories(root.resolve("data/test/biome_profiles"));
        // broken.json stops mid-object, and empty.json has no core criteria. Only good.json, with
        // its one plant_count criterion, survives the reload.
        Files.writeString(folder.resolve("broken.json"), "{\"biome\":\"minecraft:desert\",");
        Files.writeString(folder.resolve("empty.json"), "{\"biome\":\"minecraft:forest\",\"icon\":\"minecraft:oak_sapling\",\"dimension\":\"minecraft:overworld\"}");
        Files.writeString(folder.resolve("good.json"), "{\"biome\":\"minecraft:plains\",\"icon\":\"minecraft:short_grass\",\"dimension\":\"minecraft:overworld\","
                + "\"core\":[{\"type\":\"plant_count\",\"name\":\"criterion.beltera.grass\",\"blocks\":[\"minecraft:short_grass\"]}]}");
        new Profiles().reload(new ClasspathData(new URL[] {root.toUri().toURL()}));
        assertEquals(Set.of("minecraft:plains"), Profiles.all.keySet());
    }
}
