package com.privania.client;

import com.privania.Cif3;
import com.privania.config.Cif3Config;
import com.privania.diag.FrameStats;
import com.privania.diag.LatencyHistogram;
import com.privania.diag.ReportWriter;
import com.privania.diag.ServerMonitor;
import com.privania.diag.SystemMonitor;
import com.privania.module.ModuleManager;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Client-only half of cif3: per-frame render latency and frame-spike analysis,
 * chunk-load rate correlation and the /cif3client command.
 * Initialised only on the client.
 */
public final class Cif3Client {

    private Cif3Client() {
    }

    /** nanoTime of the previous rendered frame, or -1 before the first one. */
    private static long lastFrameNs = -1L;
    /** Whether the previous frame was recorded; warm-up and loading frames never form an interval. */
    private static boolean lastFrameRecorded;

    /** Chunk-load events received since the current frame started. */
    private static final AtomicInteger chunkLoadsSinceFrame = new AtomicInteger();
    /** Total chunk-load events since client start (level load included) — health probe. */
    private static final AtomicLong chunkLoadsTotal = new AtomicLong();
    /** Size of the ring of recent per-frame chunk-load counts read by the spike handler. */
    private static final int RECENT = 512;

    public static void init(IEventBus modBus) {
        FrameStats.markAvailable();
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, Cif3Client::onRenderTick);
        MinecraftForge.EVENT_BUS.addListener(Cif3Client::onChunkLoad);
        MinecraftForge.EVENT_BUS.addListener(Cif3Client::onRegisterClientCommands);
    }

    /**
     * Runs at START of every render tick, before the frame is drawn: the gap
     * since the previous START is the previous frame's wall time — the frame
     * interval a user sees as smooth or jittery.
     */
    private static void onRenderTick(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.START) {
            return;
        }
        long now = System.nanoTime();
        long prev = lastFrameNs;
        // Updated before the module check so that, when the monitor is switched back on, the first
        // interval is measured from a real frame rather than a stale timestamp.
        lastFrameNs = now;

        if (!ModuleManager.enabled(com.privania.module.Module.FRAME_MONITOR)) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Frames with no level loaded, or unfocused frames when ignoreUnfocused is set, are not
        // recorded.
        boolean record = mc.f_91073_ != null
                && (!Cif3Config.CLIENT.ignoreUnfocused.get() || mc.m_91302_());
        // Only an interval between two consecutive recordable frames is a
        // frame time; warm-up and loading frames break the chain.
        if (record && lastFrameRecorded && prev > 0) {
            long ns = now - prev;
            FrameStats.record(ns);
            // The int is widened to long before the multiply so that thresholds above roughly 2147
            // ms cannot overflow; 50 ms gives 50,000,000 ns.
            if (ns >= Cif3Config.CLIENT.frameSpikeThresholdMs.get() * 1_000_000L) {
                spike(mc, ns, prev);
            }
        }
        lastFrameRecorded = record;

        // Frame boundary: publish this frame's chunk-load count to the ring
        // the spike handler reads for causal context.
        recentLoads[recentNext] = chunkLoadsSinceFrame.getAndSet(0);
        recentTimes[recentNext] = now;
        // The ring overwrites the oldest slot; with 512 slots at 60 FPS it covers about 8.5
        // seconds.
        recentNext = (recentNext + 1) % RECENT;
    }

    private static final int[] recentLoads = new int[RECENT];
    private static final long[] recentTimes = new long[RECENT];
    private static int recentNext;

    /** Chunk loads in the recent ring at or after fromNs, plus those of the current frame. */
    private static int loadsSince(long fromNs) {
        int sum = chunkLoadsSinceFrame.get(); // current, not-yet-rotated frame
        for (int i = 0; i < RECENT; i++) {
            // A zero time marks a slot that has never been written, so unfilled slots before the
            // ring wraps contribute nothing.
            if (recentTimes[i] != 0 && recentTimes[i] >= fromNs) {
                sum += recentLoads[i];
            }
        }
        return sum;
    }

    /** Full causal-context snapshot for one over-threshold frame. */
    private static void spike(Minecraft mc, long ns, long frameStartNs) {
        // The server tick time is only available when the integrated server runs in this process;
        // -1 marks it absent.
        double serverTick = mc.m_91091_() ? ServerMonitor.recentMaxMs(2) : -1;
        String screen = mc.f_91080_ == null ? "-" : mc.f_91080_.getClass().getSimpleName();
        int entities = mc.f_91073_ == null ? 0 : mc.f_91073_.m_104813_();
        String particles = mc.f_91061_ == null ? "?" : mc.f_91061_.m_107403_();
        FrameStats.spike(new FrameStats.FrameSpike(System.currentTimeMillis(), ns / 1e6,
                loadsSince(frameStartNs - 1_000_000_000L),
                serverTick, screen, entities, particles));
    }

    private static void onChunkLoad(ChunkEvent.Load e) {
        // Only client-side level events count; on an integrated server, server-side chunk loads
        // fire the same event.
        if (e.getLevel() != null && e.getLevel().m_5776_()) {
            chunkLoadsSinceFrame.incrementAndGet();
            // Exactly one thread sees the value 1, so the debug line is logged at most once.
            if (chunkLoadsTotal.incrementAndGet() == 1) {
                Cif3.LOG.debug("[cif3] first client chunk load event received");
            }
        }
    }

    /** Lifetime chunk-load events observed (level load included). */
    public static long chunkLoadsTotal() {
        return chunkLoadsTotal.get();
    }

    private static void onRegisterClientCommands(RegisterClientCommandsEvent e) {
        e.getDispatcher().register(Commands.m_82127_("cif3client")
                .then(Commands.m_82127_("status").executes(c -> status(c.getSource())))
                .then(Commands.m_82127_("profile")
                        .then(Commands.m_82127_("start").executes(c -> {
                            FrameStats.startSession();
                            SystemMonitor.resetPeaks();
                            say(c.getSource(), "cif3 client frame profile started", ChatFormatting.GREEN);
                            return 1;
                        }))
                        .then(Commands.m_82127_("stop").executes(c -> {
                            FrameStats.stopSession();
                            // Called after stopping, so the summary covers exactly the frames of
                            // the finished session.
                            LatencyHistogram h = FrameStats.session();
                            say(c.getSource(), String.format(Locale.ROOT,
                                    "stopped: %d frames, avg %.1f FPS, 1%% low %.1f FPS, p99 %.1f ms, max %.0f ms",
                                    h.count(), fps(h.meanMs()), fps(h.worstMeanMs(0.01)),
                                    h.percentileMs(0.99), h.maxMs()), ChatFormatting.GREEN);
                            return 1;
                        })))
                .then(Commands.m_82127_("report").executes(c -> {
                    try {
                        String path = ReportWriter.write("client");
                        say(c.getSource(), "cif3 client report saved: " + path, ChatFormatting.GREEN);
                        return 1;
                    } catch (Exception ex) {
                        Cif3.LOG.error("[cif3] could not write client report", ex);
                        say(c.getSource(), "Could not write report: " + ex, ChatFormatting.RED);
                        return 0;
                    }
                })));
    }

    private static int status(CommandSourceStack s) {
        LatencyHistogram h = FrameStats.lifetime();
        // An empty histogram has no meaningful mean or percentiles, so the stats line is skipped.
        if (h.count() == 0) {
            say(s, "No frames recorded yet", ChatFormatting.GRAY);
            return 1;
        }
        say(s, String.format(Locale.ROOT,
                        "Frames since start: %d | avg %.1f FPS | 1%% low %.1f FPS | 0.1%% low %.1f FPS | p99 %.1f ms | max %.0f ms | %d frames >= 50 ms",
                        h.count(), fps(h.meanMs()), fps(h.worstMeanMs(0.01)), fps(h.worstMeanMs(0.001)),
                        h.percentileMs(0.99), h.maxMs(), h.countAboveMs(50.0)),
                ChatFormatting.WHITE);
        if (FrameStats.sessionRunning()) {
            say(s, "A frame profile session is running", ChatFormatting.GRAY);
        }
        return 1;
    }

    private static double fps(double ms) {
        // A non-positive mean maps to 0 FPS instead of infinity; for example, 16.7 ms gives about
        // 59.9 FPS.
        return ms <= 0 ? 0 : 1000.0 / ms;
    }

    private static void say(CommandSourceStack s, String msg, ChatFormatting color) {
        s.m_288197_(() -> Component.m_237113_(msg).m_130940_(color), false);
    }
}
