/*
 * Registers the /cif3 command tree when Forge fires its command registration event, and implements
 * each subcommand as a static handler. Each handler reads shared diagnostic, compatibility,
 * module, profiling or pregeneration state and prints formatted chat lines back to the command
 * source. One permission predicate on the root literal gates every branch. Handlers follow
 * Brigadier's integer convention: they return 1 on success, or send an error to the source and
 * return 0. Pregeneration start takes a radius and an optional chunk centre, which defaults to the
 * sender's position.
 */
package com.privania.command;

import com.privania.Cif3;
import com.privania.compat.CompatScanner;
import com.privania.compat.CompatStatus;
import com.privania.diag.FrameStats;
import com.privania.diag.GcMonitor;
import com.privania.diag.LatencyHistogram;
import com.privania.diag.ProfileSession;
import com.privania.diag.ReportWriter;
import com.privania.diag.ServerMonitor;
import com.privania.diag.SystemMonitor;
import com.privania.module.Module;
import com.privania.module.ModuleManager;
import com.privania.module.ModuleRules;
import com.privania.pregen.PregenManager;
import com.privania.pregen.PregenState;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * The /cif3 command tree: status, compatibility, modules, profiling, reports
 * and chunk pregeneration.
 */
public final class Cif3Commands {
    /**
     * Holder of static handlers only, so no instances are created.
     */
    private Cif3Commands() {
    }

    /**
     * Operators at permission level 2, or the owner of a singleplayer / LAN world.
     */
    private static final Predicate<CommandSourceStack> ALLOWED = src -> {
        // Sources at permission level 2 pass at once, without the player check below.
        if (src.m_6761_(2)) return true;
        ServerPlayer p = src.m_230896_();
        // Otherwise a player must be behind the source and the server must accept that player's
        // profile, which the doc comment describes as the owner of a singleplayer or LAN world; a
        // source with no player, such as one failing the level check above, is rejected.
        return p != null && src.m_81377_().m_7779_(p.m_36316_());
    };

