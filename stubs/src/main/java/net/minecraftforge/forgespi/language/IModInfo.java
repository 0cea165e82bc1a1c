// Stand-in for Forge's SPI IModInfo (the host is not served by a registry here).
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    /**
     * String here; Forge returns ArtifactVersion.
     */
    String getVersion();

    String getDisplayName();
}
