/*
 * Hosts the mob limiter mod in one in-memory overworld and turns console lines into game actions.
 * The constructor points the mod loading context at the config folder and constructs MobLimiter.
 * It then posts common setup to MobLimiter's static handlers on a fresh mod bus, and posts command
 * registration on the Forge bus so this dispatcher holds the mod's commands. handle sends each
 * line one of three ways: summon adds a Mob through the level, and listeners to the join event may
 * cancel it; tick posts server tick events; anything else runs in the dispatcher as a permission-4
 * console source.
 */
package net.cynetra.moblimiter.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.cynetra.moblimiter.MobLimiter;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Does the game's part for the mod on the stand-in host in stubs/: loads it, runs an overworld and
 * takes console lines.
 */
public class ExampleServer {
    public final ServerLevel overworld = new ServerLevel();
    public final MinecraftServer server = new MinecraftServer(overworld);
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Loads the mod, its config kept in configDir, and registers its commands, as Forge would.
     */
    public ExampleServer(Path configDir) {
        // Set first because FirstStartTest finds moblimiter.toml written into this folder by the
        // constructor, so the folder must be in place before the mod is built and set up.
        ModLoadingContext.get().configDir = configDir;
        new MobLimiter();
        EventBus modBus = new EventBus();
        // Registering the class rather than an instance subscribes its static handlers, which is
        // how FMLCommonSetupEvent reaches the mod.
        modBus.register(MobLimiter.class);
        modBus.post(new FMLCommonSetupEvent());
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    /**
     * Runs one console line: summon, tick, or a command run as the console; returns what it printed.
     */
    public String handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].equals("summon")) {
                return summon(words);
            }
            if (words[0].equals("tick")) {
                if (words.length != 2) return "Usage: tick <n>";
                // A non-number throws NumberFormatException, which becomes an Error reply below;
                // zero or a negative count runs no ticks.
                int ticks = Integer.parseInt(words[1]);
                // Each tick posts START then END, so "tick 100" posts 200 events.
                for (int i = 0; i < ticks; i++) {
                    MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
                    MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
                }
                return "Ran " + ticks + " ticks; " + overworld.entities.size() + " mobs in the overworld";
            }
            StringBuilder reply = new StringBuilder();
            // The leading slash is dropped so /moblimit stats and moblimit stats run alike; every
            // message the command sends is appended to reply.
            dispatcher.execute(line.trim().replaceFirst("^/", ""),
                    new CommandSourceStack(overworld, 4, text -> reply.append(text.getString())));
            return reply.toString().strip();
        } catch (CommandSyntaxException | RuntimeException e) {
            return "Error: " + e.getMessage();
        }
    }

    private String summon(String[] words) {
        if (words.length != 5) return "Usage: summon <entity id> <x> <y> <z>";
        // Null for an id with a character a resource location may not hold, such as
        // minecraft:Zombie, which then gets the unknown-entity reply.
        ResourceLocation id = ResourceLocation.m_135820_(words[1]);
        EntityType<?> type = id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
        if (type == null) return "Error: unknown entity " + words[1];
        BlockPos pos = new BlockPos(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
        // False when a listener canceled the join event, which is how a refused spawn shows here.
        boolean joined = overworld.addFreshEntity(new Mob(type, pos));
        // For example "Summoned minecraft:cow at BlockPos[x=0, y=64, z=0]".
        return (joined ? "Summoned " : "Refused ") + id + " at " + pos;
    }

    public static void main(String[] args) throws IOException {
        Configurator.setRootLevel(Level.INFO);
        Configurator.setLevel("net.cynetra.moblimiter", Level.DEBUG);
        ExampleServer example = new ExampleServer(Path.of("config"));
        System.out.println("Server started. Type summon <id> <x> <y> <z>, tick <n>, /moblimit reload|debug|stats, or stop");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null && !line.trim().equals("stop"); line = console.readLine()) {
            if (!line.isBlank()) System.out.println(example.handle(line));
        }
    }
}
