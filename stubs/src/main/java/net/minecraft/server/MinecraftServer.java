// Stand-in for Minecraft's MinecraftServer (the host is not served by a registry here).
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import org.slf4j.Logger;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

/** The logical server: its levels, commands and the 20 TPS tick loop on the "Server thread". */
public abstract class MinecraftServer implements Runnable {

    public static final Logger LOGGER = LogUtils.getLogger();
    private static final long TICK_NS = 50_000_000L;
    private static final long SEED = 20_230_612L;

    private final Path worldPath;
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final ServerFunctionManager functions = new ServerFunctionManager(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    protected final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private Commands commands;
    private Thread thread;
    private volatile boolean running = true;
    private int tickCount;

    protected MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
        // World generation content: placed features and structures in two namespaces, and one
        // placed feature built inline around a named configured feature.
        MappedRegistry<PlacedFeature> placed = new MappedRegistry<>(Registries.f_256988_);
        MappedRegistry<Structure> structures = new MappedRegistry<>(Registries.f_256944_);
        registryAccess.add(placed);
        registryAccess.add(structures);
        var configured = ResourceKey.<ConfiguredFeature<?, ?>>createRegistryKey(new ResourceLocation("worldgen/configured_feature"));
        List<PlacedFeature> features = new ArrayList<>();
        for (String[] f : new String[][] {{"minecraft:ore_iron", "6", "40"}, {"minecraft:trees_plains", "3", "120"},
                {"examplemod:glowing_rocks", "2", "300"}}) {
            PlacedFeature pf = new PlacedFeature(new Holder<>(new ConfiguredFeature<>(Integer.parseInt(f[2])), null),
                    Integer.parseInt(f[1]));
            placed.register(new ResourceLocation(f[0]), pf);
            features.add(pf);
        }
        features.add(new PlacedFeature(new Holder<>(new ConfiguredFeature<>(60),
                ResourceKey.m_135785_(configured, new ResourceLocation("minecraft:flower_default"))), 2));
        List<StructureSet.StructureSelectionEntry> entries = new ArrayList<>();
        for (String[] s : new String[][] {{"minecraft:village_plains", "12", "8"}, {"minecraft:pillager_outpost", "20", "3"},
                {"examplemod:ruined_tower", "6", "2"}}) {
            Holder<Structure> h = structures.register(new ResourceLocation(s[0]),
                    new Structure(Integer.parseInt(s[1]), Integer.parseInt(s[2])));
            entries.add(new StructureSet.StructureSelectionEntry(h, 1));
        }
        // The seed is a fixed constant in this stub, whereas the real server takes it from the
        // world's generation settings.
        ChunkGeneratorStructureState state = new ChunkGeneratorStructureState(SEED, new RandomState(SEED),
                List.of(new StructureSet(entries)));
        // Only the overworld is created here, while vanilla also creates the nether and the end
        // levels.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, worldPath, new ChunkGenerator(features), state));
    }

    public void start() {
        thread = new Thread(this, "Server thread");
        thread.start();
    }

    public void join() throws InterruptedException {
        thread.join();
    }

    @Override
    public void run() {
        try {
            commands = new Commands(this);
            MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
            LOGGER.info("Done! For help, type \"help\"");
            long next = System.nanoTime();
            while (running) {
                tick();
                next += TICK_NS;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    LockSupport.parkNanos(wait);
                } else {
                    next = System.nanoTime();
                }
            }
        } catch (Throwable t) {
            LOGGER.error("Encountered an unexpected exception", t);
        } finally {
            LOGGER.info("Stopping server");
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
            saveEverything(false, true, true);
            MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        }
    }

    private void tick() {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
        tickConnections();
        if (tickCount % 6000 == 0) {
            saveEverything(true, false, false);
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** Sends the players what they see; a dedicated server here has no connections. */
    protected void tickConnections() {
    }

    /** Queues a task for the start of the next tick. */
    public void execute(Runnable task) {
        // This stub always queues the task, even when it is called on the server thread, whereas
        // vanilla's execute runs the task at once in that case.
        tasks.add(task);
    }

    public void halt() {
        running = false;
    }

    /** Saves every level. */
    public boolean saveEverything(boolean suppressLog, boolean flush, boolean force) {
        // This stub ignores flush and force, whereas vanilla uses flush to wait for chunk writes
        // to reach disk and force to save levels even when saving is turned off.
        for (ServerLevel level : levels.values()) {
            if (!suppressLog) {
                LOGGER.info("Saving chunks for level '{}'", level.m_46472_().m_135782_());
            }
            level.save();
        }
        return true;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerFunctionManager getFunctions() {
        return functions;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    /** A command source for {@code output} at 0,0,0 in the overworld. */
    public CommandSourceStack createCommandSourceStack(CommandSource output, int permissionLevel, ServerPlayer player) {
        // Vanilla's server command source sits at the overworld spawn point, not at 0,0,0 as in
        // this stub.
        return new CommandSourceStack(output, Vec3.ZERO, overworld(), permissionLevel, this, player);
    }

    /** isSingleplayerOwner(profile). */
    public abstract boolean m_7779_(GameProfile profile);

    /** isDedicatedServer(). */
    public abstract boolean m_6982_();

    /** getPlayerCount(). */
    public int m_7416_() {
        return players.size();
    }

    /** getRunningThread(). */
    public Thread m_6304_() {
        return thread;
    }

    /** getWorldPath(resource). */
    public Path m_129843_(LevelResource resource) {
        return worldPath.resolve(resource.id()).normalize();
    }

    /** getLevel(dimension): null when there is no such dimension. */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** registryAccess(). */
    public RegistryAccess m_206579_() {
        return registryAccess;
    }
}
