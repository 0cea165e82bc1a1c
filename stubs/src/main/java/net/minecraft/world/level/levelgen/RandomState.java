// Stand-in for Minecraft's RandomState (the host is not served by a registry here).
package net.minecraft.world.level.levelgen;

/** The seed-derived noise of a level. */
public record RandomState(long seed) {

    /** Smooth-ish value noise in 0..1 at a block position. */
    public double noise(int x, int z) {
        double v = 0;
        for (int octave = 1; octave <= 4; octave++) {
            int s = 64 >> octave;
            v += hash(Math.floorDiv(x, s), Math.floorDiv(z, s), octave) / octave;
        }
        return v / 2.0833;
    }

    private double hash(int x, int z, int salt) {
        long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL) ^ salt;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        return (h >>> 11) / (double) (1L << 53);
    }
}
