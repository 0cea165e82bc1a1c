package com.privania.pregen;

/**
 * Limits how many chunk tickets may be in flight: ramps up only when the server has headroom,
 * and stops issuing entirely when heap use exceeds the configured fraction.
 *
 * <p>Pure (no Minecraft or {@code com.privania} dependencies): all observations are passed in. The
 * caller decides which observations; the controller only decides the limit.
 */
public final class WorkloadController {

    private final int max;
    private final double targetMspt;
    private final double maxHeapFraction;
    private final boolean adaptive;

    private int allowed;
    private String state = "starting";

    public WorkloadController(int max, double targetMspt, double maxHeapFraction, boolean adaptive) {
        this.max = Math.max(1, max);
        this.targetMspt = targetMspt;
        this.maxHeapFraction = maxHeapFraction;
        this.adaptive = adaptive;
        // Adaptive mode starts at a single ticket and ramps up; fixed mode starts at the full
        // limit.
        this.allowed = adaptive ? 1 : this.max;
    }

    /**
     * One control cycle.
     *
     * @param s observations: mean tick duration (negative when unknown), heap used / heap max,
     *          and the longest recent GC pause
     * @return the number of tickets the caller may have in flight
     */
    public int update(Sample s) {
        // The heap check runs before the adaptive check, so even the fixed limit drops to zero
        // under memory pressure.
        if (s.heapFraction() > maxHeapFraction) {
            allowed = 0;
            state = String.format("holding: heap %.0f%% > %.0f%%",
                    s.heapFraction() * 100, maxHeapFraction * 100);
            return allowed;
        }
        if (!adaptive) {
            allowed = max;
            state = "fixed limit (pregen.adaptive = false)";
            return allowed;
        }
        // Back off hard on a long GC pause.
        if (s.recentGcPauseMs() >= 500) {
            // Halving can reach 0, so a long GC pause can stop issuing until a later cycle raises
            // the limit again.
            allowed = Math.max(0, allowed / 2);
            state = "backing off: GC pause " + s.recentGcPauseMs() + " ms";
            return allowed;
        }
        double m = s.msptAvg();
        if (m < 0) {
            state = "waiting for tick data";
            return allowed;
        }
        if (m > targetMspt * 1.5) {
            allowed = 0;
            state = String.format("holding: MSPT %.1f > %.1f", m, targetMspt * 1.5);
        } else if (m > targetMspt) {
            // Above target but below 1.5x, the limit halves with a floor of 1; from 1.5x upward it
            // becomes 0.
            allowed = Math.max(1, allowed / 2);
            state = String.format("backing off: MSPT %.1f > target %.1f", m, targetMspt);
        } else if (m < targetMspt * 0.6) {
            // Growth is by one per cycle; with update running once a second, going from 1 to a
            // limit of 32 takes at least 31 seconds.
            if (allowed < max) allowed++;
            state = allowed >= max ? "at limit" : "ramping up";
        } else {
            // A band of 0.6x to 1.0x of the target holds the current limit, but lifts it from 0 to
            // 1 so issuing can resume after a hold.
            if (allowed == 0) allowed = 1;
            state = "steady";
        }
        return allowed;
    }

    public int allowed() {
        return allowed;
    }

    public String state() {
        return state;
    }

    /** Inputs sampled once per control cycle. */
    public record Sample(double msptAvg, double heapFraction, long recentGcPauseMs) {}
}
