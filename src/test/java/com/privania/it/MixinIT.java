/*
 * Integration tests on a dedicated server start that cover four things. They check that each Mixin
 * hook is woven or skipped by its config switch, and that a profile attributes entity, function,
 * worldgen and save time to namespaces in the report. They also check that an unparsable config
 * turns cif3 off with no hooks, and that spike lines carry the tick's entity, function and save
 * split. Datapack functions are written into the world folder before the start so the server loads
 * them.
 */
package com.privania.it;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The profiler's timing hooks, woven by Mixin in the started host. */
class MixinIT {

    @TempDir
    Path game;

    /**
     * The id is split on ':' into namespace and name, so "demo:outer" becomes
     * world/datapacks/test/data/demo/functions/outer.mcfunction.
     */
    private void function(String id, String... lines) throws Exception {
        String[] p = id.split(":");
        Path f = game.resolve("world/datapacks/test/data/" + p[0] + "/functions/" + p[1] + ".mcfunction");
        Files.createDirectories(f.getParent());
        Files.write(f, List.of(lines));
    }


    @Test
    void eachHookIsWovenUnlessItsSwitchIsOff() throws Exception {
        // Only the entity hook is turned off, so ServerLevelMixin should be missing while the
        // other mixins stay applied.
        Game.config(game, "cif3-common.toml", "[diagnostics]\nhook_entities = false\n");
        try (Game g = Game.start("server", game)) {
            g.await("Done!");
            g.run("cif3 modules", "\\[off\\] hook_entities - disabled by config: diagnostics.hook_entities\n"
                    + " \\[on\\]  hook_worldgen - woven\n \\[on\\]  hook_functions - woven\n \\[on\\]  hook_autosave - woven");
            String applied = g.report("cif3 report").lines().filter(l -> l.contains("Applied mixins:")).findFirst().orElseThrow();
            assertFalse(applied.contains("ServerLevelMixin"), applied);
            assertTrue(applied.contains("com.privania.mixin.MinecraftServerMixin"), applied);
            assertTrue(applied.contains("com.privania.mixin.worldgen.PlacedFeatureMixin"), applied);
        }
        // The second start reuses the same game folder with an overwritten config. The shared
        // profiling_hooks switch turns off every hook, so no mixin is applied.
        Game.config(game, "cif3-common.toml", "[diagnostics]\nprofiling_hooks = false\n");
        try (Game g = Game.start("server", game)) {
            g.await("Done!");
            g.run("cif3 modules", "\\[off\\] hook_entities - disabled by config: diagnostics.profiling_hooks\n"
                    + " \\[off\\] hook_worldgen - disabled by config: diagnostics.profiling_hooks");
            assertTrue(g.report("cif3 report").contains("Applied mixins: none"));
        }
    }

    @Test
    void aProfileAttributesEntitiesFunctionsWorldgenAndSavesToTheirMods() throws Exception {
        // The inner call runs inside outer's frame, so the Functions table is expected to hold a
        // single demo:outer row.
        function("demo:outer", "summon minecraft:cow", "function demo:inner");
        function("demo:inner", "worldborder set 59999968");
        try (Game g = Game.start("server", game)) {
            g.await("Done!");
            g.run("cif3 profile start", "cif3 profile started.\n");
            g.send("summon examplemod:golem", "summon minecraft:zombie");
            g.run("function demo:outer", "Executed 2 commands from function 'demo:outer'");
            // A radius of 5 covers (2×5+1)² = 121 chunks, which is the 121 count expected for each
            // worldgen row below.
            g.run("cif3 pregen start 5", "pregen finished");
            g.run("save-all", "Saved the game");
            Thread.sleep(1000);
            g.run("cif3 profile stop", "cif3 profile stopped after \\d+ s");
            g.await(" top entity type: examplemod:golem \\(\\d+ ms\\)");
            g.await(" top placed feature: \\S+:\\S+ \\(\\d+ ms\\)");
            g.await(" top structure start: \\S+:\\S+ \\(\\d+ ms\\)");
            String r = g.report("cif3 report");
            // Only the text between the Profile and Pregen headings is searched.
            String profile = r.substring(r.indexOf("== Profile =="), r.indexOf("== Pregen =="));
            for (String row : new String[] {
                "    examplemod:golem +examplemod +\\d+ ",
                "    minecraft:cow +minecraft +\\d+ ",
                "  Functions \\(1 rows\\):\n.*\n    demo:outer +demo +1 ",
                "    features \\(ChunkGenerator#applyBiomeDecoration\\) +\\? +121 ",
                "    structure_starts \\(ChunkGenerator#createStructures\\) +\\? +121 ",
                "    <inline> minecraft:flower_default +minecraft +121 ",
                "    examplemod:glowing_rocks +examplemod +121 ",
                "  Structure attempts \\(3 rows\\):\n(.*\n)*?    minecraft:village_plains +minecraft +121 ",
                "  Structure starts created \\(\\d rows\\):\n.*\n    \\S+ +\\S+ +[1-9]",
                "  Structure pieces \\(\\d rows\\):\n.*\n    \\S+ +\\S+ +[1-9]",
                "  Time per namespace \\(mod\\):\n    demo +[0-9.]+ ms\n    examplemod +[0-9.]+ ms\n    minecraft +[0-9.]+ ms",
                "  Saves \\([1-9]\\):\n    \\S+  [0-9.]+ ms"}) {
                // find is used rather than matches, so each row pattern may appear anywhere in the
                // slice.
                assertTrue(java.util.regex.Pattern.compile(row).matcher(profile).find(), row + "\n" + profile);
            }
        }
    }

