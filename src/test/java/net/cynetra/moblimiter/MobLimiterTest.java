/*
 * All tests share one server and one config folder, built once in loadMod. Each test rewrites
 * moblimiter.toml through config and checks the mod only from outside: console replies, counts of
 * entities left in the overworld, and what MobLimitConfig answers. A log appender captures
 * warnings so tests can check which config entries were reported. emptyTheLevel runs before each
 * test and clears both the level and the captured warnings.
 */
package net.cynetra.moblimiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.cynetra.moblimiter.config.MobLimitConfig;
import net.cynetra.moblimiter.example.ExampleServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.ForgeRegistries;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the mod through the example server. Every tick count is a multiple of 20, so each
 * "tick 20" ends on an enforcement pass; a reload builds a new checker, whose empty cache makes
 * the next check of a chunk count the mobs there now.
 */
class MobLimiterTest {
    @TempDir
    static Path configDir;
    static ExampleServer example;
    /**
     * Filled by the appender with each log message that passes the WARN root level, from the mod
     * and the config spec alike.
     */
    static final List<String> warnings = new ArrayList<>();

    @BeforeAll
    static void loadMod() {
        Configurator.setRootLevel(Level.WARN);
        var appender = new AbstractAppender("warnings", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                warnings.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        var context = (LoggerContext) LogManager.getContext(false);
        context.getConfiguration().getRootLogger().addAppender(appender, null, null);
        // Loggers that already exist pick up the new appender only after this update.
        context.updateLoggers();
        // A CREATURE outside the minecraft namespace, registered before the server starts so
        // config lines naming example:yak can be accepted from the first load.
        ForgeRegistries.ENTITY_TYPES.register(ResourceLocation.m_135820_("example:yak"), new EntityType<>(MobCategory.CREATURE));
        example = new ExampleServer(configDir);
    }

    @BeforeEach
    void emptyTheLevel() {
        // Mobs are dropped straight from the list without the mod seeing it, so counts cached
        // earlier stay until the next reload; tests that need fresh counts reload after summoning.
        example.overworld.entities.clear();
        warnings.clear();
    }

    /** Writes the three lists (TOML literal strings, comma separated) and reloads. */
    static void config(String mobs, String groups, String customGroups) throws Exception {
        // Replaces the whole file; an empty argument writes an empty list, which get returns as
        // empty rather than as the default, so config("", ...) leaves no individual limits.
        Files.writeString(configDir.resolve("moblimiter.toml"), "[moblist]\nmobs = [" + mobs + "]\n[groups]\ngroups = ["
                + groups + "]\n[custom_groups]\ngroups = [" + customGroups + "]\n");
        // Checking the reply makes a file the reload cannot read fail the test here rather than at
        // a later assertion.
        assertEquals("MobLimiter configuration reloaded", run("/moblimit reload"));
    }

    static String run(String line) {
        return example.handle(line);
    }

    /** Summons n mobs of that id at block x, 64, z, and answers the last reply. */
    static String summon(int n, String id, int x, int z) {
        String reply = "";
        // Earlier replies are dropped, so only the final summon's Summoned or Refused is returned.
        for (int i = 0; i < n; i++) reply = run("summon " + id + " " + x + " 64 " + z);
        return reply;
    }

    static long count(String id) {
        // Compares registry keys as text, so ids must be given in full form such as
        // minecraft:zombie.
        return example.overworld.entities.stream().filter(e -> EntityType.m_20613_(e.m_6095_()).toString().equals(id)).count();
    }

    @Test
    void spawnIsRefusedWhenTheCachedChunkHoldsTheLimit() throws Exception {
        config("'minecraft:zombie:3'", "", "");
        summon(2, "minecraft:zombie", 0, 0);
        run("tick 100");
        // The pass before this counted 2 of 3 in chunk 0,0, so a third zombie fits.
        assertTrue(summon(1, "minecraft:zombie", 0, 0).startsWith("Summoned"));
        run("tick 100");
        // The next pass counts 3 of 3, so the fourth is refused and the level keeps 3.
        assertTrue(summon(1, "minecraft:zombie", 0, 0).startsWith("Refused"));
        assertEquals(3, count("minecraft:zombie"));
    }

    @Test
    void ticksCutEachChunkBackToItsLimit() throws Exception {
        config("'minecraft:zombie:3'", "", "");
        summon(5, "minecraft:zombie", 0, 0);
        // Block x=16 lies in chunk 1,0, since floorDiv(16, 16) is 1, so each chunk is cut from 5
        // to 3, leaving 6 in all.
        summon(5, "minecraft:zombie", 16, 0);
        run("tick 100");
        assertEquals(6, count("minecraft:zombie"));
    }

    @Test
    void reloadAppliesTheEditedFile() throws Exception {
        config("'minecraft:zombie:10'", "", "");
        summon(5, "minecraft:zombie", 0, 0);
        run("tick 100");
        assertEquals(5, count("minecraft:zombie"));
        config("'minecraft:zombie:2'", "", "");
        // One 20-tick pass under the new limit of 2 cuts the 5 zombies down to 2.
        run("tick 20");
        assertEquals(2, count("minecraft:zombie"));

        // A short id, or one with spaces around it, names the same mob as its full id.
        config("'zombie:1'", "'farm:1:true'", "'farm: minecraft:cow, pig'");
        summon(1, "minecraft:pig", 0, 0);
        summon(1, "minecraft:cow", 0, 0);
        // A second reload empties the cache again, so the pass below counts the pig and cow
        // summoned after the previous reload.
        run("/moblimit reload");
        run("tick 20");
        assertEquals(1, count("minecraft:zombie"));
        assertEquals(1, count("minecraft:cow") + count("minecraft:pig"));
    }

    @Test
    void debugTogglesOnAndOff() {
        assertEquals("Debug enabled", run("/moblimit debug"));
        assertEquals("Debug disabled", run("/moblimit debug"));
    }

    @Test
    void statsListsIndividuallyLimitedMobsByChunk() throws Exception {
        config("'minecraft:zombie:10'", "", "");
        summon(2, "minecraft:zombie", 0, 0);
        summon(1, "minecraft:pig", 0, 0);
        // Block -1, 40 lies in chunk -1, 2, because floorDiv(-1, 16) is -1 and floorDiv(40, 16) is
        // 2; the pig at 100, 100 lies in chunk 6, 6 but has no mob line, so it adds no chunk
        // entry.
        summon(1, "minecraft:zombie", -1, 40);
        summon(1, "minecraft:pig", 100, 100);
        List<String> stats = run("/moblimit stats").lines().map(String::strip).toList();
        assertEquals(3, stats.size(), stats.toString());
        assertTrue(stats.contains("Chunk ChunkPos[x=0, z=0]: minecraft:zombie=2"), stats.toString());
        assertTrue(stats.contains("Chunk ChunkPos[x=-1, z=2]: minecraft:zombie=1"), stats.toString());
    }

    @Test
    void spawnChecksOnlyTheFirstGroupThatTakesTheMob() throws Exception {
        config("'minecraft:cow:1', 'minecraft:zombie:1'", "'farm:3:true', 'pen:1:false', 'peaceful:1:true', 'hostile:1:false', 'all:3:true'",
                "'farm:minecraft:cow', 'pen:minecraft:zombie'");
        // Two cows in chunk 0,0 and two zombies in chunk 1,0 already exceed their mob lines' limit
        // of 1, yet the next summon of each is accepted.
        summon(2, "minecraft:cow", 0, 0);
        summon(2, "minecraft:zombie", 16, 0);
        run("/moblimit reload");
        assertTrue(summon(1, "minecraft:cow", 0, 0).startsWith("Summoned"));
        assertTrue(summon(1, "minecraft:zombie", 16, 0).startsWith("Summoned"));
        run("/moblimit reload");
        // After this reload chunk 0,0 holds 3 cows against farm's 3, so the fourth cow is refused.
        assertTrue(summon(1, "minecraft:cow", 0, 0).startsWith("Refused"));
    }

    @Test
    void peacefulLeavesOtherNamespacesToTheirOwnLimit() throws Exception {
        config("'example:yak:2'", "'peaceful:1:true'", "");
        summon(1, "example:yak", 0, 0);
        run("/moblimit reload");
        // Peaceful's limit of 1 does not hold the yak back; the second yak is only checked against
        // example:yak's own limit of 2.
        assertTrue(summon(1, "example:yak", 0, 0).startsWith("Summoned"));
        run("/moblimit reload");
        // With 2 yaks counted after the reload, the third is refused by the yak's own limit.
        assertTrue(summon(1, "example:yak", 0, 0).startsWith("Refused"));
    }

    @Test
    void enforcementCutsCustomGroupsThenTheRestOutsideThem() throws Exception {
        config("'minecraft:skeleton:1', 'minecraft:zombie:1'", "'guard:3:true', 'hostile:2:true'", "'guard:minecraft:skeleton'");
        summon(4, "minecraft:skeleton", 0, 0);
        summon(2, "minecraft:zombie", 0, 0);
        run("/moblimit reload");
        run("tick 20");
        // Guard's 3 cuts the 4 skeletons to 3 rather than the skeleton line's 1, while the zombie
        // line cuts the 2 zombies to 1.
        assertEquals(3, count("minecraft:skeleton"));
        assertEquals(1, count("minecraft:zombie"));

        // Zombies cut by hostile no longer count toward all.
        emptyTheLevel();
        config("", "'hostile:2:true', 'all:4:true'", "");
        summon(3, "minecraft:zombie", 0, 0);
        summon(2, "example:yak", 0, 0);
        run("/moblimit reload");
        run("tick 20");
        // Hostile cuts 3 zombies to 2; all then counts 2 zombies and 2 yaks, which is 4 of 4, so
        // it cuts nothing; had the cut zombie still counted, all would have seen 5.
        assertEquals(2, count("minecraft:zombie"));
        assertEquals(2, count("example:yak"));
    }

    @Test
    void limitZeroTurnsAMobsOwnLimitOffButNotItsGroupsAndAMobLineWinsOverGroups() throws Exception {
        config("'minecraft:zombie:0', 'minecraft:cow:1'", "'hostile:2:true', 'all:9:true'", "");
        summon(3, "minecraft:zombie", 0, 0);
        summon(3, "minecraft:cow", 16, 0);
        run("/moblimit reload");
        run("tick 20");
        // The zombie line's 0 leaves hostile's 2 in force, cutting 3 to 2.
        assertEquals(2, count("minecraft:zombie"));
        // The cow line's 1 applies even though all would allow 9.
        assertEquals(1, count("minecraft:cow"));
        // Hostile already holds 2 zombies in chunk 0,0, so a spawn is refused despite the zombie
        // line's 0.
        assertTrue(summon(1, "minecraft:zombie", 0, 0).startsWith("Refused"));
    }

    @Test
    void invalidEntriesAreLeftOut() throws Exception {
        config("'minecraft:zombie', 'minecraft:nothing:5', 'minecraft:creeper:1001', 'minecraft:spider:4'",
                "'a:b:5:true', 'hostile:0:true', 'peaceful:5:yes', 'guard:4:true'",
                "'bad:minecraft:Zombie', 'guard:minecraft:spider,example:ghost'");
        var types = ForgeRegistries.ENTITY_TYPES;
        // MAX_VALUE from getMobLimit and -1 from getGroupLimit are what these answer for a mob or
        // group that has no accepted line.
        assertEquals(Integer.MAX_VALUE, MobLimitConfig.getMobLimit(types.getValue(ResourceLocation.m_135820_("minecraft:zombie"))));
        assertEquals(Integer.MAX_VALUE, MobLimitConfig.getMobLimit(types.getValue(ResourceLocation.m_135820_("minecraft:creeper"))));
        assertEquals(4, MobLimitConfig.getMobLimit(types.getValue(ResourceLocation.m_135820_("minecraft:spider"))));
        assertEquals(-1, MobLimitConfig.getGroupLimit("a"));
        assertEquals(-1, MobLimitConfig.getGroupLimit("hostile"));
        assertEquals(-1, MobLimitConfig.getGroupLimit("peaceful"));
        assertEquals(Set.of("guard"), MobLimitConfig.getCustomGroupNames());
        // example:ghost stays in guard's set even though it is reported as an invalid entity, and
        // the custom group named bad is dropped.
        assertEquals(Set.of("minecraft:spider", "example:ghost"), MobLimitConfig.getGroupEntities("guard"));
        assertTrue(warnings.contains("Invalid entity in group 'guard': example:ghost"), warnings.toString());
        assertTrue(warnings.stream().noneMatch(w -> w.startsWith("Invalid mob ID")), warnings.toString());
    }

    @Test
    void commandNeedsPermissionLevelTwo() {
        var player = new CommandSourceStack(example.overworld, 1, text -> { });
        // The level-1 source fails the command's requirement, and the dispatcher reports that as a
        // CommandSyntaxException.
        assertThrows(CommandSyntaxException.class, () -> example.dispatcher.execute("moblimit stats", player));
    }
}
