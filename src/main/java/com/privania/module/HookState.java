package com.privania.module;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State recorded by the mixin plugin and read later when {@link ModuleManager} resolves modules.
 * Thread-safe and dependency-free: this class may be loaded very early.
 */
public final class HookState {

    /** Decisions for hook modules, recorded by the mixin plugin. */
    private static final Map<Module, ModuleRules.Decision> DECISIONS = Collections.synchronizedMap(new EnumMap<>(Module.class));

    /** Mixin class names reported as applied. */
    private static final Set<String> APPLIED = ConcurrentHashMap.newKeySet();

    /** Set to {@code true} once the mixin plugin has run. */
    private static volatile boolean pluginRan = false;

    /**
     * Static holder only; every field is global state shared by the mixin plugin and
     * ModuleManager.
     */
    private HookState() {}

    public static void markPluginRan() {
        pluginRan = true;
    }

    public static boolean pluginRan() {
        return pluginRan;
    }

    public static void setDecision(Module m, ModuleRules.Decision d) {
        DECISIONS.put(m, d);
    }

    public static ModuleRules.Decision decision(Module m) {
        return DECISIONS.get(m);
    }

    /**
     * Duplicate names are absorbed by the set, so reporting the same mixin twice is harmless.
     */
    public static void markApplied(String mixinClassName) {
        APPLIED.add(mixinClassName);
    }

    /** True if any applied mixin class name starts with {@code prefix}. */
    public static boolean anyApplied(String prefix) {
        // Linear scan over every applied name; an empty prefix matches any entry, and an empty set
        // always gives false.
        for (String s : APPLIED) {
            if (s.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Read-only view of the live set: later markApplied calls show through it.
     */
    public static Set<String> applied() {
        return Collections.unmodifiableSet(APPLIED);
    }
}
