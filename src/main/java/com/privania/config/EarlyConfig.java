package com.privania.config;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Minimal reader for {@code cif3-common.toml}, usable before the Forge config specs are loaded.
 * It reads the general, compatibility and {@code (restart)} diagnostics switches; everything else
 * is left to {@link com.privania.config.Cif3Config}.
 */
public final class EarlyConfig {

    public final boolean fileFound;
    public final String loadError;

    public final boolean enabled;
    public final Cif3Mode mode;
    public final boolean autoDetectMods;
    public final boolean disableConflictingFeatures;
    public final boolean failClosed;
    public final List<String> forceDisabledModules;

    public final boolean profilingHooks;
    public final boolean hookEntities;
    public final boolean hookWorldgen;
    public final boolean hookFunctions;
    public final boolean hookAutosave;

    private static EarlyConfig instance;

    private EarlyConfig(boolean fileFound, String loadError, Config c) {
        this.fileFound = fileFound;
        this.loadError = loadError;
        // loadError is set only when the file existed and failed to parse, in which case c is null
        // and every helper returns its default.
        boolean broken = loadError != null;
        // A broken config disables cif3, its mixin hooks and forces PASSIVE mode.
        this.enabled = !broken && bool(c, "general.enabled", true);
        // A missing general.mode yields SAFE, any unrecognised text PASSIVE.
        this.mode = broken ? Cif3Mode.PASSIVE : Cif3Mode.parseOrPassive(str(c, "general.mode"));
        this.autoDetectMods = bool(c, "compatibility.auto_detect_mods", true);
        this.disableConflictingFeatures = bool(c, "compatibility.disable_conflicting_features", true);
        this.failClosed = bool(c, "compatibility.fail_closed", true);
        this.forceDisabledModules = list(c, "compatibility.force_disabled_modules");
        // Absent keys fall back to the given defaults, which match the COMMON spec defaults.
        this.profilingHooks = !broken && bool(c, "diagnostics.profiling_hooks", true);
        this.hookEntities = bool(c, "diagnostics.hook_entities", true);
        this.hookWorldgen = bool(c, "diagnostics.hook_worldgen", true);
        this.hookFunctions = bool(c, "diagnostics.hook_functions", true);
        this.hookAutosave = bool(c, "diagnostics.hook_autosave", true);
    }

    /**
     * Reads the common TOML from {@code configDir} once and caches the result for every later caller.
     * A file that cannot be parsed is likewise read only once.
     */
    public static synchronized EarlyConfig load(Path configDir) {
        if (instance != null) {
            return instance;
        }
        // The file name must match the one Forge uses for COMMON_SPEC, or this reader sees no
        // file.
        Path file = configDir.resolve("cif3-common.toml");
        // A missing file is not an error; all values take their defaults and enabled stays true.
        if (!Files.isRegularFile(file)) {
            instance = new EarlyConfig(false, null, null);
            return instance;
        }
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Config c = new TomlParser().parse(r);
            instance = new EarlyConfig(true, null, c);
        } catch (Throwable t) {
            // Any failure, including linkage errors, is recorded as loadError instead of propagating.
            instance = new EarlyConfig(true, t.toString(), null);
        }
        return instance;
    }

    /** The cached result, or {@code null} when {@link #load} has not run yet. */
    public static synchronized EarlyConfig get() {
        return instance;
    }

    private static boolean bool(Config c, String path, boolean def) {
        if (c == null) {
            return def;
        }
        Object o = c.get(path);
        // A value of the wrong type, such as the string "false", falls back to the default rather
        // than failing.
        return o instanceof Boolean b ? b : def;
    }

    private static String str(Config c, String path) {
        if (c == null) {
            return null;
        }
        Object o = c.get(path);
        return o == null ? null : o.toString();
    }

    private static List<String> list(Config c, String path) {
        List<String> out = new ArrayList<>();
        if (c == null) {
            return out;
        }
        Object o = c.get(path);
        if (o instanceof List<?> l) {
            for (Object e : l) {
                // Null entries are dropped and every other entry is kept as its toString(), so a
                // number 5 becomes "5".
                if (e != null) {
                    out.add(e.toString());
                }
            }
        }
        return out;
    }
}
