/*
 * Builds two Forge config specs, one common and one client, each in its own static initializer.
 * Each initializer creates a builder, runs the holder's constructor to define every value against
 * it, and only then calls build(). The holder constructors push a section, define its keys and pop
 * it, so each key becomes a dotted TOML path such as general.enabled or pregen.max_in_flight.
 * Callers read settings through the public value fields on COMMON and CLIENT, while COMMON_SPEC
 * and CLIENT_SPEC are the built specs those fields belong to.
 */
package com.privania.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The two typed config specs. The master switch is on by default and the activation mode is SAFE
 * (user-started pregen only). Switches marked {@code (restart)} are also read by {@link EarlyConfig}
 * and take effect on the next start.
 */
public final class Cif3Config {

    public static final ForgeConfigSpec COMMON_SPEC;
    public static final Common COMMON;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // The Common constructor has to run before build(), because build() captures only the
        // values already defined on this builder.
        COMMON = new Common(builder);
        COMMON_SPEC = builder.build();
    }

    public static final ForgeConfigSpec CLIENT_SPEC;
    public static final Client CLIENT;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // The client spec uses a separate builder, so its sections never mix with the common ones.
        CLIENT = new Client(builder);
        CLIENT_SPEC = builder.build();
    }

    /**
     * Only static holders are exposed, so the class is never instantiated.
     */
    private Cif3Config() {
    }

    /**
     * Holds one typed handle per common key, with each field assigned exactly once in the
     * constructor below.
     */
    public static final class Common {

        // general
        public final ForgeConfigSpec.BooleanValue enabled;
        public final ForgeConfigSpec.EnumValue<Cif3Mode> mode;

        // compatibility
        public final ForgeConfigSpec.BooleanValue autoDetectMods;
        public final ForgeConfigSpec.BooleanValue disableConflictingFeatures;
        public final ForgeConfigSpec.BooleanValue failClosed;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> forceDisabledModules;

        // diagnostics — monitors
        public final ForgeConfigSpec.BooleanValue diagnosticsEnabled;
        // diagnostics — instrumentation
        public final ForgeConfigSpec.BooleanValue profilingHooks;
        public final ForgeConfigSpec.BooleanValue hookEntities;
        public final ForgeConfigSpec.BooleanValue hookWorldgen;
        public final ForgeConfigSpec.BooleanValue hookFunctions;
        public final ForgeConfigSpec.BooleanValue hookAutosave;
        // diagnostics — profiling
        public final ForgeConfigSpec.IntValue serverSpikeThresholdMs;
        public final ForgeConfigSpec.BooleanValue logSpikes;
        public final ForgeConfigSpec.IntValue maxProfileMinutes;
        public final ForgeConfigSpec.BooleanValue threadCpuSampling;

        // pregen
        public final ForgeConfigSpec.BooleanValue pregenEnabled;
        public final ForgeConfigSpec.BooleanValue pregenAdaptive;
        public final ForgeConfigSpec.IntValue pregenMaxInFlight;
        public final ForgeConfigSpec.IntValue pregenMaxNewPerTick;
        public final ForgeConfigSpec.DoubleValue pregenTargetMspt;
        public final ForgeConfigSpec.DoubleValue pregenMaxHeapFraction;
        public final ForgeConfigSpec.IntValue pregenMaxRadius;
        public final ForgeConfigSpec.BooleanValue pregenOnlyWhenNoPlayers;
        public final ForgeConfigSpec.BooleanValue pregenAllowWithOtherPregenerators;
        public final ForgeConfigSpec.BooleanValue pregenAutoResume;

        Common(ForgeConfigSpec.Builder b) {
            // Section and key names here must match the dotted paths that EarlyConfig reads by
            // hand, such as general.enabled and diagnostics.profiling_hooks. If a key is renamed
            // here but not there, EarlyConfig silently falls back to its hard-coded default.
            b.push("general");
            // The key name "enabled" is reused under general, diagnostics and pregen; they stay
            // distinct only because of the section pushed around each one.
            enabled = b.comment("Master switch. false = cif3 registers commands and nothing else. (restart for mixin hooks)")
                    .define("enabled", true);
            // Cif3Mode is declared in the order PASSIVE, SAFE, EXPERIMENTAL, and atLeast compares
            // ordinals, so reordering the constants would change every mode check.
            mode = b.comment(
                            "PASSIVE: compatibility detection + diagnostics only.",
                            "SAFE: also allows features verified not to change game content (user-started pregen).",
                            "EXPERIMENTAL: reserved; version 1.0.0 ships no experimental modules. (restart)")
                    .defineEnum("mode", Cif3Mode.SAFE);
            b.pop();

            b.push("compatibility");
            autoDetectMods = b.comment("Inspect the installed mod list (Forge ModList / LoadingModList) at startup.")
                    .define("auto_detect_mods", true);
            disableConflictingFeatures = b.comment(
                            "Turn off a cif3 module when a mod with a known conflict for that module is installed.")
                    .define("disable_conflicting_features", true);
            failClosed = b.comment(
                            "When true, a module whose safety cannot be established (overlapping mod, detection failure)",
                            "is not started. When false it starts with a warning.")
                    .define("fail_closed", true);
            // The default supplier yields an empty list, and the validator accepts only String
            // elements, so an empty list is valid. EarlyConfig reads the same path and keeps every
            // non-null entry as a string.
            forceDisabledModules = b.comment(
                            "Module ids to always disable, e.g. [\"hook_worldgen\", \"pregen\"]. See /cif3 modules. (restart for hooks)")
                    .defineListAllowEmpty(List.of("force_disabled_modules"), List::of, o -> o instanceof String);
            b.pop();

            b.push("diagnostics");
            diagnosticsEnabled = b.comment("Lightweight always-on monitors (tick time, GC pauses, heap, frame time).")
                    .define("enabled", true);
            // EarlyConfig forces this switch off when the common file cannot be parsed, whatever
            // the file says.
            profilingHooks = b.comment(
                            "(restart) Apply inject-only timing hooks used by /cif3 profile. They are inert",
                            "(one boolean check) until a profile session is started. false = no cif3 mixins are applied at all.")
                    .define("profiling_hooks", true);
            hookEntities = b.comment("(restart) Per-entity-type server tick timing (ServerLevel#tickNonPassenger).")
                    .define("hook_entities", true);
            hookWorldgen = b.comment(
                            "(restart) World generation timing: structure starts/references, feature decoration,",
                            "per placed feature and per structure piece placement.")
                    .define("hook_worldgen", true);
            hookFunctions = b.comment("(restart) Per datapack function timing (ServerFunctionManager#execute).")
                    .define("hook_functions", true);
            hookAutosave = b.comment("(restart) Time vanilla autosave / save-all (MinecraftServer#saveEverything).")
                    .define("hook_autosave", true);
            // The default is 100 ms, and accepted values run from 20 to 60000 ms inclusive.
            serverSpikeThresholdMs = b.comment("Server ticks longer than this are recorded as spikes with context.")
                    .defineInRange("server_spike_threshold_ms", 100, 20, 60000);
            logSpikes = b.comment("Also write each recorded server spike to the log.").define("log_spikes", false);
            // With the default of 120, a session started at minute 0 stops itself at minute 120;
            // the allowed range is 1 to 1440 minutes, which is one day.
            maxProfileMinutes = b.comment(
                            "A profile session stops itself after this many minutes (bounds memory and overhead).")
                    .defineInRange("max_profile_minutes", 120, 1, 1440);
            threadCpuSampling = b.comment("During a profile session, sample CPU time per thread group every 5 s.")
                    .define("thread_cpu_sampling", true);
            b.pop();

            b.push("pregen");
            pregenEnabled = b.comment("Allow /cif3 pregen. Nothing is generated until an operator runs /cif3 pregen start.")
                    .define("enabled", true);
            pregenAdaptive = b.comment("Adapt the number of chunks in flight to measured MSPT / heap / GC pauses.")
                    .define("adaptive", true);
            // Caps outstanding chunk requests, between 1 and 64. With the default of 24 and
            // max_new_per_tick at 8, three ticks of full-rate requests would reach the cap if no
            // chunk finished in between.
            pregenMaxInFlight = b.comment("Upper bound of chunks requested but not yet finished.")
                    .defineInRange("max_in_flight", 24, 1, 64);
            pregenMaxNewPerTick = b.comment("Upper bound of new chunk requests per server tick.")
                    .defineInRange("max_new_per_tick", 8, 1, 32);
            // The target is a double from 5.0 to 200.0 ms. The default of 35.0 sits below the 50
            // ms that one tick may take at 20 ticks per second.
            pregenTargetMspt = b.comment("Pregen backs off when the server tick time (5 s average) exceeds this.")
                    .defineInRange("target_mspt", 35.0, 5.0, 200.0);
            // For example, with a 4 GB maximum heap and the default of 0.85, pregen pauses once
            // more than 3.4 GB is in use. The bounds 0.30 to 0.98 keep the threshold away from
            // both extremes.
            pregenMaxHeapFraction = b.comment("Pregen pauses while used heap / max heap is above this fraction.")
                    .defineInRange("max_heap_fraction", 0.85, 0.30, 0.98);
            // The radius is counted in chunks. At the default of 1000, a square area would span
            // 2001 chunks per side.
            pregenMaxRadius = b.comment("Largest radius (in chunks) accepted by /cif3 pregen start.")
                    .defineInRange("max_radius", 1000, 1, 10000);
            pregenOnlyWhenNoPlayers = b.comment("Only run while no players are online (useful on dedicated servers).")
                    .define("only_when_no_players", false);
            // This setting is off by default, so starting cif3 pregen is refused while either of
            // the named pre-generators is installed.
            pregenAllowWithOtherPregenerators = b.comment(
                            "Allow starting cif3 pregen while Chunky or Chunk Pregenerator is installed.",
                            "Two pre-generators running at once compete for the same worker threads.")
                    .define("allow_with_other_pregenerators", false);
            pregenAutoResume = b.comment("Resume an unfinished pregen task automatically when the server starts.")
                    .define("auto_resume_after_restart", false);
            b.pop();
        }
    }

    /**
     * Holds client-only frame settings under the single section "frames", which is built into
     * CLIENT_SPEC.
     */
    public static final class Client {

        public final ForgeConfigSpec.BooleanValue frameMonitor;
        public final ForgeConfigSpec.IntValue frameSpikeThresholdMs;
        public final ForgeConfigSpec.BooleanValue ignoreUnfocused;

        Client(ForgeConfigSpec.Builder b) {
            b.push("frames");
            frameMonitor = b.comment("Record frame times (average FPS, 1% low, p99, max) while in a world.")
                    .define("enabled", true);
            // At the default of 50 ms, any frame slower than the pace of 20 frames per second is
            // recorded. The accepted range is 10 to 10000 ms.
            frameSpikeThresholdMs = b.comment("Frames longer than this are recorded as stutter events with context.")
                    .defineInRange("spike_threshold_ms", 50, 10, 10000);
            // On by default, so frames from an unfocused window, which may be throttled on
            // purpose, do not count as stutter.
            ignoreUnfocused = b.comment(
                            "Do not record frames while the window is unfocused (Dynamic FPS throttles those on purpose).")
                    .define("ignore_unfocused", true);
            // Every push in both constructors is matched by a pop, so each builder returns to its
            // root before build() runs.
            b.pop();
        }
    }
}
