/*
 * Runs one chunk pregeneration task at a time on the server thread's tick loop. The start and stop
 * events restore and persist the task, and the command methods change its status. Each tick,
 * chunks that have loaded move from the in-flight map to a held keepalive queue, and those that
 * never load time out. New tickets are then issued, first from the retry queue and then from the
 * tile walk, within a budget set by the workload controller and a per-tick cap. Every collection
 * here is static and shared, and `save` writes both in-flight and retry keys as the task's pending
 * list, so it must run before those collections are cleared.
 */
package com.privania.pregen;

import com.privania.Cif3;
import com.privania.config.Cif3Config;
import com.privania.diag.GcMonitor;
import com.privania.diag.ServerMonitor;
import com.privania.diag.SystemMonitor;
import com.privania.module.Module;
import com.privania.module.ModuleManager;

import it.unimi.dsi.fastutil.longs.Long2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Comparator;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Background chunk pregeneration: walks {@link TileOrder} and loads each chunk to FULL through a
 * dedicated ticket type on the server's own chunk cache.
 */
public final class PregenManager {

    /**
     * The ticket value is the chunk position itself, compared by its packed long, so each add is
     * undone by a remove with the same position and level 0.
     */
    public static final TicketType<ChunkPos> TICKET =
            TicketType.m_9462_("cif3_pregen", Comparator.comparingLong(ChunkPos::m_45588_));

    /**
     * How many completed chunks keep their tickets while running; once `held` grows past this, the
     * oldest are released first.
     */
    static final int RETAIN = 320;
    /**
     * A chunk that has not loaded this long after its ticket was added is counted as failed and
     * its ticket removed.
     */
    static final long CHUNK_TIMEOUT_MS = 180_000;

    private static PregenState state;
    private static ServerLevel level;
    private static Path stateFile;

    /**
     * Packed chunk key mapped to the millisecond time its ticket was added; the linked map keeps
     * insertion order, so `firstLongKey` gives the oldest entry.
     */
    private static final Long2LongLinkedOpenHashMap inFlight = new Long2LongLinkedOpenHashMap();
    /**
     * Keys of loaded chunks whose tickets are still held, oldest first.
     */
    private static final ArrayDeque<Long> held = new ArrayDeque<>();
    /**
     * Keys to re-ticket before the walk continues: pending chunks from the saved file, or chunks
     * in flight when a tick failed.
     */
    private static final ArrayDeque<Long> retry = new ArrayDeque<>();

    private static WorkloadController controller;
    private static long lastControlMs;
    private static long lastSaveMs;
    private static long lastActiveTickMs;
    private static String waitingReason = "";
    /**
     * One `{timeMs, completed}` sample per control cycle, capped at 30, so about the last 30
     * seconds.
     */
    private static final ArrayDeque<long[]> rate = new ArrayDeque<>();
    /**
     * Copy of `inFlight.size()` refreshed after each change and read through `inFlight()`.
     */
    private static volatile int inFlightCount;

    private PregenManager() {}

    public static int inFlight() {
        return inFlightCount;
    }

    public static int held() {
        return held.size();
    }

    public static PregenState state() {
        return state;
    }

    public static WorkloadController controller() {
        return controller;
    }

    public static String waitingReason() {
        return waitingReason;
    }

