package com.privania.module;

import com.privania.config.Cif3Mode;

/**
 * Every optional capability in cif3. Order here is the order they are listed in diagnostics.
 *
 * <p>Hook modules only add timing injectors that feed diagnostics. The two feature modules are the ones
 * that actually operate on the world, so they require a higher minimum {@link Cif3Mode}.</p>
 */
public enum Module {

    // ---- diagnostics (collect only, touch nothing in the simulation) ----------------------------
    SERVER_MONITOR("server_monitor", Kind.DIAGNOSTIC, Cif3Mode.PASSIVE, Side.COMMON,
            "Server tick time (MSPT), percentile histogram and spike recorder (Forge ServerTickEvent)."),
    /**
     * Declaration order matters: values() drives resolution and the diagnostics listing, and
     * PREGEN must come before WORKLOAD_CONTROLLER.
     */
    GC_MONITOR("gc_monitor", Kind.DIAGNOSTIC, Cif3Mode.PASSIVE, Side.COMMON,
            "GC pause notifications from the JVM (count, total, max, per-collector)."),
    SYSTEM_MONITOR("system_monitor", Kind.DIAGNOSTIC, Cif3Mode.PASSIVE, Side.COMMON,
            "Heap usage, process CPU load, server-thread allocation rate, per-thread-group CPU during profiling."),
    FRAME_MONITOR("frame_monitor", Kind.DIAGNOSTIC, Cif3Mode.PASSIVE, Side.CLIENT,
            "Client frame times: average FPS, 1% low, p99 / max frame time, stutter events (Forge RenderTickEvent)."),

    // ---- optional timing hooks (mixins) -----------------------------------------------------------
    HOOK_ENTITIES("hook_entities", Kind.HOOK, Cif3Mode.PASSIVE, Side.COMMON,
            "Per-entity-type server tick time. Inject at HEAD/RETURN of ServerLevel#tickNonPassenger."),
    HOOK_WORLDGEN("hook_worldgen", Kind.HOOK, Cif3Mode.PASSIVE, Side.COMMON,
            "World generation timing: structure starts / references / decoration stages, per placed feature, "
                    + "per structure piece placement."),
    HOOK_FUNCTIONS("hook_functions", Kind.HOOK, Cif3Mode.PASSIVE, Side.COMMON,
            "Per datapack-function execution time. Inject into ServerFunctionManager#execute (3-argument overload)."),
    HOOK_AUTOSAVE("hook_autosave", Kind.HOOK, Cif3Mode.PASSIVE, Side.COMMON,
            "Duration of autosave / save-all (MinecraftServer#saveEverything)."),

    // ---- feature modules (these actually run something) ------------------------------------------
    PREGEN("pregen", Kind.FEATURE, Cif3Mode.SAFE, Side.COMMON,
            "Operator-started chunk pre-generation (/cif3 pregen). Generates chunks through the normal vanilla "
                    + "pipeline, nothing else."),
    WORKLOAD_CONTROLLER("workload_controller", Kind.FEATURE, Cif3Mode.SAFE, Side.COMMON,
            "Throttles cif3's own pregen work from measured MSPT, heap and GC pauses. Never throttles game "
                    + "ticks or other mods.");

    /**
     * DIAGNOSTIC and FEATURE modules are decided from config in ModuleManager.resolve; HOOK
     * modules take the mixin plugin's recorded decision instead.
     */
    public enum Kind { DIAGNOSTIC, HOOK, FEATURE }

    /** Which physical side the module can exist on. Client-side modules are forced off on a dedicated server. */
    public enum Side { COMMON, CLIENT }

    /**
     * Stable identifier used in config lists such as force_disabled_modules and matched against
     * compat conflict and overlap sets; renaming it breaks those matches.
     */
    public final String id;
    public final Kind kind;
    /**
     * Lowest mode the module may run in; ModuleRules rejects it when the current mode is not
     * atLeast this value.
     */
    public final Cif3Mode minMode;
    public final Side side;
    public final String description;

    Module(String id, Kind kind, Cif3Mode minMode, Side side, String description) {
        this.id = id;
        this.kind = kind;
        this.minMode = minMode;
        this.side = side;
        this.description = description;
    }

    /**
     * Exact, case-sensitive match against id; returns null for an unknown id, so callers must
     * handle that.
     */
    public static Module byId(String id) {
        for (Module m : values()) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }
}
