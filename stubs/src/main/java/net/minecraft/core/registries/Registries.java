// Stand-in for Minecraft's Registries (the host is not served by a registry here).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Holds only four registry keys; Minecraft's Registries declares many more.
 */
public final class Registries {
    private Registries() {
    }

    /** DIMENSION. */
    public static final ResourceKey<Registry<Level>> f_256858_ = ResourceKey.createRegistryKey(new ResourceLocation("dimension"));
    /** PLACED_FEATURE. */
    public static final ResourceKey<Registry<PlacedFeature>> f_256988_ =
            ResourceKey.createRegistryKey(new ResourceLocation("worldgen/placed_feature"));
    /** STRUCTURE. */
    public static final ResourceKey<Registry<Structure>> f_256944_ =
            ResourceKey.createRegistryKey(new ResourceLocation("worldgen/structure"));
    public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPE =
            ResourceKey.createRegistryKey(new ResourceLocation("entity_type"));
}
