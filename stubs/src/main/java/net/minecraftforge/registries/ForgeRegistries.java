// Stand-in for Forge's ForgeRegistries (the host is not served by a registry here).
package net.minecraftforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;

public final class ForgeRegistries {
    private ForgeRegistries() {
    }

    /**
     * A MappedRegistry; Forge's is an IForgeRegistry.
     */
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPES = new MappedRegistry<>(Registries.ENTITY_TYPE);
}
