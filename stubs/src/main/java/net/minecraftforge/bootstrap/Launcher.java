// Stand-in for Forge's launcher (the host is not served by a registry here): finds the mods, sets
// the paths and the side, and starts the game in a loader of its own.
package net.minecraftforge.bootstrap;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

/** {@code Launcher server|client [game folder]}. */
public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) throws Throwable {
        boolean client = args.length > 0 && args[0].equals("client");
        Path game = Path.of(args.length > 1 ? args[1] : ".").toAbsolutePath().normalize();
        FMLPaths.setup(game);
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        LoadingModList mods = LoadingModList.discover(FMLPaths.MODSDIR.get());

        // The game's classes (this jar) and the mods' classes are defined by the game loader.
        List<URL> urls = new ArrayList<>();
        urls.add(Launcher.class.getProtectionDomain().getCodeSource().getLocation());
        for (ModInfo m : mods.getMods()) {
            if (m.jar() != null) {
                urls.add(m.jar().toUri().toURL());
            }
        }
        GameClassLoader loader = new GameClassLoader(urls.toArray(URL[]::new), Launcher.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);

        // Mixin, before any game class loads: the configs that each mod's manifest names.
        HostMixinService.loader = loader;
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        for (ModInfo m : mods.getMods()) {
            if (m.jar() == null) {
                continue;
            }
            try (JarFile jar = new JarFile(m.jar().toFile())) {
                String configs = jar.getManifest() == null ? null : jar.getManifest().getMainAttributes().getValue("MixinConfigs");
                for (String config : configs == null ? new String[0] : configs.split(",")) {
                    Mixins.addConfiguration(config.trim());
                }
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        try {
            Class.forName(client ? "net.minecraft.client.main.Main" : "net.minecraft.server.Main", true, loader).getMethod("main", String[].class)
                    .invoke(null, (Object) args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
        System.exit(0);
    }
}