    /**
     * Server start: restore the saved task. A task that was RUNNING is only resumed automatically
     * when {@code pregen.auto_resume_after_restart} is set AND the module is enabled; otherwise it stays paused
     * so that nothing generates without an explicit {@code /cif3 pregen resume}.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent e) {
        MinecraftServer server = e.getServer();
        // The task file lives at `<world>/cif3/pregen.json`; `save` writes nothing until this path
        // is set.
        stateFile = server.m_129843_(LevelResource.f_78182_).resolve("cif3").resolve("pregen.json");
        // Static fields outlive one server run, so leftovers from an earlier run are cleared
        // before anything is restored.
        state = null;
        level = null;
        inFlight.clear();
        held.clear();
        retry.clear();
        inFlightCount = 0;
        try {
            PregenState s = PregenState.read(stateFile);
            // Only RUNNING or PAUSED tasks come back; a DONE or STOPPED file leaves `state` null,
            // so `start` can begin a new task at once.
            if (s == null || (s.status != PregenState.Status.RUNNING
                    && s.status != PregenState.Status.PAUSED)) {
                return;
            }
            // The dimension is stored as a string id; if no level matches it, the task is not
            // loaded.
            ServerLevel l = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                    new ResourceLocation(s.dimension)));
            if (l == null) {
                return;
            }
            boolean resume = s.status == PregenState.Status.RUNNING
                    && Cif3Config.COMMON.pregenAutoResume.get()
                    && ModuleManager.enabled(Module.PREGEN);
            s.status = resume ? PregenState.Status.RUNNING : PregenState.Status.PAUSED;
            state = s;
            level = l;
            // Saved pending chunks are only queued here; the tick loop tickets them first, within
            // the normal budget.
            for (long p : s.pending) {
                retry.addLast(p);
            }
            newController();
            Cif3.LOG.info("[cif3] pregen task found ({} r={} at {}, {}%): {}",
                    s.dimension, s.radius, s.centerX + "," + s.centerZ,
                    String.format("%.1f", s.progress() * 100.0),
                    resume ? "resumed" : "paused, use /cif3 pregen resume");
        } catch (Exception ex) {
            // A read or parse failure leaves no task loaded.
            Cif3.LOG.warn("[cif3] could not read {}: {}", stateFile, ex.toString());
        }
    }

    /** Server stop: persist the task and release all tickets. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent e) {
        if (state == null) {
            return;
        }
        PregenState.Status was = state.status;
        // Saving before the release matters: `releaseAllTickets` empties `inFlight` and `retry`,
        // which `save` records as the pending list to reissue after restart.
        save();
        releaseAllTickets();
        state.status = was;
        state = null;
        level = null;
    }

    // ----- commands -----------------------------------------------------------------------

    /** Start (or refuse to start) a pregeneration task. Returns an error message, or null. */
    public static String start(ServerLevel l, int centerX, int centerZ, int radius) {
        if (!ModuleManager.enabled(Module.PREGEN)) {
            return "pregen module is disabled: " + ModuleManager.decision(Module.PREGEN).reason();
        }
        // A finished or stopped task does not block a new one; it is replaced below.
        if (state != null && (state.status == PregenState.Status.RUNNING
                || state.status == PregenState.Status.PAUSED)) {
            return "a pregen task already exists (" + state.status
                    + "); use /cif3 pregen stop first";
        }
        int max = Cif3Config.COMMON.pregenMaxRadius.get();
        // Radius 0 is allowed and covers the single center chunk.
        if (radius < 0 || radius > max) {
            return "radius must be 0.." + max + " chunks (pregen.max_radius)";
        }
        if (state != null) {
            // STOPPED/DONE from before: release whatever tickets it still held.
            releaseAllTickets();
        }
        // Queued keys from the previous task must not be issued for the new one.
        retry.clear();
        PregenState s = new PregenState();
        s.dimension = l.m_46472_().m_135782_().toString();
        s.centerX = centerX;
        s.centerZ = centerZ;
        s.radius = radius;
        s.startedEpochMs = System.currentTimeMillis();
        s.order = PregenState.ORDER;
        s.status = PregenState.Status.RUNNING;
        state = s;
        level = l;
        // Old samples would mix the previous task's completed counts into `chunksPerSecond`.
        rate.clear();
        newController();
        save();
        Cif3.LOG.info("[cif3] pregen started: {} center {},{} radius {} ({} chunks)",
                s.dimension, centerX, centerZ, radius, s.total());
        return null;
    }

    /**
     * Pausing keeps the tickets; the tick loop still polls in-flight chunks and releases held
     * tickets once none are left in flight.
     */
    public static String pause() {
        if (state == null || state.status != PregenState.Status.RUNNING) {
            return "no running pregen task";
        }
        state.status = PregenState.Status.PAUSED;
        save();
        return null;
    }

    public static String resume() {
        if (state == null) {
            return "no pregen task to resume";
        }
        if (state.status != PregenState.Status.PAUSED) {
            return "pregen task is " + state.status;
        }
        if (!ModuleManager.enabled(Module.PREGEN)) {
            return "pregen module is disabled: " + ModuleManager.decision(Module.PREGEN).reason();
        }
        state.status = PregenState.Status.RUNNING;
        // Clearing the samples keeps the paused interval out of the rate, and a fresh controller
        // starts again at one ticket when adaptive.
        rate.clear();
        newController();
        save();
        return null;
    }

    /** Cancel the task: releases every ticket the pregenerator holds and keeps the progress. */
    public static String stop() {
        if (state == null || state.status == PregenState.Status.DONE
                || state.status == PregenState.Status.STOPPED) {
            return "no active pregen task";
        }
        // The in-flight and retry lists are emptied first, so the saved pending list is empty
        // while the counters and `nextIndex` stay.
        releaseAllTickets();
        state.status = PregenState.Status.STOPPED;
        save();
        return null;
    }

