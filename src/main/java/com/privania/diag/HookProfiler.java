package com.privania.diag;

import com.privania.Cif3;

/**
 * Aggregation sink for saves, ticking-entity time, function time and worldgen costs.
 * Receives timing data measured at runtime hook sites, keyed by an identifier captured from the
 * same objects. A start call costs one {@code nanoTime} plus a ThreadLocal read, and owner
 * objects are matched by identity.
 *
 * <p><b>Concurrency.</b> Start/stop pairs are thread-confined (a ThreadLocal slot per thread
 * and metric). The output {@link StatTable} tables are shared across threads.
 *
 * <p><b>Fail safe.</b> Every hook body is inside {@code catch (Throwable)}. If any hook ever
 * throws, profiling deactivates itself and the game carries on unaffected.
 */
public final class HookProfiler {

    /** Whether the hook sites record anything. */
    public static volatile boolean active;

    /** Bumped on session start; invalidates stale ThreadLocal slots. */
    private static volatile int generation;

    /**
     * Holds the first failure of the session; begin() clears it.
     */
    private static volatile String fault;

    /** Start records time out so a start whose stop never ran can't match a much-later, unrelated stop. */
    private static final long STALE_NS = 60_000_000_000L;

    // ---- aggregates read by the report ----

    public static final StatTable ENTITIES = new StatTable(4096);
    public static final StatTable FEATURES = new StatTable(8192);
    public static final StatTable STRUCTURE_PIECES = new StatTable(4096);
    public static final StatTable STRUCTURE_ATTEMPTS = new StatTable(4096);
    public static final StatTable STRUCTURE_STARTS_CREATED = new StatTable(4096);
    public static final StatTable FUNCTIONS = new StatTable(4096);
    public static final StatTable WORLDGEN_STAGES = new StatTable(16);
    /** {@code {epochMs, durationNs}} for each server save invocation. */
    public static final BoundedLog<long[]> SAVES = new BoundedLog<>(256);

    public static final String STAGE_STRUCTURE_STARTS = "structure_starts (ChunkGenerator#createStructures)";
    public static final String STAGE_STRUCTURE_REFERENCES = "structure_references (ChunkGenerator#createReferences)";
    public static final String STAGE_DECORATION = "features (ChunkGenerator#applyBiomeDecoration)";

    /** Nanoseconds added to {@link #ENTITIES}. */
    static long tickEntityNanos;
    /** Nanoseconds added to {@link #FUNCTIONS}. */
    static long tickFunctionNanos;
    /** Nanoseconds added to {@link #SAVES}. */
    static long tickSaveNanos;

    // ---- per-thread reentrancy guards ----

    private static final class Slot {
        Object owner;
        long start;
        int depth;
        int gen;
    }

    private static final ThreadLocal<Slot> ENTITY_SLOT = ThreadLocal.withInitial(Slot::new);
    private static final ThreadLocal<Slot> FEATURE_SLOT = ThreadLocal.withInitial(Slot::new);
    private static final ThreadLocal<Slot> PIECE_SLOT = ThreadLocal.withInitial(Slot::new);
    private static final ThreadLocal<Slot> ATTEMPT_SLOT = ThreadLocal.withInitial(Slot::new);
    private static final ThreadLocal<Slot> FUNCTION_SLOT = ThreadLocal.withInitial(Slot::new);
    private static final ThreadLocal<Slot> STAGE_SLOT = ThreadLocal.withInitial(Slot::new);
    private static final ThreadLocal<Slot> SAVE_SLOT = ThreadLocal.withInitial(Slot::new);

    private HookProfiler() { }

    // ---- session control ----

    static void begin() {
        clearData();
        // Slots stamped with an older generation fail the gen check in both stops, so their time
        // is dropped.
        generation++;
        fault = null;
        active = true;
    }

    static void end() {
        active = false;
    }

    static void clearData() {
        ENTITIES.clear();
        FEATURES.clear();
        STRUCTURE_PIECES.clear();
        STRUCTURE_ATTEMPTS.clear();
        STRUCTURE_STARTS_CREATED.clear();
        FUNCTIONS.clear();
        WORLDGEN_STAGES.clear();
        SAVES.clear();
    }

    public static String fault() {
        return fault;
    }

    // ---- internals ----

    private static void fail(Throwable t) {
        // Any hook error turns all hooks off until begin() runs again.
        active = false; // stop paying hook cost until the next session starts
        if (fault == null) {
            fault = t.toString();
            Cif3.LOG.error("[cif3] Profiling hook failed; profiling stopped. The game is unaffected.", t);
        }
    }

    private static void startFlat(ThreadLocal<Slot> tl, Object owner) {
        Slot s = tl.get();
        // A flat start always overwrites the slot, so nesting on one thread keeps only the
        // innermost start.
        s.owner = owner;
        s.gen = generation;
        s.start = System.nanoTime();
    }

    /** Returns elapsed nanos, or -1 if this stop has no matching start (or it crossed a session). */
    private static long stopFlat(ThreadLocal<Slot> tl, Object owner) {
        Slot s = tl.get();
        // Matches by identity. A stop for another owner, or one from an older session, is not
        // recorded.
        if (s.owner != owner || s.gen != generation) {
            return -1;
        }
        // Clearing the owner makes a repeated stop return -1.
        s.owner = null;
        return System.nanoTime() - s.start;
    }

