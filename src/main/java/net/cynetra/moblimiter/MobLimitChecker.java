package net.cynetra.moblimiter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.cynetra.moblimiter.config.MobLimitConfig;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

import org.apache.logging.log4j.Logger;

/**
 * Handles the validation and enforcement of per-chunk mob limits.
 * Called from MobLimiter to check spawn validity
 * and to remove excess mobs when necessary.
 */
public class MobLimitChecker {

    private static final Logger LOGGER = MobLimiter.LOGGER;

    /**
     * Keyed by the chunk object itself; the whole map is emptied once per interval, so entries of
     * unloaded chunks go with it.
     */
    private final Map<LevelChunk, List<Mob>> chunkMobCache = new HashMap<>();
    /**
     * One timestamp is shared by all chunks: when the interval has passed, the cache is emptied and
     * every chunk is filled again when it is next checked.
     */
    private long lastCacheUpdateTick = 0;
    private static final int CACHE_UPDATE_INTERVAL = 100; // ticks

    // Entity ids that belong to any custom group
    private final Set<String> customGroupEntities = new HashSet<>();

    /**
     * The set of custom-group entity ids is captured once here, so config changes only take effect
     * when a new checker is built.
     */
    public MobLimitChecker() {
        // Populate the custom group entities cache
        for (String groupName : MobLimitConfig.getCustomGroupNames()) {
            customGroupEntities.addAll(MobLimitConfig.getGroupEntities(groupName));
        }
    }

    /**
     * Checks if a mob should be allowed to spawn in the given chunk.
     *
     * @param mob         The mob being spawned
     * @param level       The server level
     * @param chunk       The chunk where spawn is attempted
     * @param currentTick The current server tick
     * @return True if spawning is allowed; false if blocked
     */
    public boolean canMobSpawn(Mob mob, ServerLevel level, LevelChunk chunk, long currentTick) {
        // A null argument blocks the spawn rather than allowing it.
        if (mob == null || level == null || chunk == null) return false;

        // Update the chunk mob cache
        updateChunkMobCache(level, chunk, currentTick);
        // The cache may be up to 100 ticks stale, so counts can include mobs already gone or miss
        // ones added since.
        List<Mob> mobsInChunk = chunkMobCache.getOrDefault(chunk, Collections.emptyList());

        // Get entity type ID
        String entityId = EntityType.m_20613_(mob.m_6095_()).toString();

        // Check custom groups first
        if (customGroupEntities.contains(entityId)) {
            // Only the first enabled custom group listing this id is checked; later groups and all
            // built-in and individual limits are skipped.
            for (String groupName : MobLimitConfig.getCustomGroupNames()) {
                if (MobLimitConfig.isGroupEnabled(groupName) &&
                        MobLimitConfig.getGroupEntities(groupName).contains(entityId)) {

                    int groupLimit = MobLimitConfig.getGroupLimit(groupName);
                    // Adding one counts the mob being spawned, so with a limit of 4 and 4 cached
                    // group members the count is 5 and the spawn is blocked.
                    int count = (int) mobsInChunk.stream()
                            .filter(m -> MobLimitConfig.getGroupEntities(groupName)
                                    .contains(EntityType.m_20613_(m.m_6095_()).toString()))
                            .count() + 1; // Include the current mob

                    if (count > groupLimit) {
                        debugLog("Preventing spawn of {} due to group limit {} ({} > {})",
                                entityId, groupName, count, groupLimit);
                        return false;
                    }
                    return true; // Custom group check done, allow spawn
                }
            }
        }

        // Check built-in groups
        for (String groupName : new String[]{"peaceful", "hostile", "all"}) {
            if (MobLimitConfig.isGroupEnabled(groupName)) {
                Predicate<Mob> filter = getBuiltInGroupFilter(groupName);
                if (filter.test(mob)) {
                    int groupLimit = MobLimitConfig.getGroupLimit(groupName);
                    int count = (int) mobsInChunk.stream()
                            .filter(filter)
                            .count() + 1; // Include the current mob

                    if (count > groupLimit) {
                        debugLog("Preventing spawn of {} due to built-in group limit {} ({} > {})",
                                entityId, groupName, count, groupLimit);
                        return false;
                    }
                    return true; // Built-in group check done, allow spawn
                }
            }
        }

        // Finally check individual limit
        if (MobLimitConfig.isLimitEnabled(mob.m_6095_())) {
            int limit = MobLimitConfig.getMobLimit(mob.m_6095_());
            int count = (int) mobsInChunk.stream()
                    .filter(m -> m.m_6095_() == mob.m_6095_())
                    .count() + 1; // Include the current mob

            if (count > limit) {
                debugLog("Preventing spawn of {} due to individual limit ({} > {})",
                        entityId, count, limit);
                return false;
            }
        }

        return true; // All checks passed
    }

