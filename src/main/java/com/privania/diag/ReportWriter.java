/*
 * Builds one plain-text diagnostic report and saves it as a new file under the game folder's
 * cif3/reports directory. write() calls each section writer in a fixed order, and every writer
 * appends to the same StringBuilder. The section writers read static state from the module,
 * compatibility, server, GC, system, frame, profile and pregen monitors. They share the small
 * section, kv, hist and table helpers, so every section has the same layout. All numbers are
 * formatted with Locale.ROOT, so decimals always use '.' whatever the host's default locale is.
 */
package com.privania.diag;

import com.privania.Cif3;
import com.privania.compat.CompatDatabase;
import com.privania.compat.CompatScanner;
import com.privania.module.HookState;
import com.privania.module.Module;
import com.privania.module.ModuleManager;
import com.privania.module.ModuleRules;
import com.privania.pregen.PregenManager;
import com.privania.pregen.PregenState;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Writes everything cif3 has collected as one plain-text report under
 * {@code <game folder>/cif3/reports/}. Each call writes a new file named by its time.
 */
public final class ReportWriter {

    /** Rows shown per profile table; the tables are sorted by total time, largest first. */
    private static final int TOP = 25;

    /**
     * Every member is static, so the class is never instantiated.
     */
    private ReportWriter() {
    }

    /** @return the path of the report file written */
    public static String write(String side) throws Exception {
        // The whole report is built in memory before any directory or file is touched, so an
        // exception from a section writer leaves nothing on disk.
        StringBuilder sb = new StringBuilder();
        header(sb, side);
        modules(sb);
        compatibility(sb);
        serverTicks(sb);
        gc(sb);
        system(sb);
        // The Frames heading only appears when FrameStats says frame data is available, so a
        // reader that slices text between headings must allow for its absence.
        if (FrameStats.available()) {
            frames(sb);
        }
        profile(sb);
        pregen(sb);

        // createDirectories does nothing if the folder already exists and creates any missing
        // parents.
        Path dir = FMLPaths.GAMEDIR.get().resolve("cif3").resolve("reports");
        Files.createDirectories(dir);
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        // Two reports in the same second get a numbered name, so no report is overwritten.
        Path file = dir.resolve("cif3-report-" + stamp + ".txt");
        // The first free name wins: if stamp.txt exists it tries stamp-2.txt, then stamp-3.txt,
        // and so on.
        for (int n = 2; Files.exists(file); n++) {
            file = dir.resolve("cif3-report-" + stamp + "-" + n + ".txt");
        }
        // writeString creates the file, or truncates it if present, and encodes the text as UTF-8.
        Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
        Cif3.LOG.info("[cif3] report written to {}", file);
        return file.toString();
    }

    // ---- sections ------------------------------------------------------------------------------

