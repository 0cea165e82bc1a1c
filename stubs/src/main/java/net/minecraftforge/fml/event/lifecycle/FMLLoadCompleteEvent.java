// Stand-in for Forge's FMLLoadCompleteEvent (the host is not served by a registry here).
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

/**
 * Lacks Forge's enqueueWork.
 */
public class FMLLoadCompleteEvent extends Event {
}
