// Stand-in for Forge's Dist (the host is not served by a registry here).
package net.minecraftforge.api.distmarker;

/**
 * Lacks Forge's isDedicatedServer.
 */
public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
