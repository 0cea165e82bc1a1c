package com.privania.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The README's start command run as a user would: commands typed on stdin, the console read back. */
final class Game implements AutoCloseable {

    private final Process process;
    private final Writer stdin;
    /**
     * StringBuffer is used because the reader thread appends while the test thread reads.
     */
    private final StringBuffer out = new StringBuffer();
    /**
     * The offset just after the previous match. Each await searches only newer output, so awaits
     * must follow the order of the output.
     */
    private int mark;

    private Game(Process process) {
        this.process = process;
        this.stdin = process.outputWriter(StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // Runs until end of stream, which comes when the process closes its output.
                for (String line; (line = r.readLine()) != null; ) {
                    out.append(line).append('\n');
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        // A daemon thread, so a read that never ends does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    static Game start(String side, Path dir) throws IOException {
        // Merging stderr into stdout lets await see lines from both streams.
        return new Game(new ProcessBuilder("./run.sh", side, dir.toString()).redirectErrorStream(true).start());
    }

    /** Writes {@code toml} to config/{@code file} before a start. */
    static void config(Path dir, String file, String toml) throws IOException {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config").resolve(file), toml);
    }

    Game send(String... commands) throws IOException {
        for (String c : commands) {
            stdin.write(c + "\n");
        }
        stdin.flush();
        return this;
    }

    /** Waits for {@code regex} in the output after the previous match and returns the match. */
    Matcher await(String regex) throws InterruptedException {
        Pattern p = Pattern.compile(regex, Pattern.MULTILINE);
        // Each await gives up after 60 s.
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            Matcher m = p.matcher(out.toString());
            if (m.find(mark)) {
                mark = m.end();
                return m;
            }
            // Once the process has exited, waits 200 ms so the reader thread can append the last
            // lines, then tries one final time.
            if (!process.isAlive()) {
                Thread.sleep(200);
                m = p.matcher(out.toString());
                if (m.find(mark)) {
                    mark = m.end();
                    return m;
                }
                break;
            }
            Thread.sleep(50);
        }
        // fail() throws. The return is there only to satisfy the Matcher result type.
        return fail("no match for " + regex + " in:\n" + out.substring(mark));
    }

    /** Sends {@code command} and waits for {@code regex}. */
    Matcher run(String command, String regex) throws IOException, InterruptedException {
        send(command);
        return await(regex);
    }

    /** Runs a report command and returns the text of the file it names. */
    String report(String command) throws IOException, InterruptedException {
        // Group 1 is \S+, so a report path containing whitespace would be cut short.
        return Files.readString(Path.of(run(command, "report saved: (\\S+)").group(1)));
    }

    /** Ends the input, as a user's Ctrl-D, and expects a clean exit. */
    @Override
    public void close() throws Exception {
        try {
            // Closing stdin sends end-of-input to the console, which is expected to shut the game
            // down with exit code 0.
            stdin.close();
        } catch (IOException ignored) {
            // already stopped by a command
        }
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("did not stop:\n" + out);
        }
        assertEquals(0, process.exitValue(), out.toString());
    }
}
