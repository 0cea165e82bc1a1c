/*
 * Times each call to placeWithBiomeCheck, using the PlacedFeature instance as the key that pairs
 * its start and end calls in HookProfiler. Both handlers do nothing while the profiler is
 * inactive. Neither reads the boolean result, so placement outcome is not recorded here.
 */
package com.privania.mixin.worldgen;

import com.privania.diag.HookProfiler;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Times {@code PlacedFeature.placeWithBiomeCheck} while {@link HookProfiler#active}. */
@Mixin(PlacedFeature.class)
public abstract class PlacedFeatureMixin {

    @Inject(
        method = "placeWithBiomeCheck",
        at = @At("HEAD")
    )
    private void cif3$placeStart(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos,
                                 CallbackInfoReturnable<Boolean> cir) {
        // Here this is the PlacedFeature whose method is running, so start and end receive the
        // same object.
        if (HookProfiler.active) HookProfiler.featureStart(this);
    }

    @Inject(
        method = "placeWithBiomeCheck",
        at = @At("RETURN")
    )
    private void cif3$placeEnd(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos,
                               CallbackInfoReturnable<Boolean> cir) {
        // If the same PlacedFeature is placed again inside this call, HookProfiler gets nested
        // start and end calls with one key.
        if (HookProfiler.active) HookProfiler.featureEnd(this);
    }
}