    /**
     * Reentrant starts with the same owner are depth-counted against the OUTERMOST frame.
     * A start with a different owner while a fresh frame is open is ignored; empty, stale or
     * previous-session frames are replaced.
     */
    private static void startOuter(ThreadLocal<Slot> tl, Object owner) {
        Slot s = tl.get();
        long now = System.nanoTime();
        // A frame older than STALE_NS is treated as abandoned and replaced.
        if (s.owner == null || s.gen != generation || now - s.start > STALE_NS) {
            s.owner = owner; // fresh outer frame
            s.start = now;
            s.depth = 0;
            s.gen = generation;
        } else if (s.owner == owner) {
            s.depth++; // reentered our own outer frame
        }
        // else: a different owner interleaved — unmatchable; its stop is dropped
    }

    private static long stopOuter(ThreadLocal<Slot> tl, Object owner) {
        Slot s = tl.get();
        if (s.owner != owner || s.gen != generation) {
            return -1;
        }
        // For nested same-owner calls, only the outermost stop reports time, so the inclusive
        // duration is counted once.
        if (s.depth > 0) {
            s.depth--; // an inner frame returning: NOT the outermost boundary
            return -1;
        }
        s.owner = null;
        return System.nanoTime() - s.start;
    }

    // ---- per-server-tick reset ----

    /** Drops any function or entity slot left over when a server tick starts. */
    static void onServerTickStart() {
        if (!active) return;
        // Clears only the calling thread's slots, so stops still pending from the last tick are
        // dropped.
        FUNCTION_SLOT.get().owner = null;
        ENTITY_SLOT.get().owner = null;
    }

    // ---- hook entry points ----

    public static void entityStart(Object entity) {
        try {
            startFlat(ENTITY_SLOT, entity);
        } catch (Throwable t) {
            fail(t);
        }
    }

    public static void entityEnd(Object entity, Object type) {
        try {
            long ns = stopFlat(ENTITY_SLOT, entity);
            if (ns >= 0) {
                ENTITIES.add(type, ns);
                tickEntityNanos += ns;
            }
        } catch (Throwable t) {
            fail(t);
        }
    }

    public static void functionStart(Object function) {
        try {
            startOuter(FUNCTION_SLOT, function);
        } catch (Throwable t) {
            fail(t);
        }
    }

    public static void functionEnd(Object function, Object id) {
        try {
            long ns = stopOuter(FUNCTION_SLOT, function);
            if (ns >= 0) {
                FUNCTIONS.add(id, ns);
                tickFunctionNanos += ns;
            }
        } catch (Throwable t) {
            fail(t);
        }
    }

    public static void saveStart(Object server) {
        try {
            startOuter(SAVE_SLOT, server);
        } catch (Throwable t) {
            fail(t);
        }
    }

    public static void saveEnd(Object server) {
        try {
            long ns = stopOuter(SAVE_SLOT, server);
            if (ns >= 0) {
                // Stamped with the wall time at the end of the save, not at the start.
                SAVES.add(new long[]{System.currentTimeMillis(), ns});
                tickSaveNanos += ns;
            }
        } catch (Throwable t) {
            fail(t);
        }
    }

    public static void stageStart(Object chunk) {
        try {
            startFlat(STAGE_SLOT, chunk);
        } catch (Throwable t) {
            fail(t);
        }
    }

    public static void stageEnd(Object chunk, String stage) {
        try {
            long ns = stopFlat(STAGE_SLOT, chunk);
            if (ns >= 0) {
                WORLDGEN_STAGES.add(stage, ns);
            }
        } catch (Throwable t) {
            fail(t);
        }
    }

    public static void featureStart(Object placedFeature) {
        try {
            startFlat(FEATURE_SLOT, placedFeature);
        } catch (Throwable t) {
            fail(t);
        }
    }

    public static void featureEnd(Object placedFeature) {
        try {
            long ns = stopFlat(FEATURE_SLOT, placedFeature);
            if (ns >= 0) {
                FEATURES.add(placedFeature, ns);
            }
        } catch (Throwable t) {
            fail(t);
        }
    }

    public static void pieceStart(Object structureStart) {
        try {
            startFlat(PIECE_SLOT, structureStart);
        } catch (Throwable t) {
            fail(t);
        }
    }

    public static void pieceEnd(Object structureStart, Object structure) {
        try {
            long ns = stopFlat(PIECE_SLOT, structureStart);
            // A null structure means no time is recorded, although the slot has been consumed.
            if (ns >= 0 && structure != null) {
                STRUCTURE_PIECES.add(structure, ns);
            }
        } catch (Throwable t) {
            fail(t);
        }
    }

    public static void structureAttemptStart(Object entry) {
        try {
            startFlat(ATTEMPT_SLOT, entry);
        } catch (Throwable t) {
            fail(t);
        }
    }

    public static void structureAttemptEnd(Object entry, Object structure, boolean created) {
        try {
            long ns = stopFlat(ATTEMPT_SLOT, entry);
            if (ns < 0 || structure == null) return;
            STRUCTURE_ATTEMPTS.add(structure, ns);
            // Creations are counted in both tables, so the created table is a subset of attempts.
            if (created) STRUCTURE_STARTS_CREATED.add(structure, ns);
        } catch (Throwable t) {
            fail(t);
        }
    }
}
