package com.privania.module;

import com.privania.Cif3;
import com.privania.compat.CompatScanner;
import com.privania.config.Cif3Config;
import com.privania.config.Cif3Mode;
import com.privania.config.EarlyConfig;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Single source of truth for which modules are on, resolved from config, the installed mod list and the
 * mixin plugin's startup decisions.
 */
public final class ModuleManager {

    /**
     * Plain EnumMap: every write happens inside synchronized resolve, but enabled and decision
     * read it without the lock.
     */
    private static final Map<Module, ModuleRules.Decision> DECISIONS = new EnumMap<>(Module.class);
    private static volatile boolean resolved = false;

    private ModuleManager() {}

    /** Resolves every module from config + compat. */
    public static synchronized void resolve() {
        // Clearing first lets resolve be re-run, for example after a config reload, without stale
        // entries from the previous pass.
        DECISIONS.clear();
        Cif3Config.Common c = Cif3Config.COMMON;

        // Mod list: null if detection failed.
        Map<String, String> mods = null;
        if (CompatScanner.detectionError() == null) {
            mods = new LinkedHashMap<>();
            for (CompatScanner.InstalledMod m : CompatScanner.installed()) {
                mods.put(m.modId(), m.version());
            }
        }

        // Copied into a HashSet so the denylist check is a constant-time contains on module ids.
        Set<String> forced = new HashSet<>(c.forceDisabledModules.get());
        boolean diag = c.diagnosticsEnabled.get();

        for (Module m : Module.values()) {
            // ---- hooks: their state is whatever the mixin plugin decided at startup ---------------
            if (m.kind == Module.Kind.HOOK) {
                // Hooks skip every config check here: weaving was fixed at startup, so a live
                // config change cannot switch them on or off.
                DECISIONS.put(m, hookDecision(m));
                continue;
            }

            // ---- client-only modules ------------------------------------------------------------
            if (m.side == Module.Side.CLIENT && !FMLEnvironment.dist.isClient()) {
                DECISIONS.put(m, ModuleRules.Decision.off("client-only module (this is a dedicated server)"));
                continue;
            }

            // ---- feature modules ----------------------------------------------------------------
            boolean flag;
            String key;
            boolean allowOverlap = false;
            switch (m) {
                case FRAME_MONITOR -> {
                    // Needs both the diagnostics layer and its own client flag.
                    flag = diag && Cif3Config.CLIENT.frameMonitor.get();
                    // Names whichever switch actually blocked the module: the general diagnostics
                    // flag when it is off, otherwise the client file's frame flag.
                    key = diag ? "frames.enabled (cif3-client.toml)" : "diagnostics.enabled";
                }
                case PREGEN -> {
                    flag = c.pregenEnabled.get();
                    key = "pregen.enabled";
                    // Only PREGEN may accept overlap with other pregenerators; every other module
                    // keeps allowOverlap false.
                    allowOverlap = c.pregenAllowWithOtherPregenerators.get();
                }
                case WORKLOAD_CONTROLLER -> {
                    flag = c.pregenAdaptive.get();
                    key = "pregen.adaptive";
                }
                default -> {
                    flag = diag;
                    key = "diagnostics.enabled";
                }
            }

            ModuleRules.Decision d = ModuleRules.decide(m,
                    new ModuleRules.Inputs(
                            c.enabled.get(),
                            c.mode.get(),
                            flag,
                            key,
                            forced,
                            c.autoDetectMods.get(),
                            mods,
                            c.disableConflictingFeatures.get(),
                            c.failClosed.get(),
                            allowOverlap));

            // The workload controller only means something while pregen is enabled.
            if (m == Module.WORKLOAD_CONTROLLER && d.enabled() && !DECISIONS.get(Module.PREGEN).enabled()) {
                // Relies on PREGEN already being in DECISIONS, which holds only because it is
                // declared before WORKLOAD_CONTROLLER.
                d = ModuleRules.Decision.off("pregen module is disabled");
            }
            DECISIONS.put(m, d);
        }
        // Set only after every module has a decision, so verifyHooksAfterLoad never reports on a
        // half-filled table.
        resolved = true;
    }

