/*
 * Integration tests that start the client through Game, wait for "Done!", type commands on stdin
 * and match the console output or a report file against regexes. Each test gets a fresh temporary
 * game folder. Config files are written by Game.config before the start. The sleeps give the
 * client time to render frames before a status, profile stop or report is requested.
 */
package com.privania.it;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client half's jobs, each through {@code ./run.sh client <game folder>}. */
class ClientIT {

    @TempDir
    Path game;


    @Test
    void statusShowsTheFramesSinceStart() throws Exception {
        try (Game g = Game.start("client", game)) {
            g.await("Done!");
            // The pause lets frames build up, so the status regex can require at least one frame.
            Thread.sleep(1500);
            g.run("cif3client status", "Frames since start: [1-9]\\d* \\| avg [0-9.]+ FPS \\| 1% low [0-9.]+ FPS \\|"
                    + " 0.1% low [0-9.]+ FPS \\| p99 [0-9.]+ ms \\| max \\d+ ms \\| \\d+ frames >= 50 ms");
        }
    }

    @Test
    void aFrameProfileSummarisesItsFrames() throws Exception {
        try (Game g = Game.start("client", game)) {
            g.await("Done!");
            g.run("cif3client profile start", "cif3 client frame profile started");
            Thread.sleep(1500);
            g.run("cif3client profile stop", "stopped: [1-9]\\d+ frames, avg [1-9][0-9.]* FPS, 1% low [1-9][0-9.]* FPS,"
                    + " p99 [0-9.]+ ms, max \\d+ ms");
        }
    }

    @Test
    void theClientReportHoldsFrameSpikesWithTheirContext() throws Exception {
        // A low spike threshold makes it likely that ordinary frames count as spikes, since the
        // regex requires a non-empty spike list.
        Game.config(game, "cif3-client.toml", "[frames]\nspike_threshold_ms = 10\n");
        try (Game g = Game.start("client", game)) {
            g.await("Done!");
            g.send("summon minecraft:cow");
            Thread.sleep(2000);
            String r = g.report("cif3client report");
            assertTrue(r.contains("  Side: client"), r);
            // The slice depends on the Frames heading coming before the Profile heading in the
            // report.
            String frames = r.substring(r.indexOf("== Frames =="), r.indexOf("== Profile =="));
            assertTrue(frames.matches("(?s).*  Lifetime: [1-9]\\d* samples.*Frame spikes \\([1-9]\\d*\\):\n    \\S+  [0-9.]+ ms:"
                    + " chunk loads in the last second \\d+, server tick [0-9.]+ ms, screen -, entities \\d+, particles \\d+\n.*"),
                    frames);
        }
    }

    @Test
    void theSingleplayerOwnerUsesCif3WithoutOperatorLevel() throws Exception {
        try (Game g = Game.start("client", game)) {
            g.await("Done!");
            // The client console does not accept summon, so the expected output is an
            // unknown-command error, while cif3 commands below still work without operator level.
            g.run("summon minecraft:cow", "\\[ERROR\\] Unknown command: summon");
            Thread.sleep(1000);
            g.run("cif3 status", " Frames: avg \\d+ FPS \\| 1% low \\d+ FPS \\| p99 [0-9.]+ ms \\| max \\d+ ms");
            g.run("cif3 profile start", "cif3 profile started");
            Thread.sleep(1500);
            g.run("cif3 profile stop", "cif3 profile stopped");
            String r = g.report("cif3 report");
            assertTrue(r.contains("  Side: integrated server (singleplayer / LAN host)"), r);
            String profile = r.substring(r.indexOf("== Profile =="));
            // The integrated-server profile snapshot is expected to carry a frame histogram with
            // at least one sample.
            assertTrue(profile.matches("(?s).*\n  Frames: [1-9]\\d* samples, mean [0-9.]+ ms.*"), profile);
        }
    }

    @Test
    void clientAndPlayerSwitchesAreFollowed() throws Exception {
        // Frames are switched off, and pregen is told to wait while any player is online.
        Game.config(game, "cif3-client.toml", "[frames]\nenabled = false\n");
        Game.config(game, "cif3-common.toml", "[pregen]\nonly_when_no_players = true\n");
        try (Game g = Game.start("client", game)) {
            g.await("\\[off\\] frame_monitor - disabled by config: frames.enabled \\(cif3-client.toml\\)");
            g.await("Done!");
            g.run("cif3 modules", " \\[off\\] frame_monitor - disabled by config: frames.enabled \\(cif3-client.toml\\)");
            g.run("cif3 pregen start 3", "pregen started");
            Thread.sleep(1500);
            g.run("cif3 pregen status", "Pregen RUNNING");
            // The singleplayer owner counts as an online player, so the running task waits instead
            // of generating.
            g.await(" waiting: players online \\(pregen.only_when_no_players\\)");
            // With the frame monitor off, the client status has no frames to show.
            g.run("cif3client status", "No frames recorded yet");
        }
    }
}
