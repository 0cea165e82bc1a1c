// Stand-in for Minecraft's RandomSource (the host is not served by a registry here).
package net.minecraft.util;

import java.util.SplittableRandom;

public final class RandomSource {

    private final SplittableRandom random;

    private RandomSource(long seed) {
        // The same seed gives other numbers than Minecraft's RandomSource.
        this.random = new SplittableRandom(seed);
    }

    public static RandomSource create(long seed) {
        return new RandomSource(seed);
    }

    public int nextInt(int bound) {
        return random.nextInt(bound);
    }
}
