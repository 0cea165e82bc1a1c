package com.privania.diag;

/**
 * Client-side frame-time samples.
 *
 * <p>Two histograms accumulate independently:
 * <ul>
 *   <li><b>Lifetime</b> — every recorded frame.</li>
 *   <li><b>Session</b> — only while a profiling session is running; reset by
 *       {@link #startSession()}.</li>
 * </ul>
 *
 * <p>Reported spikes are kept in a bounded ring of {@link FrameSpike} for at-a-glance review.
 */
public final class FrameStats {

    /** A single noticeable frame, with the surrounding context worth showing. */
    public record FrameSpike(long endEpochMs, double frameMs, int chunksReceivedLastSecond,
                             double serverTickMs, String screen, int entities, String particles) { }

    /**
     * Static, so one process shares one set of histograms and spikes, and every caller sees the
     * same data.
     */
    private static final LatencyHistogram LIFETIME = new LatencyHistogram();
    private static final LatencyHistogram SESSION = new LatencyHistogram();
    /**
     * Only the 300 most recent spikes are kept; older ones are overwritten.
     */
    private static final BoundedLog<FrameSpike> SPIKES = new BoundedLog<>(300);

    private static volatile boolean sessionRunning;
    private static volatile long sessionStartEpochMs;
    private static volatile long sessionEndEpochMs;
    private static volatile boolean available;

    private FrameStats() { }

    /** Flips the "we have data" flag. */
    public static void markAvailable() {
        available = true;
    }

    public static boolean available() {
        return available;
    }

    /** A frame just finished; {@code frameNs} is its duration in nanoseconds. */
    public static void record(long frameNs) {
        LIFETIME.record(frameNs);
        // Lifetime is recorded before the session check, so every frame counts there whether or
        // not a session runs.
        if (sessionRunning) SESSION.record(frameNs);
    }

    public static void spike(FrameSpike s) {
        SPIKES.add(s);
    }

    // ---- session control ----

    public static void startSession() {
        // Reset happens before the flag is set, so frames from the previous session cannot land in
        // the new one after it starts.
        SESSION.reset();
        sessionStartEpochMs = System.currentTimeMillis();
        // Zero means the session has no end time yet.
        sessionEndEpochMs = 0;
        // Set last so readers never see the session running with the old start time.
        sessionRunning = true;
    }

    public static void stopSession() {
        // A second stop keeps the first end time.
        if (!sessionRunning) return;
        sessionRunning = false;
        sessionEndEpochMs = System.currentTimeMillis();
    }

    public static boolean sessionRunning() {
        return sessionRunning;
    }

    public static long sessionStartEpochMs() {
        return sessionStartEpochMs;
    }

    public static long sessionEndEpochMs() {
        return sessionEndEpochMs;
    }

    // ---- read access ----

    public static LatencyHistogram lifetime() {
        return LIFETIME;
    }

    public static LatencyHistogram session() {
        return SESSION;
    }

    public static BoundedLog<FrameSpike> spikes() {
        return SPIKES;
    }
}
