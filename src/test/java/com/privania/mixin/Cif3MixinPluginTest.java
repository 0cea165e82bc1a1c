/*
 * Checks how the mixin plugin ties mixin class names to hook modules. It also checks onLoad with
 * config files that do not parse: the common file is moved aside and rewritten with
 * general.enabled = false, the client file is only moved aside, and every hook decision stays off.
 * EarlyConfig.get() and HookState are read after onLoad, so that call has to come first.
 */
package com.privania.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.privania.config.EarlyConfig;
import com.privania.module.HookState;
import com.privania.module.Module;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Cif3MixinPluginTest {

    @Test
    void eachMixinBelongsToItsHookModule() {
        assertEquals(Module.HOOK_ENTITIES, Cif3MixinPlugin.moduleFor("com.privania.mixin.ServerLevelMixin"));
        assertEquals(Module.HOOK_FUNCTIONS, Cif3MixinPlugin.moduleFor("com.privania.mixin.ServerFunctionManagerMixin"));
        assertEquals(Module.HOOK_AUTOSAVE, Cif3MixinPlugin.moduleFor("com.privania.mixin.MinecraftServerMixin"));
        assertEquals(Module.HOOK_WORLDGEN, Cif3MixinPlugin.moduleFor("com.privania.mixin.worldgen.PlacedFeatureMixin"));
        // A name without the com.privania.mixin prefix still maps to the worldgen hook.
        assertEquals(Module.HOOK_WORLDGEN, Cif3MixinPlugin.moduleFor("worldgen.StructureStartMixin"));
        // An unknown mixin has no module, and shouldApplyMixin then refuses it.
        assertNull(Cif3MixinPlugin.moduleFor("com.privania.mixin.OtherMixin"));
        assertFalse(new Cif3MixinPlugin().shouldApplyMixin("x", "com.privania.mixin.OtherMixin"));
    }

    @Test
    void aBrokenCommonConfigIsMovedAsideAndEveryHookStaysOff(@TempDir Path game) throws Exception {
        // Points FMLPaths at the temporary folder, so CONFIGDIR below resolves inside it.
        FMLPaths.setup(game);
        Path config = FMLPaths.CONFIGDIR.get();
        Files.createDirectories(config);
        // Neither file parses as TOML: the first has an unclosed table header and a doubled equals
        // sign, and the second has a header with one bracket too many.
        Files.writeString(config.resolve("cif3-common.toml"), "[general\nenabled = = true\n");
        Files.writeString(config.resolve("cif3-client.toml"), "[frames]]\n");

        Cif3MixinPlugin plugin = new Cif3MixinPlugin();
        plugin.onLoad("com.privania.mixin");

        EarlyConfig early = EarlyConfig.get();
        assertNotNull(early.loadError);
        assertFalse(early.enabled);
        assertFalse(early.profilingHooks);
        for (Module m : List.of(Module.HOOK_ENTITIES, Module.HOOK_WORLDGEN, Module.HOOK_FUNCTIONS, Module.HOOK_AUTOSAVE)) {
            assertFalse(HookState.decision(m).enabled(), m.id);
        }
        // Even a known mixin is refused, because its hook module was decided off.
        assertFalse(plugin.shouldApplyMixin("net.minecraft.server.level.ServerLevel", "com.privania.mixin.ServerLevelMixin"));
        assertTrue(HookState.pluginRan());

        try (Stream<Path> files = Files.list(config)) {
            List<String> names = files.map(p -> p.getFileName().toString()).sorted().toList();
            assertTrue(names.stream().anyMatch(n -> n.startsWith("cif3-common.toml.broken-")), names.toString());
            assertTrue(names.stream().anyMatch(n -> n.startsWith("cif3-client.toml.broken-")), names.toString());
            // Only the common file gets a replacement; the client file is recreated by the client.
            assertFalse(names.contains("cif3-client.toml"));
        }
        // The replacement is valid TOML whose dotted key general.enabled reads back as Boolean
        // false.
        Config written = new TomlParser().parse(Files.readString(config.resolve("cif3-common.toml")));
        assertEquals(Boolean.FALSE, written.get("general.enabled"));
    }
}
