package com.privania.module;

import com.privania.compat.CompatDatabase;
import com.privania.compat.KnownMod;
import com.privania.config.Cif3Mode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pure decision logic turning a config snapshot + the mod list into a per-module enable/disable decision.
 */
public final class ModuleRules {

    private ModuleRules() {}

    public static Decision decide(Module m, Inputs in) {
        // 1. Hard off-switches come first: the general switch, the manual denylist, the mode gate and the flag.
        if (!in.enabled()) {
            // Checks run in order and the first match wins, so the reason names the most general
            // switch that blocked the module.
            return Decision.off("general.enabled = false");
        }
        if (in.forceDisabled().contains(m.id)) {
            return Decision.off("listed in compatibility.force_disabled_modules");
        }
        if (!in.mode().atLeast(m.minMode)) {
            return Decision.off("requires mode " + m.minMode + " (current: " + in.mode() + ")");
        }
        if (!in.flagOn()) {
            return Decision.off("disabled by config: " + in.flagKey());
        }

        // 2. Compatibility. Without auto-detection we cannot know what else is installed, so we claim
        //    nothing about compatibility and emit a single warning.
        List<String> warnings = new ArrayList<>();
        if (!in.autoDetect()) {
            warnings.add("compatibility.auto_detect_mods = false: installed mods were not checked");
            // With auto-detection off, the failClosed and conflict settings are never consulted.
            return Decision.on(warnings);
        }
        if (in.mods() == null) {
            // Mod list detection failed entirely.
            if (in.failClosed()) {
                // failClosed is checked only after detection actually fails; an empty mod map
                // passes straight through the loop.
                return Decision.off("mod list detection failed (fail_closed)");
            }
            warnings.add("mod list detection failed; running because fail_closed = false");
            return Decision.on(warnings);
        }

        // Iterates in insertion order, so the first known conflict found in the mod list decides
        // the off reason.
        for (Map.Entry<String, String> e : in.mods().entrySet()) {
            KnownMod known = CompatDatabase.find(e.getKey());
            if (known == null) {
                continue;
            }
            if (known.conflicts().contains(m.id)) {
                if (in.disableConflicting()) {
                    // A conflict that disables the module returns at once; mods later in the list
                    // are not checked.
                    return Decision.off("known conflict with " + known.name() + " (" + e.getKey() + ")");
                }
                warnings.add("known conflict with " + known.name()
                        + "; running because disable_conflicting_features = false");
            }
            if (known.overlaps().contains(m.id)) {
                // An explicit allowOverlap takes precedence over failClosed, but only for
                // overlaps; conflicts ignore it.
                if (in.allowOverlap()) {
                    warnings.add("overlaps with " + known.name() + "; allowed by explicit opt-in");
                } else if (in.failClosed()) {
                    // Fail-closed: without an explicit opt-in, never run beside an overlapping mod.
                    return Decision.off("overlaps with " + known.name() + " (" + e.getKey()
                            + "); see the module's allow option");
                } else {
                    warnings.add("overlaps with " + known.name() + "; running because fail_closed = false");
                }
            }
        }
        return Decision.on(warnings);
    }

    /** Everything {@link #decide} needs, so the function stays pure. */
    public record Inputs(
            boolean enabled,
            Cif3Mode mode,
            boolean flagOn,
            String flagKey,
            Set<String> forceDisabled,
            boolean autoDetect,
            /** mod id -> version. Null when detection failed. */
            Map<String, String> mods,
            boolean disableConflicting,
            boolean failClosed,
            boolean allowOverlap) {
    }

    /** The outcome for one module. */
    public record Decision(boolean enabled, String reason, List<String> warnings) {

        public static Decision on(List<String> warnings) {
            return new Decision(true, "enabled", warnings);
        }

        public static Decision off(String reason) {
            // Off decisions never carry warnings, so any warnings gathered earlier are dropped.
            return new Decision(false, reason, List.of());
        }
    }
}
