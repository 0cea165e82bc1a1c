// Stand-in for Minecraft's WorldGenLevel (the host is not served by a registry here).
package net.minecraft.world.level;

/** The level that world generation writes into. */
public interface WorldGenLevel {
    long getSeed();
}