    // ----- tick loop ------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        // Runs once per server tick, after the tick's own work.
        if (e.phase != TickEvent.Phase.END || state == null || level == null) {
            return;
        }
        try {
            tick(e.getServer());
        } catch (Throwable t) {
            // Errors must not crash the server: pause, release all tickets, and log the cause.
            Cif3.LOG.error("[cif3] pregen error; task paused and all cif3 tickets released", t);
            // Chunks still in flight or queued go back to the retry queue, so a resume issues them.
            ArrayDeque<Long> pending = new ArrayDeque<>(inFlight.keySet());
            // The keys must be copied before `releaseAllTickets`, because it clears `retry` as
            // well.
            pending.addAll(retry);
            releaseAllTickets();
            retry.addAll(pending);
            if (state != null) {
                state.status = PregenState.Status.PAUSED;
                save();
            }
        }
    }

    private static void tick(MinecraftServer server) {
        ServerChunkCache cache = level.m_7726_();
        long now = System.currentTimeMillis();

        // Polling comes before the status check, so a paused or stopped task still counts
        // completions and timeouts of chunks already ticketed.
        pollInFlight(cache, now);

        if (state.status != PregenState.Status.RUNNING) {
            // While not running, held tickets are released only after every in-flight chunk has
            // finished or timed out.
            if (inFlight.isEmpty()) releaseHeld(cache, 0);
            waitingReason = state.status.name().toLowerCase();
            return;
        }

        // Trim the keepalive behind us before deciding how many new tickets to add.
        releaseHeld(cache, RETAIN);

        // Only gaps under one second count as active time, so a pause, downtime or a long stall
        // adds nothing; `newController` resets the mark so a resumed task starts counting cleanly.
        if (now - lastActiveTickMs < 1000) {
            state.activeMillis += now - lastActiveTickMs;
        }
        lastActiveTickMs = now;

        // The controller is sampled about once a second with the mean tick time over 100 ticks,
        // the heap fraction and the longest GC pause in 5 s.
        if (now - lastControlMs >= 1000) {
            lastControlMs = now;
            controller.update(new WorkloadController.Sample(
                    ServerMonitor.recentMeanMs(100),
                    SystemMonitor.heapFraction(),
                    GcMonitor.recentMaxPauseMs(5000)));
            rate.addLast(new long[] {now, state.completed});
            while (rate.size() > 30) rate.removeFirst();
        }
        // Periodic save every 30 s, so a crash loses at most that much progress.
        if (now - lastSaveMs >= 30_000) {
            save();
        }

        // When the option is set and the server reports a count above zero, nothing new is issued,
        // but polling and held trimming above still run.
        if (Cif3Config.COMMON.pregenOnlyWhenNoPlayers.get() && server.m_7416_() > 0) {
            waitingReason = "waiting: players online (pregen.only_when_no_players)";
            return;
        }
        waitingReason = "";

        // Example: per-tick cap 8, allowed 20, in flight 15 gives min(8, 5) = 5. If the controller
        // drops below the in-flight count, the budget is negative and neither loop runs.
        int budget = Math.min(Cif3Config.COMMON.pregenMaxNewPerTick.get(),
                controller.allowed() - inFlight.size());
        long domain = state.domain();

        // Retry queue first (chunks that were still pending at the last save).
        while (budget > 0 && !retry.isEmpty()) {
            long key = retry.pollFirst();
            // A key already in flight is dropped without using budget.
            if (inFlight.containsKey(key)) continue;
            ChunkPos pos = new ChunkPos(key);
            cache.m_8387_(TICKET, pos, 0, pos);
            inFlight.put(key, now);
            budget--;
        }

        // Then the tile walk itself: cells outside the world border are counted and skipped;
        // cells outside the square or the border are bounded per tick so they cannot stall.
        int skips = 0;
        // The skip cap bounds one tick's work: a tile lying wholly outside the square yields 1024
        // nulls, and cells outside the border are skipped too, all consuming no budget, so
        // without the cap a large run of them could stretch a single tick.
        while (budget > 0 && state.nextIndex < domain && skips < 8192) {
            // The index advances even for null cells and border skips, so a saved `nextIndex`
            // never revisits them.
            int[] off = TileOrder.offset(state.radius, state.nextIndex++);
            if (off == null) {
                skips++;
                continue;
            }
            ChunkPos pos = new ChunkPos(state.centerX + off[0], state.centerZ + off[1]);
            // Cells beyond the world border at issue time count toward progress through
            // `skippedOutsideBorder`, not `completed`.
            if (!level.m_6857_().m_61927_(pos)) {
                state.skippedOutsideBorder++;
                skips++;
                continue;
            }
            cache.m_8387_(TICKET, pos, 0, pos);
            inFlight.put(pos.m_45588_(), now);
            budget--;
        }

        inFlightCount = inFlight.size();

        // The task is done only when the walk has ended and nothing is in flight or queued for
        // retry.
        if (state.nextIndex >= domain && inFlight.isEmpty() && retry.isEmpty()) {
            releaseHeld(cache, 0);
            state.status = PregenState.Status.DONE;
            save();
            Cif3.LOG.info("[cif3] pregen finished: {} chunks generated/loaded, {} failed, {} outside world border",
                    state.completed, state.failed, state.skippedOutsideBorder);
        }
    }

    /** Move FULL chunks to the keepalive queue; time out chunks that never arrive. */
    private static void pollInFlight(ServerChunkCache cache, long now) {
        // The fast iterator may reuse its entry object, and removal goes through the iterator so
        // the map stays consistent during the loop.
        ObjectIterator<Long2LongMap.Entry> it = inFlight.long2LongEntrySet().fastIterator();
        while (it.hasNext()) {
            Long2LongMap.Entry e = it.next();
            long key = e.getLongKey();
            ChunkPos pos = new ChunkPos(key);
            if (cache.m_7131_(pos.f_45578_, pos.f_45579_) != null) {
                // FULL chunk; its ticket stays in the held queue for a while.
                it.remove();
                state.completed++;
                held.addLast(key);
            } else if (now - e.getLongValue() > CHUNK_TIMEOUT_MS) {
                it.remove();
                state.failed++;
                cache.m_8438_(TICKET, pos, 0, pos);
                Cif3.LOG.warn("[cif3] pregen: chunk {} did not reach FULL within {} s; skipped",
                        pos, CHUNK_TIMEOUT_MS / 1000);
            }
        }
        inFlightCount = inFlight.size();

        // Pause once more than 50 chunks and more than 1% of the completed count have failed.
        if (state.failed > 50 && state.failed * 100 > state.completed
                && state.status == PregenState.Status.RUNNING) {
            state.status = PregenState.Status.PAUSED;
            save();
            Cif3.LOG.warn("[cif3] pregen paused: {} chunks failed (more than 1%). Check the log"
                    + " for world generation errors.", state.failed);
        }
    }

    /**
     * Releases the oldest held tickets until at most `keep` remain; 0 releases all of them.
     */
    private static void releaseHeld(ServerChunkCache cache, int keep) {
        while (held.size() > keep) {
            ChunkPos pos = new ChunkPos(held.pollFirst());
            cache.m_8438_(TICKET, pos, 0, pos);
        }
    }

    private static void releaseAllTickets() {
        // Without a level no tickets can be removed, but the lists are still cleared.
        if (level != null) {
            ServerChunkCache cache = level.m_7726_();
            for (long k : inFlight.keySet()) {
                ChunkPos pos = new ChunkPos(k);
                cache.m_8438_(TICKET, pos, 0, pos);
            }
            releaseHeld(cache, 0);
        }
        held.clear();
        inFlight.clear();
        retry.clear();
        inFlightCount = 0;
    }

    private static void newController() {
        Cif3Config.Common c = Cif3Config.COMMON;
        // When the workload module is off, the controller holds the fixed configured maximum and
        // still drops to 0 when the heap fraction is exceeded.
        boolean adaptive = ModuleManager.enabled(Module.WORKLOAD_CONTROLLER);
        controller = new WorkloadController(c.pregenMaxInFlight.get(), c.pregenTargetMspt.get(),
                c.pregenMaxHeapFraction.get(), adaptive);
        lastActiveTickMs = System.currentTimeMillis();
    }

    private static void save() {
        // The timestamp is set even when nothing is written, so a failing write is retried after
        // the 30 s interval rather than every tick.
        lastSaveMs = System.currentTimeMillis();
        if (state == null || stateFile == null) return;
        long[] pending = new long[inFlight.size() + retry.size()];
        int i = 0;
        for (long k : inFlight.keySet()) pending[i++] = k;
        for (long k : retry) pending[i++] = k;
        state.pending = pending;
        try {
            state.write(stateFile);
        } catch (Exception ex) {
            Cif3.LOG.warn("[cif3] could not save pregen progress to {}: {}", stateFile, ex.toString());
        }
    }

    /** Recent chunks/second over the last ~30 s; -1 when not enough data yet. */
    public static double chunksPerSecond() {
        // Example: first sample {1000, 100} and last {30000, 1550} give 1450 chunks over 29 s,
        // which is 50 per second.
        if (rate.size() < 2) return -1;
        long[] a = rate.peekFirst();
        long[] b = rate.peekLast();
        double sec = (b[0] - a[0]) / 1000.0;
        return sec <= 0 ? -1 : (b[1] - a[1]) / sec;
    }

    public static long anyInFlight() {
        // Returns `Long.MIN_VALUE` when nothing is in flight, otherwise the earliest-inserted
        // in-flight key.
        return inFlight.isEmpty() ? Long.MIN_VALUE : inFlight.firstLongKey();
    }

    public static ResourceKey<Level> dimensionKey() {
        // Null until a task has been started or restored, and again after the server stops.
        return level == null ? null : level.m_46472_();
    }
}
