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

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        ModLoader.loadMods();
        DedicatedServer server = new DedicatedServer(FMLPaths.GAMEDIR.get().resolve("world"));
        server.start();
        CommandSourceStack console = server.createCommandSourceStack(
                (message, failure) -> System.out.println((failure ? "[ERROR] " : "") + message.getString()), 4, null);
        readConsole(server, line -> server.getCommands().performPrefixedCommand(console, line));
        server.join();
    }

    /** Each console line runs at the start of the next tick; the end of input stops the server. */
    static void readConsole(MinecraftServer server, java.util.function.Consumer<String> run) {
        Thread t = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String command = line.trim();
                    if (!command.isEmpty()) {
                        server.execute(() -> run.accept(command));
                    }
                }
            } catch (IOException e) {
                MinecraftServer.LOGGER.error("Console read failed", e);
            }
            server.execute(server::halt);
        }, "Server console handler");
        t.setDaemon(true);
        t.start();
    }
}
