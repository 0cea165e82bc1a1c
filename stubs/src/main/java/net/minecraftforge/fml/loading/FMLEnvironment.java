// Stand-in for Forge's FMLEnvironment (the host is not served by a registry here).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    private FMLEnvironment() {
    }

    /** The physical side; set by the launcher before any mod loads. */
    public static Dist dist = Dist.DEDICATED_SERVER;
}
