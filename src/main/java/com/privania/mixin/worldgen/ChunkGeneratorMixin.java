/*
 * Measures per-chunk worldgen time in ChunkGenerator by pairing HEAD and RETURN injections around
 * three stage methods and around each structure attempt. For the stages, the start call gets only
 * the chunk, and the stage is named by its STAGE_ constant at the end call. HookProfiler must
 * therefore pair starts and ends by chunk. Every handler does nothing while the profiler is
 * inactive.
 */
package com.privania.mixin.worldgen;

import com.privania.diag.HookProfiler;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Times worldgen stages owned by {@link ChunkGenerator} (structure starts, structure references,
 * feature decoration) and individual structure attempts, per chunk. The handlers only read their
 * arguments and never change generation data or return values.
 */
@Mixin(ChunkGenerator.class)
public abstract class ChunkGeneratorMixin {

    /**
     * Starts timing with only the chunk; STAGE_STRUCTURE_STARTS is supplied later by the matching
     * end handler.
     */
    @Inject(method = "createStructures", at = @At("HEAD"))
    private void cif3$structuresStart(RegistryAccess registryAccess, ChunkGeneratorStructureState structureState,
                                      StructureManager structureManager, ChunkAccess chunk,
                                      StructureTemplateManager templateManager, CallbackInfo ci) {
        if (HookProfiler.active) HookProfiler.stageStart(chunk);
    }

    /**
     * A RETURN injection fires before normal returns only, so a throw inside createStructures
     * leaves the started stage without an end call.
     */
    @Inject(method = "createStructures", at = @At("RETURN"))
    private void cif3$structuresEnd(RegistryAccess registryAccess, ChunkGeneratorStructureState structureState,
                                    StructureManager structureManager, ChunkAccess chunk,
                                    StructureTemplateManager templateManager, CallbackInfo ci) {
        if (HookProfiler.active) {
            HookProfiler.stageEnd(chunk, HookProfiler.STAGE_STRUCTURE_STARTS);
        }
    }

    /**
     * Structure attempts are keyed by the selection entry, not by the chunk, so they are timed
     * apart from the surrounding stage.
     */
    @Inject(method = "tryGenerateStructure", at = @At("HEAD"))
    private void cif3$structureAttemptStart(StructureSet.StructureSelectionEntry entry, StructureManager structureManager,
                                             RegistryAccess registryAccess, RandomState randomState,
                                             StructureTemplateManager templateManager, long seed,
                                             ChunkAccess chunk, ChunkPos chunkPos, SectionPos sectionPos,
                                             CallbackInfoReturnable<Boolean> cir) {
        if (HookProfiler.active) HookProfiler.structureAttemptStart(entry);
    }

    @Inject(method = "tryGenerateStructure", at = @At("RETURN"))
    private void cif3$structureAttemptEnd(StructureSet.StructureSelectionEntry entry,
                                          StructureManager structureManager, RegistryAccess registryAccess,
                                          RandomState randomState, StructureTemplateManager templateManager,
                                          long seed, ChunkAccess chunk, ChunkPos chunkPos,
                                          SectionPos sectionPos, CallbackInfoReturnable<Boolean> cir) {
        if (HookProfiler.active) {
            // getReturnValueZ reads the method's boolean result, which has been set by the time a
            // RETURN injection runs. The value reached through entry.f_210026_().m_203334_() is
            // passed along with it and computed only while the profiler is active.
            HookProfiler.structureAttemptEnd(entry, entry.f_210026_().m_203334_(), cir.getReturnValueZ());
        }
    }

    @Inject(method = "createReferences", at = @At("HEAD"))
    private void cif3$referencesStart(WorldGenLevel level, StructureManager structureManager,
                                      ChunkAccess chunk, CallbackInfo ci) {
        // Same chunk-keyed start as the other stages; the matching end names
        // STAGE_STRUCTURE_REFERENCES.
        if (HookProfiler.active) HookProfiler.stageStart(chunk);
    }

    @Inject(method = "createReferences", at = @At("RETURN"))
    private void cif3$referencesEnd(WorldGenLevel level, StructureManager structureManager,
                                    ChunkAccess chunk, CallbackInfo ci) {
        if (HookProfiler.active) {
            HookProfiler.stageEnd(chunk, HookProfiler.STAGE_STRUCTURE_REFERENCES);
        }
    }

    /**
     * Start of the feature-decoration stage for this chunk; individual placed features are timed
     * separately by PlacedFeatureMixin.
     */
    @Inject(method = "applyBiomeDecoration", at = @At("HEAD"))
    private void cif3$decorationStart(WorldGenLevel level, ChunkAccess chunk,
                                      StructureManager structureManager, CallbackInfo ci) {
        if (HookProfiler.active) HookProfiler.stageStart(chunk);
    }

    @Inject(method = "applyBiomeDecoration", at = @At("RETURN"))
    private void cif3$decorationEnd(WorldGenLevel level, ChunkAccess chunk,
                                    StructureManager structureManager, CallbackInfo ci) {
        if (HookProfiler.active) {
            HookProfiler.stageEnd(chunk, HookProfiler.STAGE_DECORATION);
        }
    }
}
