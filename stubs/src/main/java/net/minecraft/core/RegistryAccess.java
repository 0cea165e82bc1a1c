// Stand-in for Minecraft's RegistryAccess (the host is not served by a registry here).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** The server's registries by registry key. */
public class RegistryAccess {

    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    public <E> void add(MappedRegistry<E> registry) {
        registries.put(registry.key(), registry);
    }

    /** registry(key). */
    @SuppressWarnings("unchecked")
    public <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) {
        return Optional.ofNullable((Registry<E>) registries.get(key));
    }
}
