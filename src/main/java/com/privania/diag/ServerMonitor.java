/*
 * Times every server tick by pairing a highest-priority START handler with a lowest-priority END
 * handler, so the measured span encloses the other tick listeners. Each completed tick goes into a
 * lifetime histogram and a ring of recent durations. It also goes into the session histogram while
 * ProfileSession runs, and into a bounded spike log when it reaches the configured threshold,
 * together with HookProfiler's per-tick stage times and chunk counts. Chunk-load events feed two
 * atomic counters, which are read both for per-tick deltas and for ProfileSession's baselines.
 * Server start resets the lifetime state, stopping finishes an active session, and stopped
 * discards profiler data and any pending tick start.
 */
package com.privania.diag;

import com.privania.Cif3;
import com.privania.config.Cif3Config;
import com.privania.module.ModuleManager;
import com.privania.pregen.PregenManager;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Passive server-tick monitor: one {@link System#nanoTime()} pair per tick.
 *  Keeps a lifetime + session histogram of tick durations, a bounded spike
 *  list (ticks over the configured threshold, with the stage split from
 *  {@link HookProfiler} and the chunk/pregen counters), and a ring of the
 *  most recent tick durations for the rolling mean and max. */
public final class ServerMonitor {

    private ServerMonitor() {}

    /**
     * Module gate checked at tick end; while it is off, ticks are timed but nothing is recorded.
     */
    private static boolean on() {
        return ModuleManager.enabled(com.privania.module.Module.SERVER_MONITOR);
    }

    /**
     * players and pregenInFlight are sampled when the spike is recorded; profiling copies
     * HookProfiler's active flag at that moment.
     */
    public record ServerSpike(
            long endEpochMs, double durationMs,
            double entityMs, double functionMs, double saveMs,
            long newChunks, long loadedChunks,
            int pregenInFlight, int players, boolean profiling
    ) {}

    private static final LatencyHistogram LIFETIME = new LatencyHistogram();
    private static final LatencyHistogram SESSION = new LatencyHistogram();
    private static final BoundedLog<ServerSpike> SPIKES = new BoundedLog<>(200);

    /**
     * At Minecraft's 20 ticks per second, 1200 entries span about one minute.
     */
    private static final int RING = 1200;
    private static final float[] recentMs = new float[RING];
    /**
     * ringNext is the slot the next tick writes to. ringSize grows to RING and then stays there
     * while older entries are overwritten.
     */
    private static int ringNext;
    private static int ringSize;

    private static final AtomicLong newChunksTotal = new AtomicLong();
    private static final AtomicLong loadedChunksTotal = new AtomicLong();
    /**
     * Chunk totals at tick START, so a spike reports only the chunks counted during its own tick.
     */
    private static long tickNewChunksBase;
    private static long tickLoadedChunksBase;

    /**
     * -1 means no tick is in progress. onTickEnd ignores an END without a matching START, such as
     * the first END after a server stop.
     */
    private static long tickStartNs = -1L;
    private static long serverStartEpochMs;
    private static long tickCount;

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent e) {
        // Reset under the class lock because onTickEnd and the read methods take the same lock;
        // the atomic chunk counters are reset outside it.
        synchronized (ServerMonitor.class) {
            LIFETIME.reset();
            SPIKES.clear();
            ringSize = 0;
            ringNext = 0;
            tickCount = 0;
            serverStartEpochMs = System.currentTimeMillis();
        }
        newChunksTotal.set(0);
        loadedChunksTotal.set(0);
        SystemMonitor.setServerThread(e.getServer().m_6304_());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent e) {
        // Finish an active profile session before the server shuts down.
        if (ProfileSession.running()) {
            // Stopping here, while the server is still up, produces a resolved result;
            // discardServerData would otherwise drop the session.
            ProfileSession.stop(e.getServer(), "server stopping");
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent e) {
        ProfileSession.discardServerData();
        SystemMonitor.setServerThread(null);
        tickStartNs = -1L;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTickStart(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.START) {
            return;
        }
        HookProfiler.onServerTickStart();
        // Stage totals are zeroed at START so a spike reports only the time spent in this tick.
        HookProfiler.tickEntityNanos = 0L;
        HookProfiler.tickFunctionNanos = 0L;
        HookProfiler.tickSaveNanos = 0L;
        tickNewChunksBase = newChunksTotal.get();
        tickLoadedChunksBase = loadedChunksTotal.get();
        // Taken last, so the setup work above is not counted in the tick duration.
        tickStartNs = System.nanoTime();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTickEnd(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || tickStartNs < 0L) {
            return;
        }
        long ns = System.nanoTime() - tickStartNs;
        // Cleared before the module check, so a repeated END cannot measure the same tick twice.
        tickStartNs = -1L;
        // Returning here also skips checkAutoStop, so the session length cap is enforced only
        // while this module is enabled.
        if (!on()) {
            return;
        }
        double ms = ns / 1e6;
        synchronized (ServerMonitor.class) {
            LIFETIME.record(ns);
            recentMs[ringNext] = (float) ms;
            // After 1200 ticks, ringNext wraps to 0 and overwrites the oldest entry.
            ringNext = (ringNext + 1) % RING;
            if (ringSize < RING) {
                ringSize++;
            }
            tickCount++;
        }
        if (ProfileSession.running()) {
            SESSION.record(ns);
        }
        // An inclusive comparison: a 50.0 ms tick against a 50 ms threshold counts as a spike.
        if (ms >= Cif3Config.COMMON.serverSpikeThresholdMs.get()) {
            recordSpike(e.getServer(), ms);
        }
        ProfileSession.checkAutoStop(e.getServer());
    }

    private static void recordSpike(MinecraftServer server, double ms) {
        // The chunk fields are growth since this tick's START baselines, and the stage times are
        // HookProfiler's totals accumulated since START.
        ServerSpike s = new ServerSpike(
                System.currentTimeMillis(),
                ms,
                HookProfiler.tickEntityNanos / 1e6,
                HookProfiler.tickFunctionNanos / 1e6,
                HookProfiler.tickSaveNanos / 1e6,
                newChunksTotal.get() - tickNewChunksBase,
                loadedChunksTotal.get() - tickLoadedChunksBase,
                PregenManager.inFlight(),
                server.m_7416_(),
                HookProfiler.active
        );
        SPIKES.add(s);
        if (Cif3Config.COMMON.logSpikes.get()) {
            Cif3.LOG.info("[cif3] server tick spike {} ms (entities {} ms, functions {} ms, save {} ms, new chunks {}, loaded chunks {})",
                    String.format("%.1f", ms),
                    String.format("%.1f", s.entityMs()),
                    String.format("%.1f", s.functionMs()),
                    String.format("%.1f", s.saveMs()),
                    s.newChunks(), s.loadedChunks());
        }
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load e) {
        // Skips events with a null level or where m_5776_ is true. The rest count as new when
        // freshly generated, otherwise as loaded.
        if (e.getLevel() == null || e.getLevel().m_5776_()) {
            return;
        }
        if (e.isNewChunk()) {
            newChunksTotal.incrementAndGet();
        } else {
            loadedChunksTotal.incrementAndGet();
        }
    }

    // ------------------------------------------------------------------
    //  Reads
    // ------------------------------------------------------------------

    /** Mean tick duration over the most recent {@code n} ticks (clamped); -1 when empty. */
    public static synchronized double recentMeanMs(int n) {
        // Walks backward from the newest entry. With ringNext 3 and count 5, it reads slots 2, 1,
        // 0, 1199 and 1198; asking for more ticks than are stored clamps to ringSize.
        int count = Math.min(n, ringSize);
        if (count == 0) {
            return -1;
        }
        double sum = 0;
        for (int i = 1; i <= count; i++) {
            sum += recentMs[(ringNext - i + RING) % RING];
        }
        return sum / count;
    }

    /** Worst tick duration over the most recent {@code n} ticks. */
    public static synchronized double recentMaxMs(int n) {
        // Returns 0 rather than -1 when nothing is recorded, unlike recentMeanMs.
        int count = Math.min(n, ringSize);
        double max = 0;
        for (int i = 1; i <= count; i++) {
            max = Math.max(max, recentMs[(ringNext - i + RING) % RING]);
        }
        return max;
    }

    public static LatencyHistogram lifetime() {
        return LIFETIME;
    }

    public static LatencyHistogram session() {
        return SESSION;
    }

    public static BoundedLog<ServerSpike> spikes() {
        return SPIKES;
    }

    public static long newChunksTotal() {
        return newChunksTotal.get();
    }

    public static long loadedChunksTotal() {
        return loadedChunksTotal.get();
    }

    public static long serverStartEpochMs() {
        return serverStartEpochMs;
    }

    public static synchronized long tickCount() {
        return tickCount;
    }
}
