/*
 * Drives a dedicated server end to end through Game, with a fresh temporary game folder for each
 * test, and checks what the owner sees in output, config files and world files. Each Game session
 * is opened in try-with-resources, so it is closed before the test edits cif3-common.toml or reads
 * world/cif3/pregen.json. The next session then starts on the same folder, which is how the
 * restart tests check what survives on disk: the pregen task and changed config values. Expected
 * output is written as regular expressions, so brackets, parentheses, plus signs and pipes are
 * escaped.
 */
package com.privania.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server owner's jobs, each through {@code ./run.sh server <game folder>}. */
class ServerIT {

    /**
     * JUnit gives each test method its own empty directory here, so no world, config or pregen
     * task carries over between tests.
     */
    @TempDir
    Path game;


    @Test
    void startupLogsTheModuleTableAndStatusShowsLiveValues() throws Exception {
        try (Game g = Game.start("server", game)) {
            // The \n in the pattern makes the startup module table match across lines, and "[on ]"
            // is padded to the width of "[off]".
            g.await("mode=SAFE modules:\n  \\[on \\] server_monitor\n  \\[on \\] gc_monitor");
            g.await("\\[off\\] frame_monitor - client-only module");
            g.await("Done!");
            Thread.sleep(1500);
            g.run("cif3 status", "Chlorine trifluoride status  mode SAFE");
            g.await(" Modules: \\d+/10 enabled");
            g.await(" MSPT: 5 s [0-9.]+ ms \\| 60 s [0-9.]+ ms \\(max \\d+\\) \\| p99 since start [0-9.]+ ms");
            g.await(" GC: \\d+ pauses, max \\d+ ms, \\d+ >= 50 ms");
            // [1-9]\d* rules out a zero figure on either side of the slash.
            g.await(" Heap: [1-9]\\d* / [1-9]\\d* MB");
            g.await(" Chunks: new 0, from disk 0 since server start");
            g.await(" Profile: not started\n Pregen: no task");
        }
    }

