package com.privania.diag;

import com.privania.module.ModuleManager;
import com.sun.management.OperatingSystemMXBean;
import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/** One background thread samples OS / JVM health once a second: process + system
 *  CPU (HotSpot {@code OperatingSystemMXBean}), heap used vs committed vs max,
 *  and — when the JVM exposes it — the allocation rate of the server main
 *  thread. Gated by the system monitor module.
 *
 *  A single low-priority daemon thread that wakes once per second; the getters
 *  below are cheap volatile reads. */
public final class SystemMonitor {

    private SystemMonitor() {}

    /**
     * Null on JVMs without the HotSpot extension; CPU loads then stay -1.
     */
    private static OperatingSystemMXBean os;
    private static ThreadMXBean threads;
    private static volatile boolean installed;

    // Live values, volatile-read by the getters.
    private static volatile double lastProcessCpu = -1;
    private static volatile double lastSystemCpu = -1;
    private static volatile long heapUsed;
    private static volatile long heapCommitted;
    private static volatile long heapMax;
    private static volatile long peakHeapUsed;
    private static volatile long serverThreadId = -1;

    // Server main-thread allocation rate (delta of the per-thread counter).
    private static long lastAllocBytes = -1;
    private static long lastAllocNs;
    private static long lastAllocThread = -1;
    private static volatile double serverAllocMBps = -1;
    private static volatile double peakServerAllocMBps;

    // Per-thread-group CPU deltas during a profile session (nanos).
    private static final Map<Long, Long> threadCpuBaseline = new HashMap<>();
    private static final Map<String, Long> groupCpuNs = new LinkedHashMap<>();
    private static long lastThreadSampleMs;
    private static volatile boolean threadSampling;
    private static volatile boolean threadCpuSupported;

