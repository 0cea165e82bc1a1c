// Stand-in for Minecraft's Holder (the host is not served by a registry here).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

import java.util.Optional;

/** A value, with the registry key it was registered under (none for an inline value). */
public final class Holder<T> {

    private final T value;
    private final ResourceKey<T> key;

    public Holder(T value, ResourceKey<T> key) {
        this.value = value;
        this.key = key;
    }

    /** value(). */
    public T m_203334_() {
        return value;
    }

    /** unwrapKey(). */
    public Optional<ResourceKey<T>> m_203543_() {
        return Optional.ofNullable(key);
    }
}
