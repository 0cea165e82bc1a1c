package com.privania.diag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/** Thread-safe table of per-key timing stats (count, total and max nanos).
 *  Once the table holds {@code cap} distinct keys, new keys fold into a single
 *  {@link #OVERFLOW} row so the table cannot grow without bound. */
public final class StatTable {

    /** Spill-over key for keys that arrive after the key limit is reached. */
    public static final Object OVERFLOW = new Object() {
        @Override
        public String toString() {
            return "<other: key limit reached>";
        }
    };

    public static final class Stat {
        final LongAdder count = new LongAdder();
        final LongAdder nanos = new LongAdder();
        final AtomicLong max = new AtomicLong();

        void add(long ns) {
            this.count.increment();
            this.nanos.add(ns);
            long m = this.max.get();
            // CAS loop keeps max monotonic under concurrent adds; it exits once another thread has
            // stored a larger value.
            while (ns > m && !this.max.compareAndSet(m, ns)) {
                m = this.max.get();
            }
        }
    }

    public record Row(Object key, long count, long nanos, long maxNanos) {
        public double totalMs() {
            return nanos / 1e6;
        }

        public double avgUs() {
            return count == 0 ? 0 : nanos / 1000.0 / count;
        }

        public double maxMs() {
            return maxNanos / 1e6;
        }
    }

    private final ConcurrentHashMap<Object, Stat> map = new ConcurrentHashMap<>();
    private final int cap;

    public StatTable(int cap) {
        this.cap = cap;
    }

    /**
     * The cap check and insert are not atomic, so concurrent new keys can push the size a little
     * past cap. Existing keys always keep their own row, even after the cap is reached.
     */
    public void add(Object key, long ns) {
        Stat s = this.map.get(key);
        if (s == null) {
            // The OVERFLOW row itself may need a slot, so the table can hold cap + 1 rows.
            if (this.map.size() >= this.cap) {
                key = OVERFLOW;
            }
            s = this.map.computeIfAbsent(key, k -> new Stat());
        }
        s.add(ns);
    }

    /** Not atomically consistent against in-flight adds. */
    public void clear() {
        this.map.clear();
    }

    public boolean isEmpty() {
        return this.map.isEmpty();
    }

    /** Point-in-time copy, descending by total time. */
    public List<Row> rows() {
        List<Row> out = new ArrayList<>(this.map.size());
        for (Map.Entry<Object, Stat> e : this.map.entrySet()) {
            Stat s = e.getValue();
            // count, nanos and max are read separately and can disagree slightly with a concurrent
            // add.
            out.add(new Row(e.getKey(), s.count.sum(), s.nanos.sum(), s.max.get()));
        }
        out.sort((a, b) -> Long.compare(b.nanos(), a.nanos()));
        return out;
    }
}