    public static synchronized void install() {
        if (installed || !ModuleManager.enabled(com.privania.module.Module.SYSTEM_MONITOR)) {
            return;
        }
        // The HotSpot interface is needed for process and system CPU load.
        if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean o) {
            os = o;
        }
        java.lang.management.ThreadMXBean t = ManagementFactory.getThreadMXBean();
        if (t instanceof ThreadMXBean st) {
            threads = st;
            try {
                // Per-thread allocation counters can be off by default; enabling may throw on some
                // JVMs, so failure is ignored.
                if (st.isThreadAllocatedMemorySupported() && !st.isThreadAllocatedMemoryEnabled()) {
                    st.setThreadAllocatedMemoryEnabled(true);
                }
            } catch (Throwable ignored) {
            }
        }
        // Taken from the standard bean, so thread CPU grouping can run even without the HotSpot
        // extension.
        threadCpuSupported = t.isThreadCpuTimeSupported();
        Thread th = new Thread(SystemMonitor::loop, "cif3-system-monitor");
        th.setDaemon(true);
        th.setPriority(Thread.MIN_PRIORITY);
        th.start();
        installed = true;
    }

    private static void loop() {
        while (true) {
            try {
                // Sleep before the first sample; an interrupt ends the thread, while any other
                // error skips one sample.
                Thread.sleep(1000L);
                sample();
            } catch (InterruptedException e) {
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    /** Called by {@code ServerMonitor} to track the logical-server main thread. */
    public static void setServerThread(Thread t) {
        serverThreadId = t == null ? -1 : t.getId();
    }

    private static void sample() {
        Runtime rt = Runtime.getRuntime();
        heapMax = rt.maxMemory();
        long committed = rt.totalMemory();
        long used = committed - rt.freeMemory();
        heapCommitted = committed;
        heapUsed = used;
        if (used > peakHeapUsed) {
            peakHeapUsed = used;
        }

        if (os != null) {
            lastProcessCpu = os.getProcessCpuLoad();
            lastSystemCpu = os.getCpuLoad();
        }

        sampleAllocation();

        if (threadSampling) {
            long now = System.currentTimeMillis();
            synchronized (SystemMonitor.class) {
                // Checked again under the lock, since stopThreadSampling may have run between the
                // volatile read and here.
                if (threadSampling && now - lastThreadSampleMs >= 5000L) {
                    lastThreadSampleMs = now;
                    sampleThreadGroups(false);
                }
            }
        }
    }

    private static void sampleAllocation() {
        // Read once so a concurrent setServerThread cannot change the id mid-sample.
        long id = serverThreadId;
        if (threads == null || id < 0) {
            serverAllocMBps = -1;
            return;
        }
        try {
            if (!threads.isThreadAllocatedMemoryEnabled()) {
                return;
            }
            long bytes = threads.getThreadAllocatedBytes(id);
            long ns = System.nanoTime();
            if (bytes < 0) {
                return; // dead thread or not tracked
            }
            // A rate needs a prior sample from the same thread; after a server restart the first
            // sample only sets the baseline. E.g. 50 MiB over 1 s gives 50 MB/s.
            if (lastAllocThread == id && lastAllocBytes >= 0 && ns > lastAllocNs) {
                serverAllocMBps = ((bytes - lastAllocBytes) / (1024.0 * 1024.0))
                        / ((ns - lastAllocNs) / 1e9);
                if (serverAllocMBps > peakServerAllocMBps) {
                    peakServerAllocMBps = serverAllocMBps;
                }
            }
            lastAllocThread = id;
            lastAllocBytes = bytes;
            lastAllocNs = ns;
        } catch (Throwable ignored) {
        }
    }

    // ------------------------------------------------------------------
    //  Per-thread-group CPU sampling (profile sessions only)
    // ------------------------------------------------------------------

    /** Digit runs in thread names are collapsed so numbered threads of one pool
     *  attribute to the same group. */
    private static final Pattern DIGITS = Pattern.compile("\\d+");

    /** Starts the 5 s delta sampling for one profile session; a no-op where the
     *  JVM lacks per-thread CPU clocks. */
    public static synchronized void startThreadSampling() {
        groupCpuNs.clear();
        threadCpuBaseline.clear();
        // Sampling stays off on JVMs without per-thread CPU time; groupCpuNs then stays empty.
        threadSampling = threadCpuSupported;
        lastThreadSampleMs = System.currentTimeMillis();
        if (threadSampling) {
            sampleThreadGroups(true);
        }
    }

    /**
     * One final delta so CPU since the last 5 s tick is included before the session snapshot.
     */
    public static synchronized void stopThreadSampling() {
        if (threadSampling) {
            sampleThreadGroups(false);
        }
        threadSampling = false;
    }

    private static void sampleThreadGroups(boolean baselineOnly) {
        java.lang.management.ThreadMXBean t = ManagementFactory.getThreadMXBean();
        long[] ids = t.getAllThreadIds();
        ThreadInfo[] infos = t.getThreadInfo(ids);
        Map<Long, Long> next = new HashMap<>();
        for (int i = 0; i < ids.length; i++) {
            if (infos[i] == null) {
                continue; // terminated since the id batch
            }
            long cpu = t.getThreadCpuTime(ids[i]);
            if (cpu < 0) {
                continue;
            }
            next.put(ids[i], cpu);
            Long prev = threadCpuBaseline.get(ids[i]);
            // A thread that first appears mid-session only gets a baseline; CPU before its first
            // sample is not counted.
            if (!baselineOnly && prev != null) { // only count full intervals
                groupCpuNs.merge(groupOf(infos[i].getThreadName()), cpu - prev, Long::sum);
            }
        }
        // Threads not seen this round drop out of the baseline, so their last partial interval is
        // lost.
        threadCpuBaseline.clear();
        threadCpuBaseline.putAll(next);
    }

    static String groupOf(String threadName) {
        // E.g. "Worker-12" becomes "Worker-#".
        return DIGITS.matcher(threadName).replaceAll("#");
    }

    public static synchronized Map<String, Long> groupCpuNs() {
        return new LinkedHashMap<>(groupCpuNs);
    }

    public static boolean threadCpuSupported() {
        return threadCpuSupported;
    }

    // ------------------------------------------------------------------
    //  Reads
    // ------------------------------------------------------------------

    public static boolean installed() {
        return installed;
    }

    /** Process CPU load 0..1, or -1 if unsupported. */
    public static double processCpu() {
        return lastProcessCpu;
    }

    /** System CPU load 0..1, or -1 if unsupported. */
    public static double systemCpu() {
        return lastSystemCpu;
    }

    public static long heapUsed() {
        return heapUsed;
    }

    public static long heapCommitted() {
        return heapCommitted;
    }

    public static long heapMax() {
        return heapMax;
    }

    public static long peakHeapUsed() {
        return peakHeapUsed;
    }

    /** used / max, 0..1 (0 if max unknown). */
    public static double heapFraction() {
        return heapMax <= 0 ? 0 : (double) heapUsed / heapMax;
    }

    /** Server main-thread allocation rate in MB/s, or -1 if unavailable. */
    public static double serverAllocMBps() {
        return serverAllocMBps;
    }

    public static double peakServerAllocMBps() {
        return peakServerAllocMBps;
    }

    /** Reset the session peaks. */
    public static void resetPeaks() {
        // The peak restarts from current usage rather than 0, so a session shorter than one sample
        // still reports a value.
        peakHeapUsed = heapUsed;
        peakServerAllocMBps = 0;
    }
}
