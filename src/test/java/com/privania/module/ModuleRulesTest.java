/*
 * Checks ModuleRules.decide, which turns one module and a set of inputs into a Decision with
 * enabled(), reason() and warnings(). The tests cover the precedence of the off switches, mod-list
 * detection that is switched off or failed, and the pregen overlap with Chunky. Most cases go
 * through in(), which fixes the config key to "pregen.enabled" and the eighth Inputs value to
 * true.
 */
package com.privania.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privania.config.Cif3Mode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ModuleRulesTest {

    /**
     * A mod list holding only Chunky's mod id and version.
     */
    private static final Map<String, String> CHUNKY = Map.of("chunky", "1.3.146");

    /**
     * Arguments follow the positional order of Inputs. The tests below pass null mods with
     * autoDetect on to stand for a failed detection.
     */
    private static ModuleRules.Inputs in(boolean enabled, Cif3Mode mode, boolean flag, Set<String> forced,
                                         boolean autoDetect, Map<String, String> mods, boolean failClosed,
                                         boolean allowOverlap) {
        return new ModuleRules.Inputs(enabled, mode, flag, "pregen.enabled", forced, autoDetect, mods, true,
                failClosed, allowOverlap);
    }

    @Test
    void offSwitchesAreCheckedInOrderAndTheFirstNamesTheReason() {
        // Every switch is off at once: the general switch wins, then the denylist, the mode, the flag.
        assertEquals("general.enabled = false", ModuleRules.decide(Module.PREGEN,
                in(false, Cif3Mode.PASSIVE, false, Set.of("pregen"), true, Map.of(), true, false)).reason());
        // Turning the general switch on lets the denylist entry "pregen" (the module's id) become
        // the reason. Each following call clears the previous reason so the next one surfaces.
        assertEquals("listed in compatibility.force_disabled_modules", ModuleRules.decide(Module.PREGEN,
                in(true, Cif3Mode.PASSIVE, false, Set.of("pregen"), true, Map.of(), true, false)).reason());
        assertEquals("requires mode SAFE (current: PASSIVE)", ModuleRules.decide(Module.PREGEN,
                in(true, Cif3Mode.PASSIVE, false, Set.of(), true, Map.of(), true, false)).reason());
        assertEquals("disabled by config: pregen.enabled", ModuleRules.decide(Module.PREGEN,
                in(true, Cif3Mode.SAFE, false, Set.of(), true, Map.of(), true, false)).reason());
        // With every switch passing, PREGEN is enabled in SAFE mode with its flag set.
        assertTrue(ModuleRules.decide(Module.PREGEN,
                in(true, Cif3Mode.SAFE, true, Set.of(), true, Map.of(), true, false)).enabled());
    }

    @Test
    void autoDetectOffRunsWithOneWarningAndIgnoresTheModList() {
        // autoDetect false with a null mod list is not a failure: the list is not consulted, and
        // exactly one warning is added.
        ModuleRules.Decision d = ModuleRules.decide(Module.PREGEN,
                in(true, Cif3Mode.SAFE, true, Set.of(), false, null, true, false));
        assertTrue(d.enabled());
        assertEquals(1, d.warnings().size());
    }

    @Test
    void failedDetectionIsOffWhenFailClosedAndWarnsOtherwise() {
        // fail_closed decides whether a failed detection disables the module with this reason or
        // only adds a warning.
        ModuleRules.Decision closed = ModuleRules.decide(Module.PREGEN,
                in(true, Cif3Mode.SAFE, true, Set.of(), true, null, true, false));
        assertFalse(closed.enabled());
        assertEquals("mod list detection failed (fail_closed)", closed.reason());
        ModuleRules.Decision open = ModuleRules.decide(Module.PREGEN,
                in(true, Cif3Mode.SAFE, true, Set.of(), true, null, false, false));
        assertTrue(open.enabled());
        assertTrue(open.warnings().get(0).contains("fail_closed = false"));
    }

    @Test
    void anOverlapNeedsTheOptInUnderFailClosed() {
        ModuleRules.Decision refused = ModuleRules.decide(Module.PREGEN,
                in(true, Cif3Mode.SAFE, true, Set.of(), true, CHUNKY, true, false));
        assertFalse(refused.enabled());
        assertTrue(refused.reason().startsWith("overlaps with Chunky (chunky)"));
        ModuleRules.Decision allowed = ModuleRules.decide(Module.PREGEN,
                in(true, Cif3Mode.SAFE, true, Set.of(), true, CHUNKY, true, true));
        assertTrue(allowed.enabled());
        assertEquals("overlaps with Chunky; allowed by explicit opt-in", allowed.warnings().get(0));
        // Without fail_closed, the overlap leaves pregen on even without the opt-in.
        ModuleRules.Decision open = ModuleRules.decide(Module.PREGEN,
                in(true, Cif3Mode.SAFE, true, Set.of(), true, CHUNKY, false, false));
        assertTrue(open.enabled());
        // The overlap only concerns pregen: other modules run beside Chunky without a warning.
        assertTrue(ModuleRules.decide(Module.SERVER_MONITOR,
                in(true, Cif3Mode.SAFE, true, Set.of(), true, CHUNKY, true, false)).warnings().isEmpty());
    }

    @Test
    void knownModsWithoutConflictsLeaveEveryModuleOn() {
        // The database lists no conflicts today, so disable_conflicting_features switches nothing off.
        Map<String, String> mods = new LinkedHashMap<>();
        mods.put("modernfix", "5.27.66+mc1.20.1");
        mods.put("structure_gel", "2.16.2");
        // PREGEN must come out enabled here too, so EXPERIMENTAL satisfies its "requires mode
        // SAFE" rule. The flag key "k" is arbitrary.
        for (Module m : Module.values()) {
            assertTrue(ModuleRules.decide(m, new ModuleRules.Inputs(true, Cif3Mode.EXPERIMENTAL, true, "k", Set.of(),
                    true, mods, true, true, false)).enabled(), m.id);
        }
    }
}
