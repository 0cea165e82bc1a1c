// Stand-in for Minecraft's BoundingBox (the host is not served by a registry here).
package net.minecraft.world.level.levelgen.structure;

/**
 * Intersects ignores Y, unlike Minecraft's.
 */
public record BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    public boolean intersects(BoundingBox o) {
        return maxX >= o.minX && minX <= o.maxX && maxZ >= o.minZ && minZ <= o.maxZ;
    }
}
