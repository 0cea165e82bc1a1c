// Stand-in for Minecraft's Registry (the host is not served by a registry here).
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {

    /** getKey(T): the entry's id, or null when it is not registered. */
    ResourceLocation m_7981_(T value);
}
