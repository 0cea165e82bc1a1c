// Stand-in for Minecraft's WorldBorder (the host is not served by a registry here).
package net.minecraft.world.level.border;

import net.minecraft.world.level.ChunkPos;

/** A square border around 0,0; vanilla's default diameter is 59,999,968 blocks. */
public class WorldBorder {

    private volatile double size = 5.9999968E7;

    public void setSize(double diameter) {
        this.size = diameter;
    }

    public boolean isWithinBounds(double x, double z) {
        double half = size / 2;
        return x >= -half && x < half && z >= -half && z < half;
    }

    /** isWithinBounds(ChunkPos): every block of the chunk lies inside. */
    public boolean m_61927_(ChunkPos pos) {
        return isWithinBounds(pos.getMinBlockX(), pos.getMinBlockZ())
                && isWithinBounds(pos.getMinBlockX() + 15, pos.getMinBlockZ() + 15);
    }
}
