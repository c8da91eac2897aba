package dev.beltera;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import dev.beltera.config.Config;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(InGame.class)
class StartTest {
    private final Path file = FabricLoader.getInstance().getConfigDir().resolve("beltera.json");

    @Test
    void registersItsContentAndWritesAllOptions() throws Exception {
        for (String id : new String[] {"beltera:biome_journal", "beltera:boundary_marker", "beltera:biome_core", "beltera:debug_finish_stick"})
            assertTrue(BuiltInRegistries.ITEM.containsKey(Identifier.parse(id)), id);
        assertTrue(BuiltInRegistries.BLOCK.containsKey(Identifier.parse("beltera:boundary_marker")));
        assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(Identifier.parse("beltera:biome_arrival")));
        assertTrue(BuiltInRegistries.CREATIVE_MODE_TAB.containsKey(Identifier.parse("beltera:main")));
        assertEquals(12, JsonParser.parseString(Files.readString(file)).getAsJsonObject().size());
    }

    @Test
    void clampsOptionsWhenReadAndWritesBackTheValuesInUse() throws Exception {
        String before = Files.readString(file);
        try {
            Files.writeString(file, "{\"scanCellsPerTick\": 600, \"requirementDifficulty\": 0.1, \"reconciliationIntervalTicks\": \"soon\"}");
            Config.load();
            assertEquals(512, Config.CELLS_PER_TICK.get());
            assertEquals(0.5, Config.REQUIREMENT_SCALE.get());
            assertEquals(60, Config.RECONCILE.get());
            var written = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            assertEquals(512, written.get("scanCellsPerTick").getAsInt());
            assertEquals(12, written.size());
        } finally {
            Files.writeString(file, before);
            Config.load();
        }
    }

    @Test
    void leavesAFileThatIsNoJsonObjectAsItWas() throws Exception {
        String before = Files.readString(file);
        try {
            Files.writeString(file, "[128]");
            Config.load();
            assertEquals("[128]", Files.readString(file));
            assertEquals(128, Config.CELLS_PER_TICK.get());
        } finally {
            Files.writeString(file, before);
            Config.load();
        }
    }
}