    private static void header(StringBuilder sb, String side) {
        // The title line is the only unindented line of the header, and each kv line below it
        // starts with two spaces.
        sb.append(Cif3.NAME).append(" (").append(Cif3.MOD_ID).append(") report\n");
        kv(sb, "Side", side);
        kv(sb, "Time", LocalDateTime.now().toString());
        // String.valueOf prints "null" rather than throwing if no mode is set.
        kv(sb, "Mode", String.valueOf(ModuleManager.mode()));
        kv(sb, "Java", System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
        kv(sb, "OS", System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " " + System.getProperty("os.arch"));
    }

    private static void modules(StringBuilder sb) {
        section(sb, "Modules");
        // Modules are listed in enum declaration order. A reason is shown only for disabled
        // modules, a hook note only when one is non-null, and warnings go on their own
        // deeper-indented lines.
        for (Module m : Module.values()) {
            ModuleRules.Decision d = ModuleManager.decision(m);
            // "[on ]" is padded to the width of "[off]" so the module ids line up.
            sb.append(d.enabled() ? "  [on ] " : "  [off] ").append(m.id);
            if (!d.enabled()) {
                sb.append(" - ").append(d.reason());
            }
            String hook = ModuleManager.hookNote(m);
            if (hook != null) {
                sb.append(" (hook: ").append(hook).append(')');
            }
            sb.append('\n');
            for (String w : d.warnings()) {
                sb.append("        warning: ").append(w).append('\n');
            }
        }
        // Applied mixin class names are joined with commas, or "none" when the list is empty.
        kv(sb, "Applied mixins", HookState.applied().isEmpty() ? "none" : String.join(", ", HookState.applied()));
    }

    private static void compatibility(StringBuilder sb) {
        section(sb, "Compatibility");
        // When detection failed, the error replaces the whole installed-mod list, including its
        // count.
        if (CompatScanner.detectionError() != null) {
            kv(sb, "Mod detection failed", CompatScanner.detectionError());
        } else {
            sb.append("  ").append(CompatScanner.installed().size()).append(" mods installed\n");
            for (CompatScanner.InstalledMod m : CompatScanner.installed()) {
                sb.append("  ").append(m.modId()).append(' ').append(m.version())
                        .append(" - ").append(m.status().label);
                // Category and note exist only for mods in the database.
                if (m.known() != null) {
                    // The brackets hold the known entry's category label, followed by its note.
                    sb.append(" [").append(m.known().category().label).append("]: ").append(m.known().note());
                }
                sb.append('\n');
            }
        }
        // Hook targets are printed whether or not detection succeeded.
        kv(sb, "cif3 hook targets", CompatDatabase.HOOK_TARGETS);
    }

    private static void serverTicks(StringBuilder sb) {
        section(sb, "Server ticks");
        LatencyHistogram h = ServerMonitor.lifetime();
        // A zero lifetime count returns early, so uptime, means and spikes are skipped together.
        if (h.count() == 0) {
            sb.append("  no server ticks recorded (client without a world, or server_monitor off)\n");
            return;
        }
        hist(sb, "Lifetime", h);
        // Elapsed milliseconds are divided by 1000.0 and printed with no decimals, so 90500 ms
        // shows as "91 s" under half-up rounding.
        kv(sb, "Uptime", String.format(Locale.ROOT, "%.0f s, %d ticks",
                (System.currentTimeMillis() - ServerMonitor.serverStartEpochMs()) / 1000.0, ServerMonitor.tickCount()));
        // At 20 ticks per second, the last 100 ticks span 5 s and the last 1200 ticks span 60 s.
        kv(sb, "Mean MSPT", String.format(Locale.ROOT, "5 s %.2f ms, 60 s %.2f ms",
                ServerMonitor.recentMeanMs(100), ServerMonitor.recentMeanMs(1200)));
        // The spike store is asked for a list limited by TOP and keyed on each spike's durationMs.
        spikes(sb, "Worst spikes", ServerMonitor.spikes().top(TOP, ServerMonitor.ServerSpike::durationMs));
    }

    private static void spikes(StringBuilder sb, String title, List<ServerMonitor.ServerSpike> spikes) {
        // The title shows how many spikes were passed in, followed by one line per spike.
        sb.append("  ").append(title).append(" (").append(spikes.size()).append("):\n");
        if (spikes.isEmpty()) {
            sb.append("    none\n");
        }
        for (ServerMonitor.ServerSpike s : spikes) {
            // The GC overlap is taken over the spike's own window, from its start to its end.
            long from = s.endEpochMs() - (long) Math.ceil(s.durationMs());
            sb.append(String.format(Locale.ROOT,
                    "    %s  %.1f ms: entities %.1f ms, functions %.1f ms, save %.1f ms, new chunks %d, loaded chunks %d,"
                            + " pregen in flight %d, players %d, GC pause %d ms%s%n",
                    Instant.ofEpochMilli(s.endEpochMs()), s.durationMs(), s.entityMs(), s.functionMs(), s.saveMs(),
                    s.newChunks(), s.loadedChunks(), s.pregenInFlight(), s.players(),
                    GcMonitor.pauseMsOverlapping(from, s.endEpochMs()), s.profiling() ? ", profiling" : ""));
        }
    }

    private static void gc(StringBuilder sb) {
        section(sb, "GC");
        // The "not installed" and error lines are only notes, and the pause histogram and
        // collector lines still follow.
        if (!GcMonitor.installed()) {
            kv(sb, "Monitor", "not installed (gc_monitor off)");
        }
        if (GcMonitor.installError() != null) {
            kv(sb, "Listener error", GcMonitor.installError());
        }
        hist(sb, "Pauses", GcMonitor.pauses());
        // Each collector gets its own line, marked pause or concurrent, with its count and its
        // total and maximum milliseconds.
        for (Map.Entry<String, GcMonitor.CollectorStats> e : GcMonitor.byCollector().entrySet()) {
            GcMonitor.CollectorStats c = e.getValue();
            sb.append(String.format(Locale.ROOT, "  %s (%s): %d, total %d ms, max %d ms%n",
                    e.getKey(), c.pause ? "pause" : "concurrent", c.count, c.totalMs, c.maxMs));
        }
        kv(sb, "Collectors", String.join(", ", GcMonitor.collectorNames()));
        long after = GcMonitor.lastHeapAfterGcBytes();
        // A negative value stands for "no collection seen yet" and is not converted to MB.
        kv(sb, "Heap after last GC", after < 0 ? "no GC yet" : mb(after));
    }

    private static void system(StringBuilder sb) {
        section(sb, "System");
        // pct and rate print "n/a" for negative inputs, so a metric reported as negative is shown
        // as unavailable.
        kv(sb, "CPU", "process " + pct(SystemMonitor.processCpu()) + ", system " + pct(SystemMonitor.systemCpu()));
        kv(sb, "Heap", "used " + mb(SystemMonitor.heapUsed()) + ", committed " + mb(SystemMonitor.heapCommitted())
                + ", max " + mb(SystemMonitor.heapMax()) + ", peak " + mb(SystemMonitor.peakHeapUsed()));
        kv(sb, "Server thread allocation", rate(SystemMonitor.serverAllocMBps())
                + ", peak " + rate(SystemMonitor.peakServerAllocMBps()));
        kv(sb, "Thread CPU time", SystemMonitor.threadCpuSupported() ? "supported" : "not supported");
    }

    private static void frames(StringBuilder sb) {
        section(sb, "Frames");
        hist(sb, "Lifetime", FrameStats.lifetime());
        // A start time of 0 skips the session lines, and an end time of 0 marks the session as
        // still running.
        if (FrameStats.sessionStartEpochMs() > 0) {
            long end = FrameStats.sessionEndEpochMs();
            kv(sb, "Last session", Instant.ofEpochMilli(FrameStats.sessionStartEpochMs()) + " to "
                    + (end == 0 ? "now (running)" : Instant.ofEpochMilli(end).toString()));
            hist(sb, "Session", FrameStats.session());
        }
        frameSpikes(sb, FrameStats.spikes().top(TOP, FrameStats.FrameSpike::frameMs));
    }

    private static void frameSpikes(StringBuilder sb, List<FrameStats.FrameSpike> spikes) {
        sb.append("  Frame spikes (").append(spikes.size()).append("):\n");
        if (spikes.isEmpty()) {
            sb.append("    none\n");
        }
        for (FrameStats.FrameSpike s : spikes) {
            sb.append(String.format(Locale.ROOT,
                    "    %s  %.1f ms: chunk loads in the last second %d, server tick %s, screen %s, entities %d,"
                            + " particles %s%n",
                    Instant.ofEpochMilli(s.endEpochMs()), s.frameMs(), s.chunksReceivedLastSecond(),
                    s.serverTickMs() < 0 ? "n/a" : String.format(Locale.ROOT, "%.1f ms", s.serverTickMs()),
                    s.screen(), s.entities(), s.particles()));
        }
    }

    private static void profile(StringBuilder sb) {
        section(sb, "Profile");
        // With no finished snapshot the section is a single line, noting whether a session is
        // running, and the method returns early.
        ProfileSession.Snapshot s = ProfileSession.last();
        if (s == null) {
            sb.append("  no profile session yet").append(ProfileSession.running() ? " (one is running)" : "").append('\n');
            return;
        }
        kv(sb, "Session", String.format(Locale.ROOT, "%s to %s (%.0f s), stopped by %s",
                Instant.ofEpochMilli(s.startEpochMs()), Instant.ofEpochMilli(s.endEpochMs()), s.seconds(), s.stopReason()));
        // This line appears only when the snapshot recorded a hook fault.
        if (s.hookFault() != null) {
            kv(sb, "Hook fault (profiling stopped early)", s.hookFault());
        }
        table(sb, "Entities (per type)", s.entities());
        table(sb, "Functions", s.functions());
        table(sb, "Worldgen stages", s.worldgenStages());
        table(sb, "Placed features", s.features());
        table(sb, "Structure attempts", s.structureAttempts());
        table(sb, "Structure starts created", s.structureStartsCreated());
        table(sb, "Structure pieces", s.structurePieces());

        // Per namespace, i.e. per mod. Stages and created starts are left out: both are already
        // counted in the other tables (stages nest features, created starts are attempts).
        Map<String, Double> perNamespace = new TreeMap<>();
        // The sums use every row of each list, not only the TOP rows shown in the tables. The
        // TreeMap orders namespaces alphabetically, so two demo rows of 1.5 and 2.0 ms print as
        // one demo line of 3.50 ms.
        for (List<ProfileSession.NamedRow> rows : List.of(s.entities(), s.functions(), s.features(),
                s.structureAttempts(), s.structurePieces())) {
            for (ProfileSession.NamedRow r : rows) {
                perNamespace.merge(r.namespace(), r.totalMs(), Double::sum);
            }
        }
        sb.append("  Time per namespace (mod):\n");
        if (perNamespace.isEmpty()) {
            sb.append("    none\n");
        }
        // The namespace is left-justified in 24 columns and the total is right-aligned in 10
        // columns.
        perNamespace.forEach((ns, ms) -> sb.append(String.format(Locale.ROOT, "    %-24s %10.2f ms%n", ns, ms)));

        sb.append("  Saves (").append(s.saves().size()).append("):\n");
        if (s.saves().isEmpty()) {
            sb.append("    none\n");
        }
        // Each entry is an epoch-millisecond time at index 0 and nanoseconds at index 1; dividing
        // by 1e6 turns 2500000 ns into "2.50 ms".
        for (long[] save : s.saves()) {
            sb.append(String.format(Locale.ROOT, "    %s  %.2f ms%n", Instant.ofEpochMilli(save[0]), save[1] / 1e6));
        }
        sb.append("  Thread-group CPU:\n");
        if (s.threadGroupCpuNs().isEmpty()) {
            sb.append("    not sampled\n");
        }
        // Thread groups are ordered by CPU nanoseconds, largest first, and printed in milliseconds
        // with one decimal.
        s.threadGroupCpuNs().entrySet().stream()
                .sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
                .forEach(e -> sb.append(String.format(Locale.ROOT, "    %-32s %10.1f ms%n", e.getKey(), e.getValue() / 1e6)));
        hist(sb, "Server ticks", s.serverTicks());
        hist(sb, "GC pauses", s.gcPauses());
        // A snapshot without frame data skips both the frame histogram and the frame spike list.
        if (s.frames() != null) {
            hist(sb, "Frames", s.frames());
        }
        kv(sb, "Chunks", "new " + s.newChunks() + ", loaded from disk " + s.loadedChunks());
        kv(sb, "Peaks", "heap " + mb(s.peakHeapBytes()) + ", server thread allocation " + rate(s.peakServerAllocMBps()));
        spikes(sb, "Server spikes in the session", s.serverSpikes());
        if (s.frames() != null) {
            frameSpikes(sb, s.frameSpikes());
        }
        // These two lines are fixed text and are printed the same for every session.
        kv(sb, "Main-thread chunk waits", "not measured");
        kv(sb, "Block-entity ticks", "not measured");
    }

    private static void pregen(StringBuilder sb) {
        section(sb, "Pregen");
        PregenState p = PregenManager.state();
        // A null state means no pregen task, and the section ends after one line.
        if (p == null) {
            sb.append("  no task\n");
            return;
        }
        kv(sb, "Area", String.format(Locale.ROOT, "%s, center chunk %d,%d, radius %d",
                p.dimension, p.centerX, p.centerZ, p.radius));
        kv(sb, "Status", String.valueOf(p.status));
        // The progress fraction is scaled to a percentage, so 0.4567 prints as "45.67%", and %% is
        // a literal percent sign.
        kv(sb, "Progress", String.format(Locale.ROOT, "%.2f%% (%d done, %d failed, %d outside border, %d total)",
                p.progress() * 100, p.completed, p.failed, p.skippedOutsideBorder, p.total()));
        kv(sb, "In flight", String.valueOf(PregenManager.inFlight()));
    }

    // ---- formatting ----------------------------------------------------------------------------

    private static void section(StringBuilder sb, String title) {
        // The leading newline leaves a blank line before each heading.
        sb.append("\n== ").append(title).append(" ==\n");
    }

    private static void kv(StringBuilder sb, String k, String v) {
        sb.append("  ").append(k).append(": ").append(v).append('\n');
    }

    private static void hist(StringBuilder sb, String label, LatencyHistogram h) {
        // An empty histogram prints "no samples" instead of percentiles computed over nothing.
        if (h.count() == 0) {
            kv(sb, label, "no samples");
            return;
        }
        // The last field is the histogram's count at or above 50 ms, which matches the ">=" label.
        kv(sb, label, String.format(Locale.ROOT,
                "%d samples, mean %.2f ms, p50 %.2f ms, p99 %.2f ms, max %.2f ms, %d >= 50 ms",
                h.count(), h.meanMs(), h.percentileMs(0.50), h.percentileMs(0.99), h.maxMs(), h.countAboveMs(50.0)));
    }

    private static void table(StringBuilder sb, String title, List<ProfileSession.NamedRow> rows) {
        sb.append("  ").append(title).append(" (").append(rows.size()).append(" rows):\n");
        if (rows.isEmpty()) {
            sb.append("    none\n");
            return;
        }
        sb.append(String.format(Locale.ROOT, "    %-48s %-16s %10s %12s %10s %10s%n",
                "name", "namespace", "count", "total ms", "avg us", "max ms"));
        // The heading gives the full row count, but at most TOP rows are printed beneath it.
        for (ProfileSession.NamedRow r : rows.subList(0, Math.min(TOP, rows.size()))) {
            sb.append(String.format(Locale.ROOT, "    %-48s %-16s %10d %12.2f %10.1f %10.2f%n",
                    r.name(), r.namespace(), r.count(), r.totalMs(), r.avgUs(), r.maxMs()));
        }
    }

    private static String mb(long bytes) {
        // Bytes are divided by 1048576 (1024 × 1024) and rounded to whole MB, so 536870912 prints
        // "512 MB".
        return String.format(Locale.ROOT, "%.0f MB", bytes / 1048576.0);
    }

    private static String pct(double fraction) {
        // The fraction is scaled by 100 with no decimals, so 0.375 prints "38%".
        return fraction < 0 ? "n/a" : String.format(Locale.ROOT, "%.0f%%", fraction * 100);
    }

    private static String rate(double mbPerSecond) {
        // The rate is printed with one decimal, such as "12.5 MB/s".
        return mbPerSecond < 0 ? "n/a" : String.format(Locale.ROOT, "%.1f MB/s", mbPerSecond);
    }
}
