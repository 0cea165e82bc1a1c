/*
 * Runs one CPU profile session at a time and turns the raw HookProfiler tables into named,
 * namespace-attributed rows. start() resets the session histograms and peaks in ServerMonitor,
 * GcMonitor and SystemMonitor, records chunk-counter baselines, and then enables the profiler.
 * stop() disables the profiler, gathers every table, histogram, counter and spike into one
 * immutable Snapshot, resolves table keys to ids, and only then clears the profiler data.
 * ServerMonitor drives the lifecycle: it calls checkAutoStop every tick, stop when the server is
 * stopping, and discardServerData once it has stopped. start, stop and discard are serialized on
 * the class lock, while the volatile fields let other threads read the state without locking.
 */
package com.privania.diag;

import com.privania.Cif3;
import com.privania.config.Cif3Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.registries.ForgeRegistries;

/** A CPU profile session. Keys of the {@link HookProfiler} tables are resolved
 *  to namespaced ids (mod attribution) when the session stops. */
public final class ProfileSession {

    private ProfileSession() {}

    /**
     * One resolved table row. namespace is "?" when the key could not be resolved, totalMs and
     * maxMs are in milliseconds, and avgUs is the mean in microseconds.
     */
    public record NamedRow(String name, String namespace, long count, double totalMs, double avgUs, double maxMs) {}

    /**
     * frames is null when no frame-meter session was running at stop. Each named list keeps the
     * order of StatTable.rows(), which is descending by total time.
     */
    public record Snapshot(
            long startEpochMs, long endEpochMs, String stopReason,
            List<NamedRow> entities, List<NamedRow> features, List<NamedRow> structurePieces,
            List<NamedRow> structureAttempts, List<NamedRow> structureStartsCreated,
            List<NamedRow> functions, List<NamedRow> worldgenStages,
            List<long[]> saves, Map<String, Long> threadGroupCpuNs,
            LatencyHistogram serverTicks, LatencyHistogram gcPauses, LatencyHistogram frames,
            long newChunks, long loadedChunks,
            long peakHeapBytes, double peakServerAllocMBps, String hookFault,
            List<ServerMonitor.ServerSpike> serverSpikes,
            List<FrameStats.FrameSpike> frameSpikes
    ) {
        /**
         * Floored at 1 ms so rates divided by the session length never divide by zero; a start and
         * end in the same millisecond give 0.001 s.
         */
        public double seconds() {
            return Math.max(0.001, (endEpochMs - startEpochMs) / 1000.0);
        }
    }

    /**
     * Written only under the class lock, but volatile so tick and command threads see start and
     * stop without taking the lock.
     */
    private static volatile boolean running;
    private static volatile long startEpochMs;
    /**
     * Chunk totals at start; stop subtracts them from the current totals to get per-session
     * counts.
     */
    private static long newChunksBase;
    private static long loadedChunksBase;
    /**
     * Result of the latest stopped session. It is kept until the next stop replaces it, and stop
     * returns it again when no session is running.
     */
    private static volatile Snapshot last;

    public static boolean running() {
        return running;
    }

    public static long startEpochMs() {
        return startEpochMs;
    }

    public static Snapshot last() {
        return last;
    }

    /** Start a session: reset the session aggregates and peaks, take the chunk
     *  baselines, and start the frame meter's session if available. A no-op
     *  when a session is already running. */
    public static synchronized void start() {
        if (running) {
            return;
        }
        // Resets happen before the baselines and the profiler start, so nothing recorded earlier
        // leaks into the session.
        ServerMonitor.session().reset();
        GcMonitor.resetSession();
        SystemMonitor.resetPeaks();
        if (Cif3Config.COMMON.threadCpuSampling.get()) {
            SystemMonitor.startThreadSampling();
        }
        if (FrameStats.available()) {
            FrameStats.startSession();
        }
        newChunksBase = ServerMonitor.newChunksTotal();
        loadedChunksBase = ServerMonitor.loadedChunksTotal();
        startEpochMs = System.currentTimeMillis();
        HookProfiler.begin();
        // Set last, so ServerMonitor only starts feeding the session histogram after every reset
        // and baseline is done.
        running = true;
        Cif3.LOG.info("[cif3] profile session started");
    }

    public static synchronized Snapshot stop(MinecraftServer server, String reason) {
        if (!running) {
            return last;
        }
        // The profiler is ended and running is cleared before anything is copied, so no new
        // samples reach the tables while the snapshot is built.
        HookProfiler.end();
        running = false;
        SystemMonitor.stopThreadSampling();
        // Captured before stopSession, so frame stats are included only when a frame session was
        // actually running.
        boolean frames = FrameStats.sessionRunning();
        FrameStats.stopSession();
        long end = System.currentTimeMillis();
        // A local copy, so the spike filters and the Snapshot share the same [start, end] window.
        long start = startEpochMs;
        // Chunk counts are deltas against the start baselines. Spikes come from the lifetime logs
        // and are kept only if they ended inside the window.
        Snapshot s = new Snapshot(
                start,
                end,
                reason,
                resolve(HookProfiler.ENTITIES, server),
                resolve(HookProfiler.FEATURES, server),
                resolve(HookProfiler.STRUCTURE_PIECES, server),
                resolve(HookProfiler.STRUCTURE_ATTEMPTS, server),
                resolve(HookProfiler.STRUCTURE_STARTS_CREATED, server),
                resolve(HookProfiler.FUNCTIONS, server),
                resolve(HookProfiler.WORLDGEN_STAGES, server),
                HookProfiler.SAVES.snapshot(),
                SystemMonitor.groupCpuNs(),
                ServerMonitor.session().copy(),
                GcMonitor.sessionPauses().copy(),
                frames ? FrameStats.session().copy() : null,
                ServerMonitor.newChunksTotal() - newChunksBase,
                ServerMonitor.loadedChunksTotal() - loadedChunksBase,
                SystemMonitor.peakHeapUsed(),
                SystemMonitor.peakServerAllocMBps(),
                HookProfiler.fault(),
                within(ServerMonitor.spikes().snapshot(), start, end),
                withinFrames(FrameStats.spikes().snapshot(), start, end)
        );
        last = s;
        // Cleared only after resolve has copied every table into the snapshot.
        HookProfiler.clearData();
        Cif3.LOG.info("[cif3] profile session stopped ({}), {} s", reason,
                String.format("%.0f", s.seconds()));
        return s;
    }

