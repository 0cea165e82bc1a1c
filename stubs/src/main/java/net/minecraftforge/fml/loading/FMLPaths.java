// Stand-in for Forge's FMLPaths (the host is not served by a registry here).
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), MODSDIR("mods"), CONFIGDIR("config");

    private final String relative;
    private Path path;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Set by the launcher: every path under the game folder. */
    public static void setup(Path gameDir) {
        for (FMLPaths p : values()) {
            p.path = gameDir.resolve(p.relative).toAbsolutePath().normalize();
        }
    }

    public Path get() {
        return path;
    }
}
