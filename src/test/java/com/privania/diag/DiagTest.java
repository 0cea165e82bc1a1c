package com.privania.diag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class DiagTest {

    @Test
    void histogramPercentilesWorstMeanAndCountAbove() {
        LatencyHistogram h = new LatencyHistogram();
        // Records 1 to 100 ms, given in ns. With the 400 ms outlier below, that makes 101 samples.
        for (int i = 1; i <= 100; i++) {
            h.record(i * 1_000_000L);
        }
        h.record(400_000_000L);
        assertEquals(101, h.count());
        // The tolerance allows for the bucket width around the true median of 51 ms.
        assertEquals(51.0, h.percentileMs(0.5), 0.06);
        // Percentiles are capped at the true maximum.
        assertEquals(400.0, h.percentileMs(1.0), 1e-9);
        // The worst 1% of 101 samples is two: the 400 ms maximum and the 100 ms bucket.
        assertEquals((400.0 + 100.025) / 2, h.worstMeanMs(0.01), 0.01);
        // The limit is inclusive: 50 to 100 ms is 51 samples, plus the 400 ms one.
        assertEquals(52, h.countAboveMs(50.0));
        assertEquals(1, h.countAboveMs(250.0));
        // An empty histogram yields 0 rather than failing.
        assertEquals(0, new LatencyHistogram().percentileMs(0.99));
    }

    @Test
    void statTableFoldsKeysPastItsCapIntoTheOverflowRow() {
        // A cap of 2 gives "a" and "b" their own rows. "c" and "d" fold into the overflow row:
        // count 2, 30 + 40 = 70 ns.
        StatTable t = new StatTable(2);
        t.add("a", 10);
        t.add("b", 20);
        t.add("c", 30);
        t.add("d", 40);
        // A key that already has a row keeps counting there after the cap is full.
        t.add("a", 5);
        List<StatTable.Row> rows = t.rows();
        assertEquals(3, rows.size());
        assertEquals(StatTable.OVERFLOW, rows.get(0).key());
        assertEquals(2, rows.get(0).count());
        assertEquals(70, rows.get(0).nanos());
        assertEquals(2, rows.stream().filter(r -> r.key().equals("a")).findFirst().orElseThrow().count());
    }

    @Test
    void hookProfilerPairsStartsAndStops() {
        // begin() opens a fresh session. Each test block depends on starting from one.
        HookProfiler.begin();
        Object fn = new Object();
        Object other = new Object();
        // Same-owner reentry is counted once, against the outermost frame.
        HookProfiler.functionStart(fn);
        HookProfiler.functionStart(fn);
        HookProfiler.functionEnd(fn, "ns:f");
        HookProfiler.functionEnd(fn, "ns:f");
        // A foreign owner inside an open frame is dropped; the outer one still counts.
        HookProfiler.functionStart(fn);
        HookProfiler.functionStart(other);
        HookProfiler.functionEnd(other, "ns:other");
        HookProfiler.functionEnd(fn, "ns:f");
        List<StatTable.Row> rows = HookProfiler.FUNCTIONS.rows();
        assertEquals(1, rows.size());
        assertEquals("ns:f", rows.get(0).key());
        // Count 2 means one row per outermost start/stop pair. Neither the reentry nor the foreign
        // owner adds to it.
        assertEquals(2, rows.get(0).count());

        // A stop whose start belongs to an older session is dropped.
        Object entity = new Object();
        HookProfiler.entityStart(entity);
        // This second begin() makes the entityStart above belong to an older session.
        HookProfiler.begin();
        HookProfiler.entityEnd(entity, "type");
        assertTrue(HookProfiler.ENTITIES.isEmpty());
        HookProfiler.end();
    }
}
