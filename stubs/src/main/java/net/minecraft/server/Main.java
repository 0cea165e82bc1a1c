// Stand-in for Minecraft's server main (the host is not served by a registry here): loads the mods,
// then runs a headless dedicated server that reads commands from the console.
package net.minecraft.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLPaths;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        ModLoader.loadMods();
        DedicatedServer server = new DedicatedServer(FMLPaths.GAMEDIR.get().resolve("world"));
        server.start();
        CommandSourceStack console = server.createCommandSourceStack(
                (message, failure) -> System.out.println((failure ? "[ERROR] " : "") + message.getString()), 4, null);
        readConsole("Server console handler",
                line -> server.execute(() -> server.getCommands().performPrefixedCommand(console, line)),
                () -> server.execute(server::halt));
        server.join();
    }

    /** Hands each non-blank console line on, then calls {@code onEnd} at the end of input. */
    public static void readConsole(String threadName, Consumer<String> onLine, Runnable onEnd) {
        Thread t = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.isBlank()) {
                        onLine.accept(line.trim());
                    }
                }
            } catch (IOException e) {
                MinecraftServer.LOGGER.error("Console read failed", e);
            }
            // End of input halts the server through onEnd here, while Minecraft's console thread
            // just stops reading and leaves the server running.
            onEnd.run();
        }, threadName);
        t.setDaemon(true);
        t.start();
    }
}
