// Stand-in for Minecraft's Level (the host is not served by a registry here).
package net.minecraft.world.level;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.border.WorldBorder;

public abstract class Level {

    public static final ResourceKey<Level> OVERWORLD = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));

    private final ResourceKey<Level> dimension;
    private final WorldBorder border = new WorldBorder();

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    /** dimension(). */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** getWorldBorder(). */
    public WorldBorder m_6857_() {
        return border;
    }

    /** isClientSide(). */
    public abstract boolean m_5776_();
}
