// Stand-in for Minecraft's Entity (the host is not served by a registry here).
package net.minecraft.world.entity;

/** An entity that wanders a little each tick. */
public class Entity {

    private final EntityType<?> type;
    private double x;
    private double z;
    private long seed = System.nanoTime();

    Entity(EntityType<?> type) {
        this.type = type;
    }

    /** getType(). */
    public EntityType<?> m_6095_() {
        return type;
    }

    public void tick() {
        // Path finding stand-in: a short random walk whose length is the type's cost.
        for (int i = 0; i < type.work(); i++) {
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            x += ((seed >>> 40) & 3) - 1.5;
            z += ((seed >>> 20) & 3) - 1.5;
        }
    }
}
