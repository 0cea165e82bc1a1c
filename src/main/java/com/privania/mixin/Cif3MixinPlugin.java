/*
 * Decides once, while mixins load, which of the four hook modules get their mixins applied, and
 * serves those decisions back to Mixin. onLoad reads the early config, recovers unreadable config
 * files, optionally scans for mods, and stores one decision per module in HookState.
 * shouldApplyMixin maps each mixin class to its module and looks up the stored decision, so onLoad
 * must run first. postApply then records each mixin that was actually applied.
 */
package com.privania.mixin;

import com.privania.compat.CompatScanner;
import com.privania.config.ConfigRecovery;
import com.privania.config.EarlyConfig;
import com.privania.module.HookState;
import com.privania.module.Module;
import com.privania.module.ModuleRules;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Mixin config plugin that reads {@code cif3-common.toml} early through {@link EarlyConfig},
 * optionally scans for known mods via {@link CompatScanner}, and decides for each of cif3's four
 * hook modules ({@code HOOK_ENTITIES}, {@code HOOK_WORLDGEN}, {@code HOOK_FUNCTIONS},
 * {@code HOOK_AUTOSAVE}) whether its mixins are applied. Any failure leaves every hook off.
 */
public final class Cif3MixinPlugin implements IMixinConfigPlugin {
    private static final Logger LOG = LogManager.getLogger("cif3");

    private static final String PKG = "com.privania.mixin.";

    @Override
    public void onLoad(String mixinPackage) {
        // Recorded before the try block, so HookState knows the plugin ran even when the hook
        // decision below fails.
        HookState.markPluginRan();
        try {
            EarlyConfig cfg = EarlyConfig.load(FMLPaths.CONFIGDIR.get());
            if (cfg.loadError != null) {
                // cif3-common.toml is unreadable: keep the broken file aside and write a default
                // that leaves cif3 disabled.
                LOG.warn("[cif3] cif3-common.toml could not be parsed ({}); all cif3 hooks stay disabled this session", cfg.loadError);
                // Runs only for an unparsable common file. A null result means nothing was moved,
                // and then only the warning above is logged.
                Path backup = ConfigRecovery.recoverIfBroken(
                        FMLPaths.CONFIGDIR.get().resolve("cif3-common.toml"),
                        ConfigRecovery.DISABLED_COMMON);
                if (backup != null) {
                    LOG.warn("[cif3] broken config moved to {}; cif3 is disabled until the file is fixed", backup.getFileName());
                }
            }
            // Runs whether or not the common file loaded. It passes null instead of a disabled
            // default, and the log text says the client defaults are recreated later.
            Path clientBackup = ConfigRecovery.recoverIfBroken(
                    FMLPaths.CONFIGDIR.get().resolve("cif3-client.toml"),
                    null);
            if (clientBackup != null) {
                LOG.warn("[cif3] cif3-client.toml could not be parsed; moved to {} and defaults will be recreated", clientBackup.getFileName());
            }
            // When auto-detection is off the scanner is never called, and the rules get an empty
            // map.
            Map<String, String> mods = cfg.autoDetectMods ? CompatScanner.earlyScan() : Map.of();
            // Copied into a set for lookups; duplicate module names in the list collapse to one
            // entry.
            Set<String> forced = new HashSet<>(cfg.forceDisabledModules);

            decide(Module.HOOK_ENTITIES, cfg, cfg.hookEntities,
                    "diagnostics.hook_entities", mods, forced);
            decide(Module.HOOK_WORLDGEN, cfg, cfg.hookWorldgen,
                    "diagnostics.hook_worldgen", mods, forced);
            decide(Module.HOOK_FUNCTIONS, cfg, cfg.hookFunctions,
                    "diagnostics.hook_functions", mods, forced);
            decide(Module.HOOK_AUTOSAVE, cfg, cfg.hookAutosave,
                    "diagnostics.hook_autosave", mods, forced);
        } catch (Throwable t) {
            // Fail closed: any exception means we cannot trust the selection.
            LOG.error("[cif3] Hook decision failed; no cif3 hooks will be applied (fail-closed)", t);
            // Overwrites every decision, including any already set by decide calls that finished
            // before the throw. Catching Throwable also covers Errors such as a missing class.
            for (Module m : new Module[] {Module.HOOK_ENTITIES, Module.HOOK_WORLDGEN,
                    Module.HOOK_FUNCTIONS, Module.HOOK_AUTOSAVE}) {
                HookState.setDecision(m, ModuleRules.Decision.off("hook decision failed: " + t));
            }
        }
    }

    private static void decide(Module m, EarlyConfig cfg, boolean flag, String key,
                               Map<String, String> mods, Set<String> forced) {
        // With an unparsable config every hook is off before ModuleRules is consulted, so recovery
        // above cannot switch hooks on this session.
        if (cfg.loadError != null) {
            HookState.setDecision(m, ModuleRules.Decision.off("cif3-common.toml could not be parsed (fail-closed)"));
            LOG.info("[cif3] hook {} -> skip (config could not be parsed)", m.id);
            return;
        }
        // A hook flag only counts when the master profilingHooks switch is on. When the master
        // switch is off, flagKey names the master key instead of the hook's own key. Example:
        // profilingHooks=false with hookEntities=true gives flagOn=false and flagKey
        // "diagnostics.profiling_hooks".
        boolean flagOn = cfg.profilingHooks && flag;
        String flagKey = cfg.profilingHooks ? key : "diagnostics.profiling_hooks";
        ModuleRules.Decision d = ModuleRules.decide(m, new ModuleRules.Inputs(
                cfg.enabled, cfg.mode, flagOn, flagKey,
                forced, cfg.autoDetectMods, mods, cfg.disableConflictingFeatures, cfg.failClosed, false));
        HookState.setDecision(m, d);
        LOG.info("[cif3] hook {} -> {}{}", m.id, d.enabled() ? "apply" : "skip",
                d.enabled() ? "" : " (" + d.reason() + ")");
    }

    /** Maps a mixin class name to the hook module that owns it, or null for unknown mixins. */
    static Module moduleFor(String mixinClassName) {
        // Strips the package prefix, so "com.privania.mixin.worldgen.PlacedFeatureMixin" becomes
        // "worldgen.PlacedFeatureMixin", which maps to HOOK_WORLDGEN. A name without the prefix is
        // matched as it stands.
        String n = mixinClassName.startsWith(PKG) ? mixinClassName.substring(PKG.length()) : mixinClassName;
        if (n.startsWith("worldgen.")) return Module.HOOK_WORLDGEN;
        return switch (n) {
            case "ServerLevelMixin" -> Module.HOOK_ENTITIES;
            case "ServerFunctionManagerMixin" -> Module.HOOK_FUNCTIONS;
            case "MinecraftServerMixin" -> Module.HOOK_AUTOSAVE;
            default -> null;
        };
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        Module m = moduleFor(mixinClassName);
        // Mixins not listed in moduleFor are never applied.
        if (m == null) return false;
        ModuleRules.Decision d = HookState.decision(m);
        // A missing decision, as when onLoad stored none for this module, counts as off.
        return d != null && d.enabled();
    }

    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override
    public List<String> getMixins() {
        // Returning null adds no mixins beyond those listed in the mixin config file.
        return null;
    }
    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        // Called only for mixins that passed shouldApplyMixin and were applied.
        HookState.markApplied(mixinClassName);
    }
}
