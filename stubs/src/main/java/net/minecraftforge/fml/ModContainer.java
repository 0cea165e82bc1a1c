// Stand-in for Forge's ModContainer (the host is not served by a registry here).
package net.minecraftforge.fml;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;

import java.util.List;

/** A loaded mod: its id, its own event bus and the configs it registered. */
public record ModContainer(String modId, IEventBus eventBus, List<ModConfig> configs) {
}
