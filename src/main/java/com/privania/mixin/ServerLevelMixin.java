package com.privania.mixin;

import com.privania.diag.HookProfiler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Times the entity tick ({@code ServerLevel#tickNonPassenger(Entity)}) while
 * {@link HookProfiler#active}. The handlers only read the entity and never modify it.
 */
@Mixin(ServerLevel.class)
public abstract class ServerLevelMixin {

    @Inject(method = "tickNonPassenger", at = @At("HEAD"))
    private void cif3$entityTickStart(Entity entity, CallbackInfo ci) {
        // The start and end calls are paired on the same entity. If the tick throws, the RETURN
        // injection does not run.
        if (HookProfiler.active) HookProfiler.entityStart(entity);
    }

    @Inject(method = "tickNonPassenger", at = @At("RETURN"))
    private void cif3$entityTickEnd(Entity entity, CallbackInfo ci) {
        // The value from the entity is read after its tick, so it reflects the state at the end of
        // the tick.
        if (HookProfiler.active) HookProfiler.entityEnd(entity, entity.m_6095_());
    }
}
