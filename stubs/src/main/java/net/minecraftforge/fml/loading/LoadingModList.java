// Stand-in for Forge's LoadingModList (the host is not served by a registry here).
package net.minecraftforge.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/** The mods found before the game starts: the game itself, then each jar in mods/. */
public final class LoadingModList {

    private static LoadingModList instance;

    private final List<ModInfo> mods;

    private LoadingModList(List<ModInfo> mods) {
        this.mods = List.copyOf(mods);
    }

    public static LoadingModList get() {
        return instance;
    }

    public List<ModInfo> getMods() {
        return mods;
    }

    /** Reads META-INF/mods.toml of every jar in {@code modsDir}. */
    public static LoadingModList discover(Path modsDir) throws IOException {
        List<ModInfo> mods = new ArrayList<>();
        // The game and Forge entries get fixed versions and no jar in this stub. Forge takes them
        // from the running installation.
        mods.add(new ModInfo("minecraft", "1.20.1", "Minecraft", null));
        mods.add(new ModInfo("forge", "47.2.0", "Forge", null));
        Files.createDirectories(modsDir);
        try (Stream<Path> files = Files.list(modsDir)) {
            for (Path jar : files.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                try (JarFile jf = new JarFile(jar.toFile())) {
                    var entry = jf.getEntry("META-INF/mods.toml");
                    if (entry == null) {
                        continue;
                    }
                    Config toml;
                    try (var r = new InputStreamReader(jf.getInputStream(entry), StandardCharsets.UTF_8)) {
                        toml = new TomlParser().parse(r);
                    }
                    String jarVersion = jf.getManifest() == null ? null
                            : jf.getManifest().getMainAttributes().getValue("Implementation-Version");
                    List<Config> entries = toml.get("mods");
                    for (Config m : entries) {
                        String version = String.valueOf(m.<Object>get("version"));
                        if (version.equals("${file.jarVersion}")) {
                            version = jarVersion == null ? "0.0NONE" : jarVersion;
                        }
                        String id = m.get("modId");
                        mods.add(new ModInfo(id, version, m.getOrElse("displayName", id), jar));
                    }
                }
            }
        }
        instance = new LoadingModList(mods);
        return instance;
    }
}
