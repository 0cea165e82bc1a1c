// Stand-in for Minecraft's MappedRegistry (the host is not served by a registry here).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.IForgeRegistry;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Ids to entries and back, in registration order. */
public class MappedRegistry<T> implements Registry<T>, IForgeRegistry<T> {

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /**
     * A duplicate id overwrites silently here and the old value keeps its id; Minecraft's
     * MappedRegistry rejects a duplicate key.
     */
    public synchronized Holder<T> register(ResourceLocation id, T value) {
        byId.put(id, value);
        byValue.put(value, id);
        return new Holder<>(value, ResourceKey.m_135785_(key, id));
    }

    @Override
    public synchronized ResourceLocation m_7981_(T value) {
        return byValue.get(value);
    }

    @Override
    public synchronized ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    @Override
    public synchronized T getValue(ResourceLocation id) {
        return byId.get(id);
    }
}
