// Stand-in for Minecraft's client main (the host is not served by a registry here): loads the
// mods, then plays a singleplayer world headless, with chat read from the console.
package net.minecraft.client.main;

import net.minecraft.client.Minecraft;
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
        Thread.currentThread().setName("Render thread");
        ModLoader.loadMods();
        Minecraft mc = new Minecraft();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.isBlank()) {
                        mc.chat(line.trim());
                    }
                }
            } catch (IOException ignored) {
                // treated as the end of input
            }
            mc.chat(null);
        }, "Chat console");
        console.setDaemon(true);
        console.start();
        mc.run(FMLPaths.GAMEDIR.get().resolve("saves").resolve("world"));
    }
}
