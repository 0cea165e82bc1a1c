/*
 * Wraps the full server save with start and end calls to HookProfiler, passing the server instance
 * as the key that pairs them. Both calls are skipped while the profiler is inactive.
 */
package com.privania.mixin;

import com.privania.diag.HookProfiler;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Times {@code MinecraftServer#saveEverything} (full world save) while {@link HookProfiler#active}.
 * The handlers never read or change the method's return value.
 */
@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin {

    @Inject(method = "saveEverything", at = @At("HEAD"))
    private void cif3$saveStart(boolean suppressLog, boolean flush, boolean force, CallbackInfoReturnable<Boolean> cir) {
        if (HookProfiler.active) HookProfiler.saveStart(this);
    }

    /**
     * A RETURN injection runs before each normal return, so if saveEverything throws, saveEnd is
     * not reached for that save.
     */
    @Inject(method = "saveEverything", at = @At("RETURN"))
    private void cif3$saveEnd(boolean suppressLog, boolean flush, boolean force, CallbackInfoReturnable<Boolean> cir) {
        if (HookProfiler.active) HookProfiler.saveEnd(this);
    }
}
