// Stand-in for Minecraft's ClientLevel (the host is not served by a registry here).
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {

    private volatile int entities;

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    public void setEntityCount(int entities) {
        this.entities = entities;
    }

    /** getEntityCount(). */
    public int m_104813_() {
        return entities;
    }

    @Override
    public boolean m_5776_() {
        return true;
    }
}
