/*
 * Times each StructureStart.placeInChunk call, using the StructureStart instance as the key that
 * pairs start and end calls in HookProfiler. Both handlers do nothing while the profiler is
 * inactive. The end call also passes a value read from the instance after placement has finished.
 */
package com.privania.mixin.worldgen;

import com.privania.diag.HookProfiler;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Times {@code StructureStart.placeInChunk} while {@link HookProfiler#active}. */
@Mixin(StructureStart.class)
public abstract class StructureStartMixin {

    @Inject(
        method = "placeInChunk",
        at = @At("HEAD")
    )
    private void cif3$placeStart(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                                 RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, CallbackInfo ci) {
        // Only this is passed; the level, chunk box and position arguments are not used.
        if (HookProfiler.active) HookProfiler.pieceStart(this);
    }

    @Inject(
        method = "placeInChunk",
        at = @At("RETURN")
    )
    private void cif3$placeEnd(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                               RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not declared as a
        // StructureStart subtype at compile time, but at runtime this is the target
        // StructureStart. m_226861_() is called only while the profiler is active, after placement
        // has run.
        if (HookProfiler.active) HookProfiler.pieceEnd(this, ((StructureStart) (Object) this).m_226861_());
    }
}
