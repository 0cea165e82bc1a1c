package com.privania.diag;

import java.util.Arrays;

/**
 * Fixed-bucket latency histogram. Buckets are 50 µs wide from 0 to 250 ms, then exponential
 * (150 log buckets at ratio 1.1). Samples beyond land in the last bucket;
 * {@link #maxNs} keeps the true maximum.
 *
 * <p>Percentiles report the upper bound of the bucket they fall in, capped at the maximum.
 *
 * <p>All access is {@code synchronized}, so samples may be recorded from any thread.
 */
public final class LatencyHistogram {

    private static final long LINEAR_STEP_NS = 50_000L;   // 50 us
    private static final int LINEAR_BUCKETS = 5_000;      // 0 to 250 ms
    /**
     * 250,000,000 ns, or 250 ms. Samples at or above this go to the log buckets.
     */
    private static final long LINEAR_LIMIT_NS = LINEAR_STEP_NS * LINEAR_BUCKETS;
    private static final double LOG_RATIO = 1.1;
    private static final int LOG_BUCKETS = 150;
    private static final double LN_RATIO = Math.log(LOG_RATIO);

    private final long[] linear = new long[LINEAR_BUCKETS];
    private final long[] log = new long[LOG_BUCKETS];
    private long count;
    private long sumNs;
    private long maxNs;

    /** Records one sample of {@code ns} nanoseconds. Negative samples are clamped to 0. */
    public synchronized void record(long ns) {
        if (ns < 0) ns = 0;
        count++;
        sumNs += ns;
        if (ns > maxNs) maxNs = ns;
        if (ns < LINEAR_LIMIT_NS) {
            // 120 µs lands in bucket 2, covering [100, 150) µs.
            linear[(int) (ns / LINEAR_STEP_NS)]++;
        } else {
            // The bucket is floor(log base 1.1 of ns / 250 ms). 275 ms gives i = 1. Values beyond
            // the range are clamped into the last bucket.
            int i = (int) (Math.log(ns / (double) LINEAR_LIMIT_NS) / LN_RATIO);
            log[Math.min(Math.max(i, 0), LOG_BUCKETS - 1)]++;
        }
    }

    /** Discards all samples. */
    public synchronized void reset() {
        Arrays.fill(linear, 0);
        Arrays.fill(log, 0);
        count = 0;
        sumNs = 0;
        maxNs = 0;
    }

    public synchronized long count() {
        return count;
    }

    public synchronized double meanMs() {
        return count == 0 ? 0 : sumNs / 1e6 / count;
    }

    public synchronized double maxMs() {
        return maxNs / 1e6;
    }

    /** Sum of all samples (i.e. not a mean times count — wall-clock spent in the operation). */
    public synchronized double totalMs() {
        return sumNs / 1e6;
    }

    /** Approximate {@code q}-th percentile (0..1) in milliseconds, to about bucket precision. */
    public synchronized double percentileMs(double q) {
        if (count == 0) return 0;
        // Nearest-rank. q = 0.5 with 7 samples gives rank 4. q = 0 is raised to rank 1.
        long rank = (long) Math.ceil(q * count);
        if (rank < 1) rank = 1;
        long seen = 0;
        for (int i = 0; i < LINEAR_BUCKETS; i++) {
            seen += linear[i];
            // Reports the bucket's upper bound, capped at the true max, so the result never
            // exceeds the largest sample.
            if (seen >= rank) return Math.min((i + 1) * LINEAR_STEP_NS, maxNs) / 1e6;
        }
        for (int i = 0; i < LOG_BUCKETS; i++) {
            seen += log[i];
            if (seen >= rank) return Math.min(logUpper(i), maxNs) / 1e6;
        }
        return maxNs / 1e6;
    }

    /**
     * Mean duration of the worst {@code fraction} (e.g. 0.10 for the 90th-percentile-and-above)
     * of samples, in milliseconds. Buckets are walked worst-first and their bucket midpoints
     * are used; the single largest sample contributes its true {@link #maxNs}.
     */
    public synchronized double worstMeanMs(double fraction) {
        if (count == 0) return 0;
        long want = Math.max(1, (long) Math.ceil(fraction * count));
        long taken = 0;
        double sum = 0;
        // The true max is counted first, and one sample is later removed from the highest
        // non-empty bucket so it is not counted twice.
        sum += maxNs;
        taken++;
        boolean skippedMax = false;
        for (int i = LOG_BUCKETS - 1; i >= 0 && taken < want; i--) {
            long n = log[i];
            if (n == 0) continue;
            if (!skippedMax) {
                n--;
                skippedMax = true;
            }
            long use = Math.min(n, want - taken);
            sum += use * (double) logMid(i);
            taken += use;
        }
        for (int i = LINEAR_BUCKETS - 1; i >= 0 && taken < want; i--) {
            long n = linear[i];
            if (n == 0) continue;
            if (!skippedMax) {
                n--;
                skippedMax = true;
            }
            long use = Math.min(n, want - taken);
            sum += use * ((i + 0.5) * LINEAR_STEP_NS);
            taken += use;
        }
        // taken is at least 1 here, so the division is safe.
        return sum / taken / 1e6;
    }

    /** Number of samples at or above {@code thresholdMs} (bucket-precision count). */
    public synchronized long countAboveMs(double thresholdMs) {
        long t = (long) (thresholdMs * 1e6);
        long n = 0;
        for (int i = 0; i < LINEAR_BUCKETS; i++) {
            // Only buckets whose lower bound is at or above the threshold count. A bucket
            // straddling it is left out, so the result can undercount.
            if (i * LINEAR_STEP_NS >= t) n += linear[i];
        }
        for (int i = 0; i < LOG_BUCKETS; i++) {
            if (logLower(i) >= t) n += log[i];
        }
        return n;
    }

    /** Independent copy of the current state. */
    public synchronized LatencyHistogram copy() {
        LatencyHistogram h = new LatencyHistogram();
        System.arraycopy(linear, 0, h.linear, 0, LINEAR_BUCKETS);
        System.arraycopy(log, 0, h.log, 0, LOG_BUCKETS);
        h.count = count;
        h.sumNs = sumNs;
        h.maxNs = maxNs;
        return h;
    }

    private static long logLower(int i) {
        // Bucket i starts at 250 ms times 1.1^i. Bucket 1 starts at 275 ms.
        return (long) (LINEAR_LIMIT_NS * Math.pow(LOG_RATIO, i));
    }

    private static long logUpper(int i) {
        return (long) (LINEAR_LIMIT_NS * Math.pow(LOG_RATIO, i + 1));
    }

    private static long logMid(int i) {
        return (logLower(i) + logUpper(i)) / 2;
    }
}
