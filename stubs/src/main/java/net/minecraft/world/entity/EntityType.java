// Stand-in for Minecraft's EntityType (the host is not served by a registry here).
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** A kind of entity; {@code work} is how much a tick of one costs. */
public final class EntityType<T extends Entity> {

    static {
        register("minecraft:zombie", 400);
        register("minecraft:villager", 1500);
        register("minecraft:cow", 200);
        register("examplemod:golem", 3000);
    }

    private final int work;

    private EntityType(int work) {
        this.work = work;
    }

    private static void register(String id, int work) {
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation(id), new EntityType<>(work));
    }

    /** The registered type, or null. */
    public static EntityType<?> byId(ResourceLocation id) {
        return ForgeRegistries.ENTITY_TYPES.getValue(id);
    }

    /**
     * Minecraft's create takes a level and can return null.
     */
    public Entity create() {
        return new Entity(this);
    }

    int work() {
        return work;
    }
}
