// Stand-in for Minecraft's ChunkPos (the host is not served by a registry here).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {

    /** x. */
    public final int f_45578_;
    /** z. */
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    /** Reverses {@link #m_45588_()}. */
    public ChunkPos(long packed) {
        this((int) packed, (int) (packed >>> 32));
    }

    public ChunkPos(BlockPos pos) {
        this(pos.x() >> 4, pos.z() >> 4);
    }

    public static long asLong(int x, int z) {
        return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32;
    }

    /** toLong(). */
    public long m_45588_() {
        return asLong(f_45578_, f_45579_);
    }

    public int getMinBlockX() {
        return f_45578_ << 4;
    }

    public int getMinBlockZ() {
        return f_45579_ << 4;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkPos p && p.f_45578_ == f_45578_ && p.f_45579_ == f_45579_;
    }

    @Override
    public int hashCode() {
        // Vanilla hashes x and z with its own mixing formula, so hash values differ from this
        // stub's.
        return Long.hashCode(m_45588_());
    }

    @Override
    public String toString() {
        return "[" + f_45578_ + ", " + f_45579_ + "]";
    }
}
