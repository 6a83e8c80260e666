/*
 * Turns three string lists from a Forge config spec into per-entity-type chunk limits and group
 * settings, held in static maps that the public getters read. The static block builds SPEC with a
 * validator for each list. init or reload then runs loadConfig, which clears all three maps,
 * parses each list and expands every enabled group into per-mob entries. Mob entries are stored
 * first and group expansion only adds ids not yet present, so an individual limit is never
 * overwritten by a group. Mobs are keyed by their full registry id string.
 */
package net.cynetra.moblimiter.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MobLimitConfig {
    private static final Logger LOGGER = LogManager.getLogger();
    public static final ForgeConfigSpec SPEC;

    /**
     * Keyed by full registry id string such as "minecraft:zombie". It holds the moblist entries
     * plus those added by group expansion.
     */
    private static final Map<String, MobConfigEntry> MOB_CONFIGS = new HashMap<>();
    /**
     * Maps each group name from the groups list to its limit and flag, for built-in and custom
     * names alike.
     */
    private static final Map<String, GroupControlConfig> GROUP_CONTROL = new HashMap<>();
    /**
     * Maps each custom group name to its parsed member ids.
     */
    private static final Map<String, GroupConfig> CUSTOM_GROUPS = new HashMap<>();

    private static final ForgeConfigSpec.ConfigValue<List<? extends String>> MOBLIST_CONFIG;
    private static final ForgeConfigSpec.ConfigValue<List<? extends String>> GROUP_CONTROL_CONFIG;
    private static final ForgeConfigSpec.ConfigValue<List<? extends String>> CUSTOM_GROUPS_CONFIG;

    static {
        ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

        BUILDER.comment("Mob Limiter Configuration",
                "Limits mobs per chunk to optimize server performance.",
                "Use '/moblimit reload' to apply changes without restarting.");

        BUILDER.push("moblist");
        BUILDER.comment("Individual mob limits.",
                "Format: '<mob_id>:<limit>'",
                " - mob_id: Entity ID (e.g., 'minecraft:zombie', 'modid:custom_mob')",
                " - limit: Max per chunk (0-1000, 0 = disabled)",
                "Examples:",
                " - 'minecraft:zombie:10' - limits zombies to 10 per chunk",
                " - 'modid:custom_mob:5' - limits a custom mob from any mod to 5 per chunk");
        // The validator splits "minecraft:zombie:10" at the last colon into "minecraft:zombie" and
        // "10". An entry with no colon gives one part and is rejected, as are ids missing from the
        // entity registry and limits outside 0..1000.
        MOBLIST_CONFIG = BUILDER.defineList("mobs", Arrays.asList(
                "minecraft:zombie:10",
                "minecraft:skeleton:10",
                "minecraft:spider:8",
                "minecraft:creeper:5",
                "minecraft:chicken:10"
        ), obj -> {
            if (!(obj instanceof String s)) return false;
            // Mob ids contain ':' themselves, so the limit follows the last one
            int i = s.lastIndexOf(':');
            String[] p = i < 0 ? new String[]{s} : new String[]{s.substring(0, i), s.substring(i + 1)};
            if (p.length != 2) return false;
            ResourceLocation rl = ResourceLocation.m_135820_(p[0]);
            try {
                int limit = Integer.parseInt(p[1]);
                return rl != null && ForgeRegistries.ENTITY_TYPES.containsKey(rl) && limit >= 0 && limit <= 1000;
            } catch (NumberFormatException e) {
                return false;
            }
        });

        BUILDER.pop();

        BUILDER.push("groups");
        BUILDER.comment("Group limits for built-in and custom groups.",
                "Format: '<group>:<limit>:<true/false>'",
                " - group: Group name (e.g., 'peaceful', 'custom_group')",
                " - limit: Max per chunk (1-1000)",
                " - true/false: Enable or disable the limit",
                "Built-in groups: 'peaceful' (vanilla animals), 'hostile' (vanilla monsters), 'all' (all mobs)",
                "Examples:",
                " - 'peaceful:25:true' - limits peaceful mobs to 25 per chunk",
                " - 'custom_group:10:true' - limits a custom group (define in custom_groups)");
        // Each entry must split into exactly three parts, so a group name cannot contain ':'. The
        // flag check is case-insensitive, so "TRUE" passes, and the limit must be 1..1000.
        GROUP_CONTROL_CONFIG = BUILDER.defineList("groups", Arrays.asList(
                "peaceful:25:true",
                "hostile:20:true",
                "all:50:true",
                "farm:15:true"
        ), obj -> {
            if (!(obj instanceof String s)) return false;
            String[] p = s.split(":");
            if (p.length != 3) return false;
            try {
                int limit = Integer.parseInt(p[1]);
                String enabled = p[2].toLowerCase();
                return limit >= 1 && limit <= 1000 && ("true".equals(enabled) || "false".equals(enabled));
            } catch (NumberFormatException e) {
                return false;
            }
        });

        BUILDER.pop();

        BUILDER.push("custom_groups");
        BUILDER.comment("Custom group definitions.",
                "Format: '<group>:<mob1>,<mob2>,...'",
                " - group: Custom group name (e.g., 'farm')",
                " - mob1,mob2,...: List of mob IDs separated by commas",
                "Add limit and enable/disable in 'groups' section",
                "Examples:",
                " - 'farm:minecraft:cow,minecraft:pig' - group for cows and pigs",
                " - 'mod_mobs:modid:dragon,modid:golem' - group for custom mod mobs (e.g., dragons and golems)");
        // Though also named "groups", this list sits under the custom_groups section pushed above,
        // so its path differs from the group-control list. Members only have to parse as resource
        // locations here; they need not be registered.
        CUSTOM_GROUPS_CONFIG = BUILDER.defineList("groups", Arrays.asList(
                "farm:minecraft:cow,minecraft:pig,minecraft:sheep,minecraft:chicken"
        ), obj -> {
            if (!(obj instanceof String s)) return false;
            // A split limit of 2 keeps the colons inside mob ids:
            // "farm:minecraft:cow,minecraft:pig" gives the name "farm" and the member list
            // "minecraft:cow,minecraft:pig".
            String[] p = s.split(":", 2);
            if (p.length != 2 || p[0].isEmpty() || p[1].isEmpty()) return false;
            String[] mobs = p[1].split(",");
            for (String m : mobs) {
                if (ResourceLocation.m_135820_(m.trim()) == null) return false;
            }
            return true;
        });

        BUILDER.pop();

        SPEC = BUILDER.build();
    }

    /**
     * Holds one per-entity limit. For moblist entries enabled is limit > 0, so a limit of 0 is
     * stored but reported disabled, while entries derived from groups are always enabled.
     */
    public static class MobConfigEntry {
        public final int limit;
        public final boolean enabled;

        MobConfigEntry(int limit, boolean enabled) {
            this.limit = limit;
            this.enabled = enabled;
        }
    }

    public static class GroupControlConfig {
        public final int limit;
        public final boolean enabled;

        GroupControlConfig(int limit, boolean enabled) {
            this.limit = limit;
            this.enabled = enabled;
        }
    }

    public static class GroupConfig {
        public final List<String> entities;

        GroupConfig(List<String> entities) {
            // Copies the incoming list before wrapping it, so later changes to the caller's list
            // don't show through.
            this.entities = Collections.unmodifiableList(new ArrayList<>(entities));
        }
    }

    /**
     * Rebuilds every map from the current config values; clearing first makes entries removed from
     * the config disappear on reload. Each malformed entry is logged and skipped rather than
     * aborting the load.
     */
    private static void loadConfig() {
        MOB_CONFIGS.clear();
        GROUP_CONTROL.clear();
        CUSTOM_GROUPS.clear();

        for (String e : MOBLIST_CONFIG.get()) {
            try {
                // Mob ids contain ':' themselves, so the limit follows the last one
                int i = e.lastIndexOf(':');
                String[] p = i < 0 ? new String[]{e} : new String[]{e.substring(0, i), e.substring(i + 1)};
                String id = p[0];
                // With no colon in e, p has one element and this throws, which the catch turns
                // into a skipped entry.
                int limit = Integer.parseInt(p[1]);
                ResourceLocation rl = ResourceLocation.m_135820_(id);
                if (rl != null && ForgeRegistries.ENTITY_TYPES.containsKey(rl)) {
                    // Stores rl.toString() rather than the raw id so that it matches the
                    // registry-key strings used by the lookups.
                    MOB_CONFIGS.put(rl.toString(), new MobConfigEntry(limit, limit > 0));
                } else {
                    LOGGER.warn("Invalid mob ID: {}", id);
                }
            } catch (Exception ex) {
                LOGGER.warn("Skipping mob entry: {}", e);
            }
        }

        for (String e : GROUP_CONTROL_CONFIG.get()) {
            try {
                String[] p = e.split(":");
                String n = p[0];
                int limit = Integer.parseInt(p[1]);
                // Any value other than "true", in any case, counts as disabled. An entry with
                // fewer than three parts throws here and is skipped.
                boolean enabled = "true".equalsIgnoreCase(p[2]);
                GROUP_CONTROL.put(n, new GroupControlConfig(limit, enabled));
            } catch (Exception ex) {
                LOGGER.warn("Skipping group entry: {}", e);
            }
        }

        for (String e : CUSTOM_GROUPS_CONFIG.get()) {
            try {
                String[] p = e.split(":", 2);
                String n = p[0];
                // If any member makes m_135820_ return null, the toString call throws, so one bad
                // member drops the whole group entry.
                List<String> entities = Arrays.stream(p[1].split(","))
                        .map(m -> ResourceLocation.m_135820_(m.trim()).toString()).toList();
                CUSTOM_GROUPS.put(n, new GroupConfig(entities));
            } catch (Exception ex) {
                LOGGER.warn("Skipping custom group entry: {}", e);
            }
        }

        // Runs after all three lists are parsed, because expansion needs both the group settings
        // and the custom member lists. putIfAbsent keeps moblist entries over group limits, and
        // when groups overlap, the first one visited in this map's iteration order sets the limit.
        for (Map.Entry<String, GroupControlConfig> e : GROUP_CONTROL.entrySet()) {
            String n = e.getKey();
            GroupControlConfig c = e.getValue();
            if (!c.enabled) continue;

            // A custom definition is checked before the built-in names, so a custom group named
            // "hostile" replaces the vanilla monster expansion.
            if (CUSTOM_GROUPS.containsKey(n)) {
                for (String entity : CUSTOM_GROUPS.get(n).entities) {
                    ResourceLocation rl = ResourceLocation.m_135820_(entity.trim());
                    if (rl != null && ForgeRegistries.ENTITY_TYPES.containsKey(rl)) {
                        // The GroupConfig list holds full ids as parsed on load, so ' pig' and
                        // 'minecraft:pig' share one entry.
                        MOB_CONFIGS.putIfAbsent(entity.trim(), new MobConfigEntry(c.limit, true));
                    } else {
                        LOGGER.warn("Invalid entity in group '{}': {}", n, entity);
                    }
                }
            } else switch (n) {
                case "peaceful" -> applyToVanillaGroup(MobCategory.CREATURE, c);
                case "hostile" -> applyToVanillaGroup(MobCategory.MONSTER, c);
                case "all" -> {
                    // Covers every registered entity type from any namespace.
                    for (EntityType<?> t : ForgeRegistries.ENTITY_TYPES.getValues()) {
                        ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(t);
                        if (rl != null) MOB_CONFIGS.putIfAbsent(rl.toString(), new MobConfigEntry(c.limit, true));
                    }
                }
                // A name with neither a custom definition nor a built-in meaning adds no mob
                // entries, though getGroupLimit still reports it.
                default -> {
                }
            }
        }

        LOGGER.info("Loaded {} mob limits", MOB_CONFIGS.size());
    }

    /**
     * Adds the group limit for each registered type whose m_20674_() equals cat and whose key's
     * m_135827_() is "minecraft", so peaceful and hostile never reach mod entities. Existing
     * entries are kept.
     */
    private static void applyToVanillaGroup(MobCategory cat, GroupControlConfig c) {
        for (EntityType<?> t : ForgeRegistries.ENTITY_TYPES.getValues()) {
            ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(t);
            if (k != null && t.m_20674_() == cat && "minecraft".equals(k.m_135827_())) {
                MOB_CONFIGS.putIfAbsent(k.toString(), new MobConfigEntry(c.limit, true));
            }
        }
    }

    /**
     * Returns Integer.MAX_VALUE for a type with no entry, which amounts to no limit. An entry with
     * limit 0 returns 0, and isLimitEnabled is false for it, so the two are read together.
     */
    public static int getMobLimit(EntityType<?> t) {
        ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(t);
        return k != null && MOB_CONFIGS.containsKey(k.toString()) ? MOB_CONFIGS.get(k.toString()).limit : Integer.MAX_VALUE;
    }

    public static boolean isLimitEnabled(EntityType<?> t) {
        ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(t);
        return k != null && MOB_CONFIGS.containsKey(k.toString()) && MOB_CONFIGS.get(k.toString()).enabled;
    }

    /**
     * Returns -1 for an unknown group name; configured limits are always at least 1.
     */
    public static int getGroupLimit(String n) {
        GroupControlConfig c = GROUP_CONTROL.get(n);
        return c != null ? c.limit : -1;
    }

    public static boolean isGroupEnabled(String n) {
        GroupControlConfig c = GROUP_CONTROL.get(n);
        return c != null && c.enabled;
    }

    /**
     * Returns a fresh mutable copy, empty for unknown names, so callers can't change the stored
     * list.
     */
    public static Set<String> getGroupEntities(String n) {
        GroupConfig c = CUSTOM_GROUPS.get(n);
        return c != null ? new HashSet<>(c.entities) : Collections.emptySet();
    }

    /**
     * Returns a read-only view of the live key set, so it reflects later reloads rather than a
     * snapshot.
     */
    public static Set<String> getCustomGroupNames() {
        return Collections.unmodifiableSet(CUSTOM_GROUPS.keySet());
    }

    /**
     * Holds the class lock so two reloads don't interleave their clear-and-fill of the maps. init
     * runs the same load without the lock.
     */
    public static synchronized void reload() {
        loadConfig();
    }

    public static void init() {
        loadConfig();
    }
}
