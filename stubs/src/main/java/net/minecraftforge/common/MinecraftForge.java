// Stand-in for Forge's MinecraftForge (the host is not served by a registry here).
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public final class MinecraftForge {
    private MinecraftForge() {
    }

    /** The game's event bus (server, tick, chunk and command events). */
    public static final IEventBus EVENT_BUS = new EventBus();
}
