// Stand-in for Minecraft's PlacedFeature (the host is not served by a registry here).
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/** A configured feature ({@code f_191775_} is feature()) tried {@code count} times per chunk. */
public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> f_191775_, int count) {

    /**
     * Does no biome check, unlike Minecraft; level and generator go unused.
     */
    public boolean placeWithBiomeCheck(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        boolean any = false;
        for (int i = 0; i < count; i++) {
            any |= f_191775_.m_203334_().place(random, pos);
        }
        return any;
    }
}
