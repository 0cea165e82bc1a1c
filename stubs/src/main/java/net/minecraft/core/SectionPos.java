// Stand-in for Minecraft's SectionPos (the host is not served by a registry here).
package net.minecraft.core;

/** A 16x16x16 section, in section coordinates. */
public record SectionPos(int x, int y, int z) {
}
