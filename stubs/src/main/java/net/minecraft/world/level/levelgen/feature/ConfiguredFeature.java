// Stand-in for Minecraft's ConfiguredFeature (the host is not served by a registry here).
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** A feature with its settings: {@code size} blocks tried around each placement. */
public record ConfiguredFeature<FC, F>(int size) {

    /**
     * Sets no blocks, unlike Minecraft's place, which builds the feature.
     */
    public boolean place(RandomSource random, BlockPos origin) {
        int placed = 0;
        for (int i = 0; i < size; i++) {
            int x = origin.x() + random.nextInt(16);
            int y = origin.y() + random.nextInt(64);
            int z = origin.z() + random.nextInt(16);
            if (((x * 31 + y * 17 + z) & 7) != 0) {
                placed++;
            }
        }
        return placed > 0;
    }
}