    @Test
    void anOtherPregeneratorSwitchesPregenOffUnlessAllowed() throws Exception {
        Files.createDirectories(game.resolve("mods"));
        // Writes a jar holding only META-INF/mods.toml with modId chunky, version 1.3.146 and
        // display name Chunky, which the following lines expect to be reported as Chunky 1.3.146.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(game.resolve("mods/chunky.jar")))) {
            jar.putNextEntry(new JarEntry("META-INF/mods.toml"));
            jar.write("modLoader=\"javafml\"\n[[mods]]\nmodId=\"chunky\"\nversion=\"1.3.146\"\ndisplayName=\"Chunky\"\n"
                    .getBytes(StandardCharsets.UTF_8));
        }
        try (Game g = Game.start("server", game)) {
            g.await("Done!");
            // Four mods are expected: the Chunky jar plus three that the summary counts as not in
            // the cif3 database, and the full list shows minecraft among them as not checked.
            g.run("cif3 mods", "Compatibility \\(4 mods installed\\)");
            g.await(" chunky 1.3.146  overlapping feature");
            g.await(" \\+ 3 mods not in the cif3 database");
            g.await(" 1 mod\\(s\\) overlap or conflict with a cif3 module");
            g.run("cif3 mods all", " minecraft 1.20.1  not checked");
            // With the generated allow_with_other_pregenerators = false, pregen is off, and the
            // reason names both the display name and the mod id.
            g.run("cif3 modules", "\\[off\\] pregen - overlaps with Chunky \\(chunky\\); see the module's allow option");
            g.run("cif3 pregen start 2", "\\[ERROR\\] pregen module is disabled: overlaps with Chunky");
        }
        // The file read here comes from the server start above. If the exact text
        // "allow_with_other_pregenerators = false" were not in it, replace would change nothing
        // and pregen would stay off in the next session.
        Path cfg = game.resolve("config/cif3-common.toml");
        Files.writeString(cfg, Files.readString(cfg).replace("allow_with_other_pregenerators = false",
                "allow_with_other_pregenerators = true"));
        try (Game g = Game.start("server", game)) {
            g.await("Done!");
            // The modules command prints "[on]" followed by two spaces and puts the overlap
            // warning on an indented next line, unlike the padded "[on ]" of the startup table.
            g.run("cif3 modules", "\\[on\\]  pregen\n        warning: overlaps with Chunky; allowed by explicit opt-in");
        }
    }

    @Test
    void aProfileSessionEndsUpInTheReport() throws Exception {
        try (Game g = Game.start("server", game)) {
            g.await("Done!");
            // A stop before any start and a second start are both refused, so each transition of
            // the session state is checked.
            g.run("cif3 profile stop", "\\[ERROR\\] No profile session is running");
            g.run("cif3 profile start", "cif3 profile started");
            g.run("cif3 profile start", "\\[ERROR\\] A profile session is already running");
            g.run("cif3 profile status", "Profile: running for \\d+ s");
            // Radius 3 covers 7 x 7 = 49 chunks, which is the "new 49" that the profile section
            // expects below, because they are generated while the session is open.
            g.run("cif3 pregen start 3", "pregen finished");
            Thread.sleep(1200);
            g.run("cif3 profile stop", "cif3 profile stopped after \\d+ s");
            String r = g.report("cif3 report");
            assertTrue(r.contains("Side: dedicated server"), r);
            // The profile assertions only look from the "== Profile ==" header onward, so text
            // earlier in the report cannot satisfy them.
            String profile = r.substring(r.indexOf("== Profile =="));
            // (?s) lets . cross newlines so matches() can cover the whole multi-line section, and
            // [1-9]\d* demands at least one server tick sample.
            assertTrue(profile.matches("(?s).*  Server ticks: [1-9]\\d* samples.*"), profile);
            assertTrue(profile.contains("  GC pauses: "), profile);
            assertTrue(profile.contains("  Chunks: new 49, loaded from disk 0"), profile);
        }
    }

    @Test
    void pregenRunsToDoneAndIsControlled() throws Exception {
        // Caps pregen.max_radius at 50 before the first start, so radius 51 is refused.
        Game.config(game, "cif3-common.toml", "[pregen]\nmax_radius = 50\n");
        try (Game g = Game.start("server", game)) {
            g.await("Done!");
            g.run("cif3 pregen start 51", "\\[ERROR\\] radius must be 0..50 chunks \\(pregen.max_radius\\)");
            // 64 blocks across: the 4 x 4 chunks around the centre are inside, the rest of 9 x 9 outside.
            g.run("worldborder set 64", "Set the world border to 64 block\\(s\\) wide");
            // Radius 4 around chunk 0,0 is the square from -4 to 4 on each axis: 9 x 9 = 81
            // chunks.
            g.run("cif3 pregen start 4 0 0", "pregen started in minecraft:overworld around chunk 0,0: radius 4 chunks \\(81 chunks\\)");
            g.await("pregen finished");
            g.run("cif3 pregen status", "Pregen DONE");
            // Of the 81 chunks, the 16 inside the border are generated and the other 81 - 16 = 65
            // are counted as outside. With none failed, 16 + 0 + 65 = 81 reaches 100.00%.
            g.await("100.00% \\(16 done, 0 failed, 65 outside border, 81 total\\)");

            // Widens the border far beyond 640 blocks (radius 40 x 16), so the next square lies
            // inside it.
            g.run("worldborder set 59999968", "Set the world border");
            // Radius 40 gives 81 x 81 = 6561 chunks, and the status below expects this task to be
            // still RUNNING after the 3.5 s wait.
            g.run("cif3 pregen start 40", "radius 40 chunks \\(6561 chunks\\)");
            Thread.sleep(3500);
            g.run("cif3 pregen status", "Pregen RUNNING");
            g.await(" Progress: [0-9.]+% \\(\\d+ done");
            g.await(" Speed: [0-9.]+ chunks/s, ETA [0-9.]+ min");
            g.await(" Controller: in flight \\d+ / allowed \\d+, neighbourhood tickets \\d+ - ");
            // Only one task may exist at a time, so a second start is refused while this one is
            // RUNNING.
            g.run("cif3 pregen start 2", "\\[ERROR\\] a pregen task already exists \\(RUNNING\\)");
            g.run("cif3 pregen pause", "pregen paused");
            g.run("cif3 pregen status", "Pregen PAUSED");
            g.run("cif3 pregen resume", "pregen resumed");
            g.run("cif3 pregen status", "Pregen RUNNING");
            // Stop releases the task's chunk tickets and leaves it STOPPED; resume accepts a
            // PAUSED task but refuses a STOPPED one.
            g.run("cif3 pregen stop", "pregen stopped; all cif3 chunk tickets released");
            g.run("cif3 pregen status", "Pregen STOPPED");
            g.run("cif3 pregen resume", "\\[ERROR\\] pregen task is STOPPED");
        }
    }

    @Test
    void aRunningTaskIsFoundAfterARestartPausedOrResumed() throws Exception {
        try (Game g = Game.start("server", game)) {
            g.await("Done!");
            g.run("cif3 pregen start 60", "pregen started");
            Thread.sleep(1500);
            // The session is ended with the stop command while the radius-60 task is still
            // running.
            g.send("stop");
        }
        // The saved task keeps status RUNNING through the shutdown, and the next start reports it
        // as found.
        assertTrue(Files.readString(game.resolve("world/cif3/pregen.json")).contains("\"status\": \"RUNNING\""));
        try (Game g = Game.start("server", game)) {
            // With auto_resume_after_restart still false, the found task is left PAUSED until an
            // explicit resume.
            g.await("pregen task found \\(minecraft:overworld r=60 at 0,0, [0-9.]+%\\): paused, use /cif3 pregen resume");
            g.run("cif3 pregen status", "Pregen PAUSED");
            g.run("cif3 pregen resume", "pregen resumed");
            Thread.sleep(1500);
        }
        // This uses the same exact-text edit as above, so only a literal
        // "auto_resume_after_restart = false" is switched to true.
        Path cfg = game.resolve("config/cif3-common.toml");
        Files.writeString(cfg, Files.readString(cfg).replace("auto_resume_after_restart = false",
                "auto_resume_after_restart = true"));
        try (Game g = Game.start("server", game)) {
            // The captured percentage must be above zero, which shows that progress saved by the
            // earlier sessions is restored rather than restarted.
            Matcher m = g.await("pregen task found \\(minecraft:overworld r=60 at 0,0, ([0-9.]+)%\\): resumed");
            assertTrue(Double.parseDouble(m.group(1)) > 0);
            g.run("cif3 pregen status", "Pregen RUNNING");
        }
    }

    @Test
    void aChangedConfigTakesEffectAtTheNextStart() throws Exception {
        try (Game g = Game.start("server", game)) {
            // The first session is what leaves cif3-common.toml in the folder, and the assertion
            // below requires its mode = "SAFE" line.
            g.await("\\[on \\] pregen");
            g.await("Done!");
        }
        Path cfg = game.resolve("config/cif3-common.toml");
        String text = Files.readString(cfg);
        assertTrue(text.contains("mode = \"SAFE\""), text);
        // replaceFirst keeps group 1, from the [diagnostics] header up to the indentation before
        // the key, and flips only the first enabled = true after that header. [^\[] stops the
        // match before the next table header, so an enabled key of another table is never touched.
        Files.writeString(cfg, text.replace("mode = \"SAFE\"", "mode = \"PASSIVE\"")
                .replaceFirst("(\\[diagnostics\\][^\\[]*?\\n\\s*)enabled = true", "$1enabled = false"));
        try (Game g = Game.start("server", game)) {
            // In PASSIVE, server_monitor's reason is the diagnostics switch while pregen's reason
            // is the mode, so each module shows its own failing rule.
            g.await("mode=PASSIVE modules:\n  \\[off\\] server_monitor - disabled by config: diagnostics.enabled");
            g.await("\\[off\\] pregen - requires mode SAFE \\(current: PASSIVE\\)");
            g.await("Done!");
            g.run("cif3 status", " GC: monitor off");
            g.run("cif3 pregen start 2", "\\[ERROR\\] pregen module is disabled: requires mode SAFE");
        }
    }

    @Test
    void aSlowTickIsLoggedAsASpikeAndReported() throws Exception {
        // Lowers the spike threshold to 20 ms, turns spike logging on, and pins pregen to 64 in
        // flight and 32 new chunks per tick with adaptation off.
        Game.config(game, "cif3-common.toml", "[diagnostics]\nserver_spike_threshold_ms = 20\nlog_spikes = true\n"
                + "[pregen]\nadaptive = false\nmax_in_flight = 64\nmax_new_per_tick = 32\n");
        try (Game g = Game.start("server", game)) {
            g.await("Done!");
            // Radius 12 is 25 x 25 = 625 chunks to generate.
            g.send("cif3 pregen start 12");
            // The logged spike must include generation work: at least one new chunk and zero
            // chunks loaded from disk.
            g.await("\\[cif3\\] server tick spike [0-9.]+ ms \\(entities [0-9.]+ ms, functions [0-9.]+ ms, save [0-9.]+ ms,"
                    + " new chunks [1-9]\\d*, loaded chunks 0\\)");
            g.await("pregen finished");
            String r = g.report("cif3 report");
            // Cuts the report between the Server ticks and GC headers, which requires the Server
            // ticks section to come first, or substring throws.
            String ticks = r.substring(r.indexOf("== Server ticks =="), r.indexOf("== GC =="));
            // At least one worst spike must be listed, and the first one shows its time, the
            // entity figure and a nonzero new-chunk count.
            assertTrue(ticks.matches("(?s).*Worst spikes \\([1-9]\\d*\\):\n    \\S+  [0-9.]+ ms: entities .* new chunks [1-9].*"), ticks);
        }
    }
}