    /**
     * Enforces mob limits in a chunk by removing excess entities.
     * Called periodically to maintain limits.
     */
    public void enforceLimits(ServerLevel level, LevelChunk chunk, long currentTick) {
        if (level == null || chunk == null) return;

        // Update the chunk mob cache
        updateChunkMobCache(level, chunk, currentTick);
        // Copied so the stream filters below work on a fixed snapshot while mobs are being
        // discarded; the group passes skip mobs that an earlier pass discarded.
        List<Mob> mobsInChunk = new ArrayList<>(chunkMobCache.getOrDefault(chunk, Collections.emptyList()));

        // Handle custom groups
        for (String groupName : MobLimitConfig.getCustomGroupNames()) {
            if (MobLimitConfig.isGroupEnabled(groupName)) {
                int groupLimit = MobLimitConfig.getGroupLimit(groupName);
                List<Mob> groupMobs = mobsInChunk.stream()
                        .filter(LivingEntity::m_6084_)
                        .filter(m -> MobLimitConfig.getGroupEntities(groupName)
                                .contains(EntityType.m_20613_(m.m_6095_()).toString()))
                        .toList();

                // The first groupLimit mobs in cache order are kept and the rest discarded; with
                // limit 3 and 5 mobs, entries 3 and 4 go.
                if (groupMobs.size() > groupLimit) {
                    debugLog("Chunk {} exceeds group limit for {} ({} > {})",
                            chunk.m_7697_(), groupName, groupMobs.size(), groupLimit);

                    // Remove excess mobs
                    groupMobs.subList(groupLimit, groupMobs.size())
                            .forEach(mob -> mob.m_142687_(Entity.RemovalReason.DISCARDED));
                }
            }
        }

        // Handle built-in groups
        for (String groupName : new String[]{"peaceful", "hostile", "all"}) {
            if (MobLimitConfig.isGroupEnabled(groupName)) {
                int groupLimit = MobLimitConfig.getGroupLimit(groupName);
                Predicate<Mob> filter = getBuiltInGroupFilter(groupName);

                // Filter out mobs that belong to custom groups
                List<Mob> groupMobs = mobsInChunk.stream()
                        .filter(LivingEntity::m_6084_)
                        .filter(filter)
                        .filter(m -> !customGroupEntities.contains(EntityType.m_20613_(m.m_6095_()).toString()))
                        .toList();

                if (groupMobs.size() > groupLimit) {
                    debugLog("Chunk {} exceeds built-in group limit for {} ({} > {})",
                            chunk.m_7697_(), groupName, groupMobs.size(), groupLimit);

                    // Remove excess mobs
                    groupMobs.subList(groupLimit, groupMobs.size())
                            .forEach(mob -> mob.m_142687_(Entity.RemovalReason.DISCARDED));
                }
            }
        }

        // Handle individual limits (only for mobs not in custom groups)
        Map<EntityType<?>, List<Mob>> individualMobs = new HashMap<>();
        // Grouping by type lets each type's own limit be applied to just its mobs.
        mobsInChunk.stream()
                .filter(m -> MobLimitConfig.isLimitEnabled(m.m_6095_()) &&
                        !customGroupEntities.contains(EntityType.m_20613_(m.m_6095_()).toString()))
                .forEach(m -> individualMobs.computeIfAbsent(m.m_6095_(), k -> new ArrayList<>()).add(m));

        for (Map.Entry<EntityType<?>, List<Mob>> entry : individualMobs.entrySet()) {
            EntityType<?> type = entry.getKey();
            List<Mob> mobs = entry.getValue();
            int limit = MobLimitConfig.getMobLimit(type);

            if (mobs.size() > limit) {
                debugLog("Chunk {} exceeds individual limit for {} ({} > {})",
                        chunk.m_7697_(), EntityType.m_20613_(type), mobs.size(), limit);

                // Remove excess mobs
                mobs.subList(limit, mobs.size())
                        .forEach(mob -> mob.m_142687_(Entity.RemovalReason.DISCARDED));
            }
        }
    }

    /**
     * Gets a filter predicate for built-in mob groups.
     */
    private Predicate<Mob> getBuiltInGroupFilter(String groupName) {
        return switch (groupName) {
            // Only vanilla-namespace types count as peaceful or hostile; modded creatures and
            // monsters fall through to "all" or individual limits.
            case "peaceful" -> mob -> mob.m_6095_().m_20674_() == MobCategory.CREATURE &&
                    "minecraft".equals(EntityType.m_20613_(mob.m_6095_()).m_135827_());
            case "hostile" -> mob -> mob.m_6095_().m_20674_() == MobCategory.MONSTER &&
                    "minecraft".equals(EntityType.m_20613_(mob.m_6095_()).m_135827_());
            case "all" -> mob -> true;
            // Unknown names match nothing, so such a group never limits anything.
            default -> mob -> false;
        };
    }

    /**
     * Updates the cache of mobs in the specified chunk if enough ticks have passed.
     */
    private void updateChunkMobCache(ServerLevel level, LevelChunk chunk, long currentTick) {
        if (currentTick - lastCacheUpdateTick >= CACHE_UPDATE_INTERVAL) {
            chunkMobCache.clear();
            lastCacheUpdateTick = currentTick;
        }
        // A chunk with no entry is always filled at once, regardless of the interval.
        if (!chunkMobCache.containsKey(chunk)) {

            ChunkPos pos = chunk.m_7697_();
            // Bounds cover the chunk's full block columns and the level's full height; the +1
            // makes the max edge include the last block.
            AABB chunkBounds = new AABB(
                    pos.m_45604_(), level.m_141937_(), pos.m_45605_(),
                    pos.m_45608_() + 1, level.m_151558_(), pos.m_45609_() + 1
            );

            // Only mobs passing the alive check are cached.
            List<Mob> mobs = level.m_6443_(
                    Mob.class, chunkBounds,
                    LivingEntity::m_6084_
            );

            chunkMobCache.put(chunk, new ArrayList<>(mobs));

            debugLog("Updated mob cache for chunk {} at tick {}", chunk.m_7697_(), currentTick);
        }
    }

    /**
     * Logs only when the toggle in MobLimiter is on.
     */
    private void debugLog(String format, Object... args) {
        if (MobLimiter.isDebugEnabled()) {
            LOGGER.debug(format, args);
        }
    }
}
