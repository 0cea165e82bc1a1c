package com.privania.config;

import java.util.Locale;

/**
 * Activation mode of cif3. Modes are ordered; {@link #atLeast} compares them.
 */
public enum Cif3Mode {

    /** Detection and diagnostics only. */
    PASSIVE,

    /** Also allows features verified not to change game content (e.g. user-started pregen). */
    SAFE,

    /** Reserved. Version 1.0.0 ships no experimental modules. */
    EXPERIMENTAL;

    /**
     * Relies on declaration order; inserting a constant between existing ones changes every
     * comparison.
     */
    public boolean atLeast(Cif3Mode other) {
        return this.ordinal() >= other.ordinal();
    }

    /**
     * Tolerant parser for values read outside the ForgeConfigSpec (e.g. the early TOML reader).
     * A missing value yields SAFE, an unknown one PASSIVE.
     */
    public static Cif3Mode parseOrPassive(String raw) {
        if (raw == null) {
            return SAFE;
        }
        try {
            // Trimmed and upper-cased with Locale.ROOT so " safe " matches SAFE under any default
            // locale.
            return Cif3Mode.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return PASSIVE;
        }
    }
}
