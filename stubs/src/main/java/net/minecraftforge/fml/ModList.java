// Stand-in for Forge's ModList (the host is not served by a registry here).
package net.minecraftforge.fml;

import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.forgespi.language.IModInfo;

import java.util.List;

/** The loaded mods, available once mod construction has begun. */
public final class ModList {

    private static ModList instance;

    private final List<IModInfo> mods;

    private ModList(List<IModInfo> mods) {
        this.mods = mods;
    }

    public static ModList get() {
        return instance;
    }

    static void set(LoadingModList loading) {
        instance = new ModList(List.copyOf(loading.getMods()));
    }

    public List<IModInfo> getMods() {
        return mods;
    }
}