    /** Stops the session once it exceeds the configured length cap; called
     *  every server tick. */
    static void checkAutoStop(MinecraftServer server) {
        if (!running) {
            return;
        }
        // The cap is given in minutes; 30 gives 1,800,000 ms, and the first tick past it stops the
        // session. This check runs without the lock, but stop re-checks running under the lock, so
        // a race still produces only one result.
        long limit = Cif3Config.COMMON.maxProfileMinutes.get() * 60_000L;
        if (System.currentTimeMillis() - startEpochMs > limit) {
            stop(server, "time limit (diagnostics.max_profile_minutes)");
        }
    }

    /** Server stop: drop any in-flight session without a result card. */
    static synchronized void discardServerData() {
        // Same teardown as stop, but no Snapshot is built, so last keeps the previous result.
        if (running) {
            HookProfiler.end();
            running = false;
            SystemMonitor.stopThreadSampling();
            FrameStats.stopSession();
        }
        // Runs even when no session was active, so profiler data never carries over into the next
        // server start.
        HookProfiler.clearData();
    }

    /**
     * Keeps spikes whose end time falls in the closed window [a, b]; a spike that started before a
     * but ended after it is included.
     */
    private static List<ServerMonitor.ServerSpike> within(List<ServerMonitor.ServerSpike> all, long a, long b) {
        List<ServerMonitor.ServerSpike> out = new ArrayList<>();
        for (ServerMonitor.ServerSpike s : all) {
            if (s.endEpochMs() >= a && s.endEpochMs() <= b) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * Same closed-window filter as within, applied to frame spikes.
     */
    private static List<FrameStats.FrameSpike> withinFrames(List<FrameStats.FrameSpike> all, long a, long b) {
        List<FrameStats.FrameSpike> out = new ArrayList<>();
        for (FrameStats.FrameSpike s : all) {
            if (s.endEpochMs() >= a && s.endEpochMs() <= b) {
                out.add(s);
            }
        }
        return out;
    }

    private static List<NamedRow> resolve(StatTable table, MinecraftServer server) {
        Optional<Registry<PlacedFeature>> features = Optional.empty();
        Optional<Registry<Structure>> structures = Optional.empty();
        // Without a server, both optional registries stay empty, so placed-feature and structure
        // keys fall through to the unresolved labels below.
        if (server != null) {
            features = server.m_206579_().m_6632_(Registries.f_256988_);
            structures = server.m_206579_().m_6632_(Registries.f_256944_);
        }
        List<NamedRow> out = new ArrayList<>();
        for (StatTable.Row r : table.rows()) {
            ResourceLocation id = null;
            Object k = r.key();
            // Entity types resolve through the Forge entity registry, and ResourceLocation keys
            // are used as they are.
            if (k instanceof EntityType<?> t) {
                id = ForgeRegistries.ENTITY_TYPES.getKey(t);
            } else if (k instanceof PlacedFeature pf) {
                id = features.map(reg -> reg.m_7981_(pf)).orElse(null);
                // A placed feature missing from the registry is tried through its configured
                // feature's key. If that key exists, the row is named "<inline> " plus the key,
                // and the generic path is skipped.
                if (id == null) {
                    Optional<ResourceKey<ConfiguredFeature<?, ?>>> cf = pf.f_191775_().m_203543_();
                    if (cf.isPresent()) {
                        out.add(row("<inline> " + cf.get().m_135782_(), cf.get().m_135782_().m_135827_(), r));
                        continue;
                    }
                }
            } else if (k instanceof Structure st) {
                id = structures.map(reg -> reg.m_7981_(st)).orElse(null);
            } else if (k instanceof ResourceLocation rl) {
                id = rl;
            }
            if (id != null) {
                out.add(row(id.toString(), id.m_135827_(), r));
            } else {
                // Unresolved keys: a String is shown as itself, the overflow row keeps its own
                // label, and anything else shows its class name.
                String name = k instanceof String str ? str
                        : (k == StatTable.OVERFLOW ? k.toString()
                        : "<unregistered " + k.getClass().getSimpleName() + ">");
                out.add(row(name, "?", r));
            }
        }
        return out;
    }

    private static NamedRow row(String name, String ns, StatTable.Row r) {
        return new NamedRow(name, ns, r.count(), r.totalMs(), r.avgUs(), r.maxMs());
    }
}