    /**
     * Passes the event's dispatcher to register each time the event fires.
     */
    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent e) {
        register(e.getDispatcher());
    }

    /**
     * The root requires ALLOWED, so every child is blocked for sources that fail it. radius must
     * be at least 0. The centre coordinates are optional but must be given together, because only
     * the centerChunkZ node executes. The pause, resume and stop lambdas call the manager only
     * when the command runs.
     */
    static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("cif3")
                .requires(ALLOWED)
                .then(Commands.m_82127_("status").executes(Cif3Commands::status))
                .then(Commands.m_82127_("mods")
                        .executes(c -> mods(c, false))
                        .then(Commands.m_82127_("all").executes(c -> mods(c, true))))
                .then(Commands.m_82127_("modules").executes(Cif3Commands::modules))
                .then(Commands.m_82127_("profile")
                        .then(Commands.m_82127_("start").executes(Cif3Commands::profileStart))
                        .then(Commands.m_82127_("stop").executes(Cif3Commands::profileStop))
                        .then(Commands.m_82127_("status").executes(Cif3Commands::profileStatus)))
                .then(Commands.m_82127_("report").executes(Cif3Commands::report))
                .then(Commands.m_82127_("pregen")
                        .then(Commands.m_82127_("start")
                                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(0))
                                        .executes(c -> pregenStart(c, null))
                                        .then(Commands.m_82129_("centerChunkX", IntegerArgumentType.integer())
                                                .then(Commands.m_82129_("centerChunkZ", IntegerArgumentType.integer())
                                                        .executes(c -> pregenStart(c,
                                                                new ChunkPos(
                                                                        IntegerArgumentType.getInteger(c, "centerChunkX"),
                                                                        IntegerArgumentType.getInteger(c, "centerChunkZ"))))))))
                        .then(Commands.m_82127_("pause").executes(c -> pregenSimple(c, PregenManager.pause(), "pregen paused")))
                        .then(Commands.m_82127_("resume").executes(c -> pregenSimple(c, PregenManager.resume(), "pregen resumed")))
                        .then(Commands.m_82127_("stop").executes(c -> pregenSimple(c, PregenManager.stop(),
                                "pregen stopped; all cif3 chunk tickets released")))
                        .then(Commands.m_82127_("status").executes(Cif3Commands::pregenStatus))));
    }

    // ---- status ------------------------------------------------------------

    private static int status(CommandContext<CommandSourceStack> c) {
        CommandSourceStack s = c.getSource();
        send(s, title(Cif3.NAME + " status").m_7220_(gray("  mode " + ModuleManager.mode())));
        int on = 0;
        // Counts enabled modules for an "on/total" summary, e.g. 7/12.
        for (Module m : Module.values()) if (ModuleManager.enabled(m)) on++;
        send(s, line("Modules", on + "/" + Module.values().length + " enabled (/cif3 modules)"));

        LatencyHistogram h = ServerMonitor.lifetime();
        // Skipped until at least one tick has been recorded, so no percentile is read from an
        // empty histogram.
        if (h.count() > 0) {
            // 100 and 1200 recent ticks match the 5 s and 60 s labels at the nominal 20 ticks per
            // second (100 / 20 = 5).
            send(s, line("MSPT", String.format(Locale.ROOT,
                    "5 s %.1f ms | 60 s %.1f ms (max %.0f) | p99 since start %.1f ms",
                    ServerMonitor.recentMeanMs(100),
                    ServerMonitor.recentMeanMs(1200),
                    ServerMonitor.recentMaxMs(1200),
                    h.percentileMs(0.99))));
        }
        // Printed only when frame stats exist and hold samples. FPS is 1000 divided by a frame
        // time in ms, so a 16.7 ms mean prints 60 FPS, and worstMeanMs(0.01) feeds the "1% low".
        if (FrameStats.available() && FrameStats.lifetime().count() > 0) {
            LatencyHistogram f = FrameStats.lifetime();
            send(s, line("Frames", String.format(Locale.ROOT,
                    "avg %.0f FPS | 1%% low %.0f FPS | p99 %.1f ms | max %.0f ms",
                    1000.0 / f.meanMs(), 1000.0 / f.worstMeanMs(0.01), f.percentileMs(0.99), f.maxMs())));
        }
        LatencyHistogram gc = GcMonitor.pauses();
        // When the monitor is installed, pauses of 50 ms or more are counted separately.
        send(s, line("GC", GcMonitor.installed()
                ? String.format(Locale.ROOT, "%d pauses, max %.0f ms, %d >= 50 ms",
                        gc.count(), gc.maxMs(), gc.countAboveMs(50.0))
                : "monitor off"));
        // The values are treated as bytes and divided by 1048576 (1024 * 1024) to print MB; the
        // fraction is scaled to a percentage.
        send(s, line("Heap", String.format(Locale.ROOT, "%.0f / %.0f MB (%.0f%%)",
                SystemMonitor.heapUsed() / 1048576.0, SystemMonitor.heapMax() / 1048576.0,
                SystemMonitor.heapFraction() * 100)));

        send(s, line("Chunks", "new " + ServerMonitor.newChunksTotal()
                + ", from disk " + ServerMonitor.loadedChunksTotal() + " since server start"));

        // A session that is not running but left a last snapshot is shown as stopped with a report
        // available.
        send(s, line("Profile", ProfileSession.running() ? "running"
                : ProfileSession.last() != null ? "stopped (report available)" : "not started"));
        PregenState p = PregenManager.state();
        // progress() is read as a 0..1 fraction, so 0.256 prints 25.6%.
        send(s, line("Pregen", p == null ? "no task"
                : p.status + String.format(Locale.ROOT, " %.1f%%", p.progress() * 100)));
        return 1;
    }

    // ---- mods / modules ----------------------------------------------------

    private static int mods(CommandContext<CommandSourceStack> c, boolean all) {
        CommandSourceStack s = c.getSource();
        // A detection error stops the listing: the error is sent and the result is 0.
        if (CompatScanner.detectionError() != null) {
            s.m_81352_(Component.m_237113_("Mod detection failed: " + CompatScanner.detectionError()));
            return 0;
        }
        send(s, title("Compatibility (" + CompatScanner.installed().size() + " mods installed)"));
        int unknown = 0;
        for (CompatScanner.InstalledMod m : CompatScanner.installed()) {
            // Mods with no database entry are always counted in unknown, but are listed only when
            // "all" was given.
            if (m.known() == null) {
                unknown++;
                if (!all) continue;
            }
            // An exhaustive switch with no default maps each status to a colour, so a new status
            // constant will not compile here until it is mapped.
            ChatFormatting col = switch (m.status()) {
                case VERIFIED -> ChatFormatting.GREEN;
                case UNVERIFIED_VERSION -> ChatFormatting.YELLOW;
                case OVERLAP -> ChatFormatting.GOLD;
                case CONFLICT -> ChatFormatting.RED;
                case UNKNOWN -> ChatFormatting.GRAY;
            };
            MutableComponent line = Component.m_237113_(" " + m.modId() + " ").m_130940_(ChatFormatting.WHITE)
                    .m_7220_(Component.m_237113_(m.version()).m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237113_("  " + m.status().label).m_130940_(col));
            // Only mods with a database entry get a hover tooltip showing its note; unknown mods
            // listed under "all" have none.
            if (m.known() != null) {
                line.m_130938_(st -> st.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237113_(m.known().note()))));
            }
            send(s, line);
        }
        if (!all) {
            // This count of hidden mods appears only in the filtered view.
            send(s, gray(" + " + unknown + " mods not in the cif3 database (/cif3 mods all to list them)"));
        }
        // Counts over every installed mod, including unknown ones that were hidden from the list
        // above.
        long restricted = CompatScanner.installed().stream()
                .filter(m -> m.status() == CompatStatus.OVERLAP || m.status() == CompatStatus.CONFLICT).count();
        if (restricted > 0) {
            send(s, Component.m_237113_(" " + restricted
                    + " mod(s) overlap or conflict with a cif3 module; see /cif3 modules")
                    .m_130940_(ChatFormatting.GOLD));
        }
        return 1;
    }

    private static int modules(CommandContext<CommandSourceStack> c) {
        CommandSourceStack s = c.getSource();
        send(s, title("Modules").m_7220_(gray("  mode " + ModuleManager.mode())));
        for (Module m : Module.values()) {
            ModuleRules.Decision d = ModuleManager.decision(m);
            // Disabled modules show their decision reason; a hook note, when present, replaces
            // that text even for enabled modules.
            String extra = d.enabled() ? "" : " - " + d.reason();
            String hook = ModuleManager.hookNote(m);
            if (hook != null) extra = " - " + hook;
            MutableComponent line = Component.m_237113_(d.enabled() ? " [on]  " : " [off] ")
                    .m_130940_(d.enabled() ? ChatFormatting.GREEN : ChatFormatting.RED)
                    .m_7220_(Component.m_237113_(m.id).m_130940_(ChatFormatting.WHITE))
                    .m_7220_(gray(extra));
            // Hovering over a module line shows the module's description.
            line.m_130938_(st -> st.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                    Component.m_237113_(m.description))));
            send(s, line);
            // Warnings are printed under each module, whether it is on or off.
            for (String w : d.warnings()) {
                send(s, Component.m_237113_("        warning: " + w).m_130940_(ChatFormatting.GOLD));
            }
        }
        return 1;
    }

    // ---- profile -----------------------------------------------------------

    private static int profileStart(CommandContext<CommandSourceStack> c) {
        // Only one profile session may run at a time; a second start is refused with result 0.
        if (ProfileSession.running()) {
            c.getSource().m_81352_(Component.m_237113_("A profile session is already running"));
            return 0;
        }
        ProfileSession.start();
        // Tell the user when no timing hooks are active, so an empty
        // entity/worldgen list in the report is not a surprise.
        boolean hooks = ModuleManager.enabled(Module.HOOK_ENTITIES) || ModuleManager.enabled(Module.HOOK_WORLDGEN)
                || ModuleManager.enabled(Module.HOOK_FUNCTIONS);
        send(c.getSource(), Component.m_237113_("cif3 profile started." + (hooks ? "" :
                " (No timing hooks are applied this session; only tick/frame/GC data will be collected.)"))
                .m_130940_(ChatFormatting.GREEN));
        return 1;
    }

    private static int profileStop(CommandContext<CommandSourceStack> c) {
        // Stopping without a running session is an error with result 0.
        if (!ProfileSession.running()) {
            c.getSource().m_81352_(Component.m_237113_("No profile session is running"));
            return 0;
        }
        // Stopping passes the server and the reason "command" and returns a snapshot whose lists
        // are read below.
        ProfileSession.Snapshot s = ProfileSession.stop(c.getSource().m_81377_(), "command");
        send(c.getSource(), Component.m_237113_(String.format(Locale.ROOT,
                "cif3 profile stopped after %.0f s. Use /cif3 report to save the results.", s.seconds()))
                .m_130940_(ChatFormatting.GREEN));
        // Each list is checked for emptiness before get(0), and its element 0 is shown as the top
        // entry.
        if (!s.entities().isEmpty()) {
            send(c.getSource(), gray(" top entity type: " + s.entities().get(0).name()
                    + String.format(Locale.ROOT, " (%.0f ms)", s.entities().get(0).totalMs())));
        }
        if (!s.features().isEmpty()) {
            send(c.getSource(), gray(" top placed feature: " + s.features().get(0).name()
                    + String.format(Locale.ROOT, " (%.0f ms)", s.features().get(0).totalMs())));
        }
        if (!s.structureAttempts().isEmpty()) {
            send(c.getSource(), gray(" top structure start: " + s.structureAttempts().get(0).name()
                    + String.format(Locale.ROOT, " (%.0f ms)", s.structureAttempts().get(0).totalMs())));
        }
        return 1;
    }

    private static int profileStatus(CommandContext<CommandSourceStack> c) {
        if (ProfileSession.running()) {
            // Elapsed seconds are the current wall-clock time minus the start epoch, divided by
            // 1000; a start 90400 ms ago prints 90 s.
            send(c.getSource(), line("Profile", String.format(Locale.ROOT, "running for %.0f s",
                    (System.currentTimeMillis() - ProfileSession.startEpochMs()) / 1000.0)));
        } else {
            // With no session running, a last snapshot means stopped; no snapshot means not
            // started.
            send(c.getSource(), line("Profile", ProfileSession.last() == null ? "not started" : "stopped"));
        }
        return 1;
    }

    // ---- report ------------------------------------------------------------

    private static int report(CommandContext<CommandSourceStack> c) {
        try {
            // The report is labelled as coming from a dedicated server when the server's check
            // returns true, and from an integrated server otherwise.
            String side = c.getSource().m_81377_().m_6982_()
                    ? "dedicated server" : "integrated server (singleplayer / LAN host)";
            String path = ReportWriter.write(side);
            send(c.getSource(), Component.m_237113_("cif3 report saved: " + path)
                    .m_130940_(ChatFormatting.GREEN));
            return 1;
        } catch (Exception ex) {
            Cif3.LOG.error("[cif3] could not write report", ex);
            c.getSource().m_81352_(Component.m_237113_("Could not write report: " + ex));
            return 0;
        }
    }

    // ---- pregen ------------------------------------------------------------

    private static int pregenStart(CommandContext<CommandSourceStack> c, ChunkPos center) {
        CommandSourceStack s = c.getSource();
        int radius = IntegerArgumentType.getInteger(c, "radius");
        // With no explicit coordinates, the centre is the chunk that contains the block made from
        // the source's position; block x 35 lies in chunk 2 (35 >> 4).
        if (center == null) {
            Vec3 pos = s.m_81371_();
            center = new ChunkPos(BlockPos.m_274446_(pos));
        }
        // PregenManager.start returns null on success; any string is an error message, and the
        // command returns 0 without the summary.
        String err = PregenManager.start(s.m_81372_(), center.f_45578_, center.f_45579_, radius);
        if (err != null) {
            s.m_81352_(Component.m_237113_(err));
            return 0;
        }
        // The area is a square of side 2r + 1 chunks, computed in long so large radii do not
        // overflow int: radius 10 gives 21 * 21 = 441 chunks, and radius 0 gives 1.
        long total = (2L * radius + 1) * (2L * radius + 1);
        send(s, Component.m_237113_(String.format(Locale.ROOT,
                "cif3 pregen started in %s around chunk %d,%d: radius %d chunks (%d chunks). /cif3 pregen status",
                s.m_81372_().m_46472_().m_135782_(), center.f_45578_, center.f_45579_, radius, total))
                .m_130940_(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * Shared by pause, resume and stop: the manager call has already run while the lambda built
     * its arguments, and a null result means success.
     */
    private static int pregenSimple(CommandContext<CommandSourceStack> c, String err, String ok) {
        if (err != null) {
            c.getSource().m_81352_(Component.m_237113_(err));
            return 0;
        }
        send(c.getSource(), Component.m_237113_(ok).m_130940_(ChatFormatting.GREEN));
        return 1;
    }

    private static int pregenStatus(CommandContext<CommandSourceStack> c) {
        CommandSourceStack s = c.getSource();
        PregenState p = PregenManager.state();
        ModuleRules.Decision d = ModuleManager.decision(Module.PREGEN);
        // A disabled pregen module is reported in red, but the task status is still shown below.
        if (!d.enabled()) {
            send(s, Component.m_237113_("pregen module is off: " + d.reason()).m_130940_(ChatFormatting.RED));
        }
        // With no task, only a short line is sent, still with result 1.
        if (p == null) {
            send(s, line("Pregen", "no task"));
            return 1;
        }
        double cps = PregenManager.chunksPerSecond();
        // Chunks still to do exclude completed, failed and border-skipped ones: a total of 441
        // with 200 done, 5 failed and 36 outside leaves 200.
        long remaining = p.total() - p.completed - p.failed - p.skippedOutsideBorder;
        // ETA in minutes is remaining / cps / 60, so 200 chunks at 4 chunks/s gives 0.8 min; a
        // rate of zero or below prints n/a.
        String eta = cps > 0 ? String.format(Locale.ROOT, "%.1f min", remaining / cps / 60.0) : "n/a";
        send(s, title("Pregen " + p.status));
        send(s, line("Area", String.format(Locale.ROOT, "%s, center chunk %d,%d, radius %d",
                p.dimension, p.centerX, p.centerZ, p.radius)));
        send(s, line("Progress", String.format(Locale.ROOT,
                "%.2f%% (%d done, %d failed, %d outside border, %d total)",
                p.progress() * 100, p.completed, p.failed, p.skippedOutsideBorder, p.total())));
        // Speed prints n/a only for a negative rate, so a rate of exactly 0 shows 0.0 chunks/s
        // while the ETA still reads n/a.
        send(s, line("Speed", (cps < 0 ? "n/a" : String.format(Locale.ROOT, "%.1f chunks/s", cps))
                + ", ETA " + eta));
        // The controller line appears only when a controller exists, and it combines in-flight,
        // allowed and ticket counts with the controller's state.
        if (PregenManager.controller() != null) {
            send(s, line("Controller", "in flight " + PregenManager.inFlight()
                    + " / allowed " + PregenManager.controller().allowed()
                    + ", neighbourhood tickets " + PregenManager.held()
                    + " - " + PregenManager.controller().state()));
        }
        // The waiting reason is shown only while the task is RUNNING and the reason is non-empty;
        // the reason must be non-null because isEmpty is called on it.
        if (!PregenManager.waitingReason().isEmpty() && p.status == PregenState.Status.RUNNING) {
            send(s, gray(" " + PregenManager.waitingReason()));
        }
        // Closes with server load (5 s MSPT from the last 100 ticks, and heap percentage) for
        // judging pregen pressure.
        send(s, line("Server", String.format(Locale.ROOT, "MSPT 5 s %.1f ms, heap %.0f%%",
                ServerMonitor.recentMeanMs(100), SystemMonitor.heapFraction() * 100)));
        return 1;
    }

    // ---- formatting --------------------------------------------------------

    private static void send(CommandSourceStack s, Component c) {
        // Every chat line goes through this call with the flag false, and the component is
        // supplied lazily through the lambda.
        s.m_288197_(() -> c, false);
    }

    /**
     * Section headings are aqua and bold.
     */
    private static MutableComponent title(String t) {
        return Component.m_237113_(t).m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD);
    }

    private static MutableComponent line(String k, String v) {
        // Renders " key: value" with a gray key and a white value.
        return Component.m_237113_(" " + k + ": ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(v).m_130940_(ChatFormatting.WHITE));
    }

    private static MutableComponent gray(String t) {
        // Gray text for secondary notes and hints.
        return Component.m_237113_(t).m_130940_(ChatFormatting.GRAY);
    }
}
