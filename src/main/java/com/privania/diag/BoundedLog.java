package com.privania.diag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToDoubleFunction;

/**
 * A fixed-size ring of the most recent items. Cheap to append,
 * cheap to snapshot, never grows. Sorted copies are taken on demand for "top N" views.
 */
public final class BoundedLog<T> {
    /**
     * Slots past size stay null until the ring wraps. A capacity of 0 makes add fail on the
     * modulo.
     */
    private final Object[] items;
    private int next;
    private int size;
    private long total;

    public BoundedLog(int capacity) {
        this.items = new Object[capacity];
    }

    public synchronized void add(T t) {
        items[next] = t;
        // Wraps the write index, so once full each add overwrites the oldest item.
        next = (next + 1) % items.length;
        if (size < items.length) size++;
        total++;
    }

    /** Snapshot of items oldest to newest. */
    @SuppressWarnings("unchecked")
    public synchronized List<T> snapshot() {
        List<T> out = new ArrayList<>(size);
        // Index of the oldest item. With capacity 4, next 1 and size 4, start is (1-4+4)%4 = 1.
        int start = (next - size + items.length) % items.length;
        for (int i = 0; i < size; i++) {
            out.add((T) items[(start + i) % items.length]);
        }
        return out;
    }

    /** Items sorted descending by {@code score}, capped at {@code n}. */
    public List<T> top(int n, ToDoubleFunction<T> score) {
        // Takes the snapshot under the lock and sorts the copy without it, so adds are never
        // blocked by a sort.
        List<T> all = snapshot();
        all.sort((a, b) -> Double.compare(score.applyAsDouble(b), score.applyAsDouble(a)));
        // The sublist is copied, so the returned list does not pin the full snapshot.
        return all.size() > n ? new ArrayList<>(all.subList(0, n)) : all;
    }

    /** Items ever added, including ones already evicted. */
    public synchronized long total() {
        return total;
    }

    public synchronized void clear() {
        Arrays.fill(items, null);
        next = 0;
        size = 0;
        // Resets the all-time count as well, so total() restarts from zero.
        total = 0;
    }
}
