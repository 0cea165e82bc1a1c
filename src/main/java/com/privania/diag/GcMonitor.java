package com.privania.diag;

import com.privania.Cif3;
import com.privania.module.ModuleManager;
import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

/**
 * Forwards every JVM garbage-collection notification into {@link LatencyHistogram} accumulators.
 * Pause events feed the "GC pause" histograms; every event lands in the bounded {@link #RECENT}
 * ring. GC observation is an MXBean subscription, not a hook, and is only installed when the
 * GC monitor module is enabled.
 *
 * <p>The listeners are installed against every {@link GarbageCollectorMXBean} that
 * implements {@link NotificationEmitter}.
 * The "concurrent" or "cycles" tokens distinguish background work from actual pauses; we treat
 * anything without those tokens as a pause.
 */
public final class GcMonitor {

    /** One recorded GC event. {@code durationMs} is the wall-clock pause/work time the JVM saw.
     *  {@code heapAfterBytes} is summed across all pools right after GC finished. */
    public record GcEvent(long endEpochMs, long durationMs,
                          String collector, String action, String cause,
                          boolean pause, long heapAfterBytes) {
        /**
         * Derived from the end time and duration. An event ending at 10,000 ms that took 40 ms
         * started at 9,960 ms.
         */
        public long startEpochMs() { return endEpochMs - durationMs; }
    }

    public static final class CollectorStats {
        public long count;
        public long totalMs;
        public long maxMs;
        public final boolean pause;
        CollectorStats(boolean pause) { this.pause = pause; }
    }

    /**
     * Only the 512 newest events are kept, so pauseMsOverlapping and recentMaxPauseMs see only
     * that window.
     */
    private static final BoundedLog<GcEvent> RECENT = new BoundedLog<>(512);
    private static final LatencyHistogram PAUSES = new LatencyHistogram();
    private static final LatencyHistogram SESSION_PAUSES = new LatencyHistogram();
    private static final Map<String, CollectorStats> BY_COLLECTOR = new LinkedHashMap<>();
    /**
     * -1 means no GC has been seen yet.
     */
    private static volatile long lastHeapAfterGc = -1;

    private static volatile boolean installed;
    private static volatile String installError;

    private GcMonitor() { }

    /** Wire a listener on every GC bean. Idempotent. */
    public static synchronized void install() {
        if (installed) return;
        // When the module is disabled, installed stays false, so a later call can install once the
        // module is enabled.
        if (!ModuleManager.enabled(com.privania.module.Module.GC_MONITOR)) return;
        // GcInfo times are relative to JVM start, so this offset turns them into epoch ms.
        long jvmStart = ManagementFactory.getRuntimeMXBean().getStartTime();
        NotificationListener listener = (n, h) -> {
            try {
                // Other notification types are ignored.
                if (!GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION.equals(n.getType())) return;
                GarbageCollectionNotificationInfo info =
                        GarbageCollectionNotificationInfo.from((CompositeData) n.getUserData());
                GcInfo gc = info.getGcInfo();
                String name = info.getGcName();
                boolean pause = isPause(name, info.getGcAction());
                long heapAfter = 0L;
                // Sums used bytes over every memory pool after the collection.
                for (var e : gc.getMemoryUsageAfterGc().entrySet()) heapAfter += e.getValue().getUsed();
                record(new GcEvent(
                        jvmStart + gc.getEndTime(),
                        gc.getDuration(),
                        name,
                        info.getGcAction(),
                        info.getGcCause(),
                        pause,
                        heapAfter));
            } catch (Throwable t) {
                // Only the first failure is kept. The listener keeps running for later events.
                if (installError == null) installError = t.toString();
            }
        };
        int n = 0;
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            if (bean instanceof NotificationEmitter emitter) {
                // The same listener instance serves every bean; beans that do not emit
                // notifications are skipped.
                emitter.addNotificationListener(listener, null, null);
                n++;
            }
        }
        installed = true;
        Cif3.LOG.debug("[cif3] GC monitor listening on {} collectors", n);
    }

    static boolean isPause(String gcName, String action) {
        // Uses the root locale so lowercasing stays the same on every system locale.
        String s = (gcName + " " + action).toLowerCase(Locale.ROOT);
        // Concurrent phases and cycle markers never block the mutator thread.
        return !s.contains("cycles") && !s.contains("concurrent");
    }

    private static void record(GcEvent e) {
        RECENT.add(e);
        if (e.pause()) {
            // Durations are in ms, and the histogram takes ns, so 3 ms is recorded as 3,000,000.
            PAUSES.record(e.durationMs() * 1_000_000L);
            SESSION_PAUSES.record(e.durationMs() * 1_000_000L);
        }
        lastHeapAfterGc = e.heapAfterBytes();
        synchronized (BY_COLLECTOR) {
            // The pause flag comes from the first event seen for this collector and is never
            // updated.
            CollectorStats s = BY_COLLECTOR.computeIfAbsent(e.collector(), k -> new CollectorStats(e.pause()));
            s.count++;
            s.totalMs += e.durationMs();
            s.maxMs = Math.max(s.maxMs, e.durationMs());
        }
    }

    /** Stop-the-world ms that fell inside {@code [fromMs, toMs]}. */
    public static long pauseMsOverlapping(long fromMs, long toMs) {
        long sum = 0;
        for (GcEvent e : RECENT.snapshot()) {
            if (!e.pause()) continue;
            long a = Math.max(fromMs, e.startEpochMs());
            long b = Math.min(toMs, e.endEpochMs());
            // The overlap is inclusive at both ends and capped at the duration. A 10 ms pause
            // ending at 100, queried over [95, 200], gives a = 95, b = 100, so it adds 6.
            if (b >= a && e.durationMs() > 0) sum += Math.min(b - a + 1, e.durationMs());
        }
        return sum;
    }

    public static boolean installed() { return installed; }
    public static String installError() { return installError; }

    public static LatencyHistogram pauses() { return PAUSES; }
    public static LatencyHistogram sessionPauses() { return SESSION_PAUSES; }

    public static List<GcEvent> recent() { return RECENT.snapshot(); }

    /** Longest pause seen in the last {@code windowMs}; {@code 0} if none. */
    public static long recentMaxPauseMs(long windowMs) {
        long now = System.currentTimeMillis();
        long max = 0;
        for (GcEvent e : RECENT.snapshot()) {
            // Only pauses whose end lies within windowMs of now count.
            if (!e.pause() || now - e.endEpochMs() > windowMs) continue;
            max = Math.max(max, e.durationMs());
        }
        return max;
    }

    public static long lastHeapAfterGcBytes() { return lastHeapAfterGc; }

    public static Map<String, CollectorStats> byCollector() {
        synchronized (BY_COLLECTOR) {
            // Returns fresh copies so callers can read counts without holding the lock while
            // recording goes on.
            Map<String, CollectorStats> copy = new LinkedHashMap<>();
            for (var e : BY_COLLECTOR.entrySet()) {
                CollectorStats c = new CollectorStats(e.getValue().pause);
                c.count = e.getValue().count;
                c.totalMs = e.getValue().totalMs;
                c.maxMs = e.getValue().maxMs;
                copy.put(e.getKey(), c);
            }
            return copy;
        }
    }

    /** All collector beans, regardless of whether they emit notifications. */
    public static List<String> collectorNames() {
        List<String> out = new ArrayList<>();
        for (GarbageCollectorMXBean b : ManagementFactory.getGarbageCollectorMXBeans()) out.add(b.getName());
        return out;
    }

    public static void resetSession() {
        SESSION_PAUSES.reset();
    }
}
