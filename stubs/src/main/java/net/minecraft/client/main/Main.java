// Stand-in for Minecraft's client main (the host is not served by a registry here): loads the
// mods, then plays a singleplayer world headless, with chat read from the console.
package net.minecraft.client.main;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLPaths;


public final class Main {

    private Main() {
    }

    /**
     * Ignores args; the real client parses them.
     */
    public static void main(String[] args) throws Exception {
        Thread.currentThread().setName("Render thread");
        ModLoader.loadMods();
        Minecraft mc = new Minecraft();
        // Each line is chat; the end of input leaves the world.
        net.minecraft.server.Main.readConsole("Chat console", mc::chat, () -> mc.chat(null));
        mc.run(FMLPaths.GAMEDIR.get().resolve("saves").resolve("world"));
    }
}