    /** Hook-module decision as recorded by the mixin plugin at startup. */
    private static ModuleRules.Decision hookDecision(Module m) {
        // If the plugin never ran, no hook was woven, whatever the config says.
        if (!HookState.pluginRan()) {
            return ModuleRules.Decision.off("mixin plugin did not run (hooks not applied)");
        }
        ModuleRules.Decision d = HookState.decision(m);
        return d != null ? d : ModuleRules.Decision.off("no startup decision recorded");
    }

    /** Logs, for each enabled hook module, whether it actually wove in. */
    public static synchronized void verifyHooksAfterLoad() {
        // Before the first resolve there are no decisions, so there is nothing to report.
        if (!resolved) {
            return;
        }
        for (Module m : Module.values()) {
            if (m.kind != Module.Kind.HOOK || !enabled(m)) {
                continue;
            }
            String note = hookNote(m);
            Cif3.LOG.debug("[cif3] hook {}: {}", m.id, note);
        }
    }

    /** Prefix of the mixin class names that make up {@code m}'s hooks (for applied-set checks). */
    static String prefixFor(Module m) {
        return switch (m) {
            case HOOK_ENTITIES -> "com.privania.mixin.ServerLevelMixin";
            case HOOK_WORLDGEN -> "com.privania.mixin.worldgen.";
            case HOOK_FUNCTIONS -> "com.privania.mixin.ServerFunctionManagerMixin";
            case HOOK_AUTOSAVE -> "com.privania.mixin.MinecraftServerMixin";
            // Non-hook modules get a prefix that no mixin class name begins with, so anyApplied
            // returns false for them.
            default -> "\0";
        };
    }

    /** Human-readable hook state, or null for non-hook or disabled modules. */
    public static String hookNote(Module m) {
        if (m.kind != Module.Kind.HOOK || !enabled(m)) {
            return null;
        }
        // A missing applied entry may only mean the target class has not been loaded yet, so it is
        // not reported as a failure.
        String s = HookState.anyApplied(prefixFor(m)) ? "woven" : "target class not loaded yet";
        // The startup mode comes from EarlyConfig; a differing live mode only takes effect after a restart.
        EarlyConfig early = EarlyConfig.get();
        // A null EarlyConfig skips the mode comparison rather than raising an error.
        if (early != null && early.mode != Cif3Config.COMMON.mode.get()) {
            s += "; mode changed since startup (restart to apply)";
        }
        return s;
    }

    // ------------------------------------------------------------------------------------------

    public static boolean enabled(Module m) {
        ModuleRules.Decision d = DECISIONS.get(m);
        return d != null && d.enabled();
    }

    public static ModuleRules.Decision decision(Module m) {
        ModuleRules.Decision d = DECISIONS.get(m);
        // Reads before resolve, or for a missing entry, come back as off rather than null.
        return d != null ? d : ModuleRules.Decision.off("not resolved yet");
    }

    public static Cif3Mode mode() {
        return Cif3Config.COMMON.mode.get();
    }

    /** Dumps the module table to the log. */
    public static void logSummary() {
        StringBuilder sb = new StringBuilder("[cif3] ").append(Cif3.NAME)
                .append(" mode=").append(mode()).append(" modules:");
        for (Module m : Module.values()) {
            ModuleRules.Decision d = decision(m);
            sb.append("\n  ").append(d.enabled() ? "[on ] " : "[off] ").append(m.id);
            if (!d.enabled()) {
                sb.append(" - ").append(d.reason());
            }
            for (String w : d.warnings()) {
                sb.append("\n        warning: ").append(w);
            }
        }
        Cif3.LOG.info(sb.toString());
    }

    public static List<Module> all() {
        return List.of(Module.values());
    }
}
