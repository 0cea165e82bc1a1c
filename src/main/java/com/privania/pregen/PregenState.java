package com.privania.pregen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Persistent pregeneration task. Written via a temporary file to {@code <world>/cif3/pregen.json}. */
public final class PregenState {

    public enum Status { RUNNING, PAUSED, DONE, STOPPED }

    public String dimension;
    public int centerX;
    public int centerZ;
    public int radius;
    /** Next index into the {@link TileOrder} domain. */
    public long nextIndex;
    public long completed;
    public long failed;
    /** Cells skipped because they were beyond the world border at issue time. */
    public long skippedOutsideBorder;
    /** Accumulated running time, excluding pauses and downtime. */
    public long activeMillis;
    public String order;
    /** Ticketed-but-not-finished chunks at save time; re-ticketed on restore. */
    public long[] pending = new long[0];
    public long startedEpochMs;
    /**
     * Tasks without a status load as PAUSED, so they never start running on their own.
     */
    public Status status = Status.PAUSED;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static final String ORDER = "tiles32-v1";

    public long total() {
        return TileOrder.chunks(radius);
    }

    /** Number of indices walked by {@link TileOrder}. */
    public long domain() {
        return TileOrder.domain(radius);
    }

    public double progress() {
        long t = total();
        // The sum can exceed total because skipped border cells and failures overlap the count, so
        // it is clamped to 1; a zero total reports as complete.
        return t == 0 ? 1 : Math.min(1, (double) (completed + failed + skippedOutsideBorder) / t);
    }

    /** Reads and validates the saved task. Returns null for a missing file or an invalid task. */
    public static PregenState read(Path file) throws IOException {
        if (!Files.isRegularFile(file)) return null;
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            PregenState s = GSON.fromJson(r, PregenState.class);
            // A task saved with a different issue order is rejected, because its nextIndex would
            // point elsewhere in the walk.
            if (s == null || s.dimension == null || s.radius < 0 || s.nextIndex < 0
                    || !ORDER.equals(s.order)) {
                return null;
            }
            if (s.status == null) s.status = Status.PAUSED;
            if (s.pending == null) s.pending = new long[0];
            return s;
        }
    }

    /** Writes to a temporary file first and then renames over the target, atomically where supported. */
    public void write(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        // The temporary file sits next to the target so that the rename stays within one
        // directory.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            GSON.toJson(this, w);
        }
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // When an atomic move is not supported, a plain replacing move is used instead; it is
            // no longer atomic.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
