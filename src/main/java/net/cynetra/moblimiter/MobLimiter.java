package net.cynetra.moblimiter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cynetra.moblimiter.config.MobLimitConfig;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main mod class for MobLimiter (Forge).
 * Registers commands, sets up configuration, and handles mob spawn events.
 */
@Mod(MobLimiter.MODID)
@Mod.EventBusSubscriber(modid = MobLimiter.MODID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class MobLimiter {

    public static final String MODID = "moblimiter";

    // Shared logger instance
    public static final Logger LOGGER = LogManager.getLogger();

    /**
     * Counts ticks since the last enforcement pass; reset every 20.
     */
    private int tickCounter = 0;
    /**
     * Static because isDebugEnabled is read from MobLimitChecker without an instance.
     */
    private static boolean debugEnabled = false;
    /**
     * Static so the setup work can rebuild it once the config is loaded.
     */
    private static MobLimitChecker limitChecker;

    // Ticks counted by this instance, used to time cache refreshes
    private long currentTick = 0;

    /**
     * The checker built here is replaced once the common setup work has run MobLimitConfig.init,
     * so its custom-group set reflects the loaded config.
     */
    public MobLimiter() {
        // Register this instance for Forge game events
        MinecraftForge.EVENT_BUS.register(this);

        // Register the mod's configuration
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.COMMON,
                MobLimitConfig.SPEC,
                "moblimiter.toml"
        );

        // Initialize the limit checker
        limitChecker = new MobLimitChecker();
    }

    /**
     * Static because it is delivered on the mod event bus named in the annotation.
     */
    @SubscribeEvent
    public static void onSetup(final FMLCommonSetupEvent event) {
        // Enqueue work on the FML common setup event
        event.enqueueWork(() -> {
            MobLimitConfig.init();
            limitChecker = new MobLimitChecker();
        });
        LOGGER.info("MobLimiter initialized for Minecraft 1.20.1");
    }

    /**
     * Registers the /moblimit command and its subcommands.
     */
    @SubscribeEvent
    public void registerCommands(RegisterCommandsEvent event) {
        var dispatcher = event.getDispatcher();

        dispatcher.register(
                Commands.m_82127_("moblimit")
                        .requires(source -> source.m_6761_(2))  // Permission level 2 (ops)
                        .then(Commands.m_82127_("reload")
                                .executes(ctx -> {
                                    MobLimitConfig.reload();
                                    // Also reset our limit checker
                                    limitChecker = new MobLimitChecker();
                                    ctx.getSource().m_288197_(
                                            () -> Component.m_237113_("MobLimiter configuration reloaded"),
                                            false
                                    );
                                    return 1;
                                }))
                        .then(Commands.m_82127_("debug")
                                .executes(ctx -> {
                                    // Flips a single global flag shared by all levels and players.
                                    debugEnabled = !debugEnabled;
                                    ctx.getSource().m_288197_(
                                            () -> Component.m_237113_("Debug " + (debugEnabled ? "enabled" : "disabled")),
                                            false
                                    );
                                    LOGGER.info("Debug mode: {}", debugEnabled ? "enabled" : "disabled");
                                    return 1;
                                }))
                        .then(Commands.m_82127_("stats")
                                .executes(ctx -> {
                                    var level = ctx.getSource().m_81372_();
                                    // Only types that a mob line or an enabled group names are
                                    // listed, and chunks with none such are omitted.
                                    Map<LevelChunk, List<Mob>> chunkMobs = gatherMobStats(level);

                                    StringBuilder stats = new StringBuilder("Mob stats:\n");
                                    for (var entry : chunkMobs.entrySet()) {
                                        var chunk = entry.getKey();
                                        Map<EntityType<?>, Integer> counts = new HashMap<>();

                                        for (Mob mob : entry.getValue()) {
                                            counts.merge(mob.m_6095_(), 1, Integer::sum);
                                        }

                                        stats.append("Chunk ").append(chunk.m_7697_()).append(": ");
                                        counts.forEach((type, count) -> {
                                            stats.append(EntityType.m_20613_(type))
                                                    .append("=").append(count).append(" ");
                                        });
                                        stats.append("\n");
                                    }

                                    ctx.getSource().m_288197_(
                                            () -> Component.m_237113_(stats.toString()),
                                            false
                                    );
                                    return 1;
                                })));
    }

    /**
     * Scans the whole world border volume, which can be very large, and groups the mobs by their
     * chunk.
     */
    private Map<LevelChunk, List<Mob>> gatherMobStats(ServerLevel level) {
        Map<LevelChunk, List<Mob>> chunkMobs = new HashMap<>();
        if (level == null) return chunkMobs;

        // Get world border for level
        double borderSize = level.m_6857_().m_61959_();
        double centerX = level.m_6857_().m_6347_();
        double centerZ = level.m_6857_().m_6345_();

        // Area of interest based on world border
        AABB worldBounds = new AABB(
                centerX - borderSize/2, level.m_141937_(), centerZ - borderSize/2,
                centerX + borderSize/2, level.m_151558_(), centerZ + borderSize/2
        );

        // Get all mobs in the area
        List<Mob> allMobs = level.m_6443_(
                Mob.class, worldBounds,
                m -> m.m_6084_()
        );

        // Organize by chunk
        for (Mob mob : allMobs) {
            // Mobs named by no mob line or enabled group are left out; a mob line of 0 still
            // counts, so group limits reach that mob's chunks.
            if (MobLimitConfig.getMobLimit(mob.m_6095_()) < Integer.MAX_VALUE) {
                // Getting the chunk by block position may load it.
                LevelChunk chunk = level.m_46745_(mob.m_20183_());
                chunkMobs.computeIfAbsent(chunk, k -> new ArrayList<>()).add(mob);
            }
        }

        return chunkMobs;
    }

    /**
     * Listen for new entities joining the world.
     * This catches mobs spawned from natural spawning, spawner eggs, or other sources.
     */
    @SubscribeEvent
    public void onEntityJoin(EntityJoinLevelEvent event) {
        // Skip client-side processing
        if (event.getLevel().m_5776_()) return;

        if (!(event.getEntity() instanceof Mob mob)) return;
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;

        // Quick filter for mobs we track
        var entityType = mob.m_6095_();
        // Mobs named by no mob line or enabled group are never checked on join; a mob line of 0
        // still leaves its group limits checked.
        if (MobLimitConfig.getMobLimit(entityType) == Integer.MAX_VALUE) return;

        LevelChunk chunk = serverLevel.m_46745_(mob.m_20183_());

        // Log attempted spawns in debug mode
        if (debugEnabled) {
            LOGGER.debug("Entity {} attempting to join at {}",
                    EntityType.m_20613_(entityType), mob.m_20183_());
        }

        // Check if we can allow this spawn
        if (!limitChecker.canMobSpawn(mob, serverLevel, chunk, currentTick)) {
            // Cancelling keeps the mob out of the level entirely.
            event.setCanceled(true);
        }
    }

    /**
     * Server tick event to periodically check for and remove excess mobs.
     */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;

        // Increment the current tick counter
        tickCounter++;
        // This counter is separate from the server's own tick count and starts at zero when this
        // instance is created; it only paces cache refreshes.
        currentTick++;

        // Only check every second
        if (tickCounter < 20) return;
        tickCounter = 0;

        // For each world, check if mobs need to be trimmed
        for (var level : event.getServer().m_129785_()) {
            // Get all tracked mobs in the world, grouped by chunk
            Map<LevelChunk, List<Mob>> chunkMobs = gatherMobStats(level);

            // Process each chunk to enforce limits
            for (var entry : chunkMobs.entrySet()) {
                // Uses the checker's cache, which may be up to 100 ticks older than the fresh scan
                // that chose this chunk.
                limitChecker.enforceLimits(level, entry.getKey(), currentTick);
            }
        }
    }

    /**
     * Method to access debug status from other classes
     */
    public static boolean isDebugEnabled() {
        return debugEnabled;
    }
}
