// Stand-in for Forge's registries API (the host is not served by a registry here).
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {

    ResourceLocation getKey(V value);

    V getValue(ResourceLocation id);
}
