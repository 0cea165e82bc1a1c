// Stand-in for Forge's ModInfo (the host is not served by a registry here).
package net.minecraftforge.fml.loading.moddiscovery;

import net.minecraftforge.forgespi.language.IModInfo;

import java.nio.file.Path;

/** One mod as its jar's META-INF/mods.toml describes it; {@code jar} is null for the game itself. */
public record ModInfo(String modId, String version, String displayName, Path jar) implements IModInfo {

    @Override
    public String getModId() {
        return modId;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }
}
