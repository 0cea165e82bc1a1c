/*
 * Brackets each run of a data-pack function through the three-argument execute overload with
 * HookProfiler start and end calls. The CommandFunction is the value that pairs the two calls.
 * When the profiler is inactive, neither call runs.
 */
package com.privania.mixin;

import com.privania.diag.HookProfiler;

import net.minecraft.commands.CommandFunction;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.ServerFunctionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Times data-pack functions run through
 * {@code ServerFunctionManager.execute(CommandFunction, CommandSourceStack, TraceCallbacks)} while
 * {@link HookProfiler#active}. The handlers only read their parameters and never change the
 * method's {@code int} result.
 */
@Mixin(ServerFunctionManager.class)
public abstract class ServerFunctionManagerMixin {

    /**
     * The full descriptor pins this injection to the overload taking TraceCallbacks and returning
     * int. Other execute overloads are not wrapped by this handler.
     */
    @Inject(
        method = "execute(Lnet/minecraft/commands/CommandFunction;Lnet/minecraft/commands/CommandSourceStack;Lnet/minecraft/server/ServerFunctionManager$TraceCallbacks;)I",
        at = @At("HEAD")
    )
    private void cif3$functionStart(CommandFunction function, CommandSourceStack source, ServerFunctionManager.TraceCallbacks tracer,
                                    CallbackInfoReturnable<Integer> cir) {
        // Only the function is handed over; source and tracer are unused.
        if (HookProfiler.active) HookProfiler.functionStart(function);
    }

    @Inject(
        method = "execute(Lnet/minecraft/commands/CommandFunction;Lnet/minecraft/commands/CommandSourceStack;Lnet/minecraft/server/ServerFunctionManager$TraceCallbacks;)I",
        at = @At("RETURN")
    )
    private void cif3$functionEnd(CommandFunction function, CommandSourceStack source, ServerFunctionManager.TraceCallbacks tracer,
                                  CallbackInfoReturnable<Integer> cir) {
        // The extra value from function.m_77981_() is computed only when the profiler is active.
        // It is read after the function has run.
        if (HookProfiler.active) HookProfiler.functionEnd(function, function.m_77981_());
    }
}
