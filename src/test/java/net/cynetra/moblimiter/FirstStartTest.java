/*
 * Checks a first start in an empty folder: the server writes moblimiter.toml with its comments and
 * default lists, MobLimitConfig answers those defaults, and the farm default limits cows at spawn.
 */
package net.cynetra.moblimiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.cynetra.moblimiter.config.MobLimitConfig;
import net.cynetra.moblimiter.example.ExampleServer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FirstStartTest {
    @TempDir
    Path configDir;

    @Test
    void firstStartWritesTheDefaultsAndTheyApply() throws Exception {
        // The TempDir is new and empty, so constructing the server is what writes the file read
        // next.
        ExampleServer example = new ExampleServer(configDir);

        String toml = Files.readString(configDir.resolve("moblimiter.toml"));
        assertTrue(toml.contains("#Individual mob limits."));
        assertTrue(toml.contains("\"minecraft:zombie:10\""));
        assertTrue(toml.contains("\"hostile:20:true\""));
        assertTrue(toml.contains("\"farm:minecraft:cow,minecraft:pig,minecraft:sheep,minecraft:chicken\""));
        var zombie = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_("minecraft:zombie"));
        assertEquals(10, MobLimitConfig.getMobLimit(zombie));
        assertEquals(4, MobLimitConfig.getGroupEntities("farm").size());
        assertEquals(20, MobLimitConfig.getGroupLimit("hostile"));

        // The farm group's 15, not peaceful's 25, holds cows at spawn.
        for (int i = 0; i < 15; i++) example.handle("summon minecraft:cow 0 64 0");
        // Ticking lets the limiter count the 15 cows in chunk 0,0 before the 16th summon is tried.
        example.handle("tick 100");
        assertTrue(example.handle("summon minecraft:cow 0 64 0").startsWith("Refused"));
    }
}
