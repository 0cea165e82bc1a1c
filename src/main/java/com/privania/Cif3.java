/*
 * Sets up the mod at construction. It registers the common and client config files, adds the setup
 * and load-complete listeners on the mod bus, and registers three static handler classes on the
 * Forge bus. The client half starts only on the client. Common setup runs the compatibility scan,
 * resolves modules, installs the GC and system monitors and then logs the module summary.
 */
package com.privania;

import com.privania.client.Cif3Client;
import com.privania.command.Cif3Commands;
import com.privania.compat.CompatScanner;
import com.privania.config.Cif3Config;
import com.privania.diag.GcMonitor;
import com.privania.diag.ServerMonitor;
import com.privania.diag.SystemMonitor;
import com.privania.module.ModuleManager;
import com.privania.pregen.PregenManager;
import com.mojang.logging.LogUtils;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * Chlorine trifluoride mod entry point: registers the configs, the lifecycle
 * listeners and the server-side event handlers, and starts the client half on
 * the client only.
 */
@Mod(Cif3.MOD_ID)
public final class Cif3 {

    public static final String MOD_ID = "cif3";
    public static final String NAME = "Chlorine trifluoride";

    public static final Logger LOG = LogUtils.getLogger();

    public Cif3() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Each config type gets its own TOML file name; both are registered before any lifecycle
        // event fires.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, Cif3Config.COMMON_SPEC, "cif3-common.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, Cif3Config.CLIENT_SPEC, "cif3-client.toml");

        modBus.addListener(this::onCommonSetup);
        modBus.addListener(this::onLoadComplete);

        IEventBus forgeBus = MinecraftForge.EVENT_BUS;
        // Registering a Class object subscribes only its static event handler methods, so these
        // classes are never instantiated here.
        forgeBus.register(ServerMonitor.class);
        forgeBus.register(PregenManager.class);
        forgeBus.register(Cif3Commands.class);

        // /cif3client is client-only and must not exist on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Cif3Client.init(modBus));
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        CompatScanner.runtimeScan();
        // Modules are resolved after the compatibility scan. The summary is logged last, after
        // both monitors are installed.
        ModuleManager.resolve();
        GcMonitor.install();
        SystemMonitor.install();
        ModuleManager.logSummary();
    }

    private void onLoadComplete(FMLLoadCompleteEvent event) {
        // Runs once every mod has finished loading, so hooks are checked only after all setup work
        // is done.
        ModuleManager.verifyHooksAfterLoad();
    }
}