    @Test
    void anUnreadableConfigIsMovedAsideAndCif3StaysOffWithEveryHook() throws Exception {
        // Both config files are malformed: the common file has an unclosed table header and a
        // doubled '=', and the client file has "]]".
        Game.config(game, "cif3-common.toml", "[general\nenabled = = true\n");
        Game.config(game, "cif3-client.toml", "[frames]]\n");
        try (Game g = Game.start("server", game)) {
            g.await("broken config moved to cif3-common.toml.broken-\\d{8}-\\d{6}; cif3 is disabled until the file is fixed");
            g.await("cif3-client.toml could not be parsed; moved to cif3-client.toml.broken-\\d{8}-\\d{6}");
            g.await("\\[off\\] server_monitor - general.enabled = false");
            g.await("\\[off\\] hook_entities - cif3-common.toml could not be parsed \\(fail-closed\\)");
            g.await("\\[off\\] pregen - general.enabled = false");
            g.await("Done!");
            assertTrue(g.report("cif3 report").contains("Applied mixins: none"));
        }
        // Afterwards the common file exists again and the client file has been moved aside under
        // another name.
        try (Stream<Path> files = Files.list(game.resolve("config"))) {
            List<String> names = files.map(p -> p.getFileName().toString()).toList();
            assertTrue(names.contains("cif3-common.toml") && !names.contains("cif3-client.toml"), names.toString());
        }
        // The regenerated common file holds enabled = false, which keeps cif3 off on the next
        // start.
        assertTrue(Files.readString(game.resolve("config/cif3-common.toml")).contains("enabled = false"));
    }

    @Test
    void aSpikeWhileProfilingCarriesTheTicksEntityFunctionAndSaveSplit() throws Exception {
        // A 20 ms threshold, together with 1500 golems summoned in one function, is meant to make
        // at least one tick with entity time count as a spike.
        Game.config(game, "cif3-common.toml", "[diagnostics]\nserver_spike_threshold_ms = 20\n");
        String[] crowd = new String[1500];
        java.util.Arrays.fill(crowd, "summon examplemod:golem");
        function("demo:crowd", crowd);
        try (Game g = Game.start("server", game)) {
            g.await("Done!");
            g.run("cif3 profile start", "cif3 profile started.\n");
            g.run("function demo:crowd", "Executed 1500 commands");
            Thread.sleep(2000);
            g.run("cif3 profile stop", "cif3 profile stopped");
            String r = g.report("cif3 report");
            // The slice runs from the session spike list to the fixed chunk-wait line. The
            // dedicated server has no players joined, so "players 0" is expected.
            String spikes = r.substring(r.indexOf("Server spikes in the session"), r.indexOf("Main-thread chunk waits"));
            assertTrue(spikes.matches("(?s).*: entities [1-9][0-9.]* ms, functions [0-9.]+ ms, save [0-9.]+ ms,"
                    + " new chunks \\d+, loaded chunks \\d+, pregen in flight \\d+, players 0, GC pause \\d+ ms, profiling\n.*"), spikes);
        }
    }
}
