// Stand-in for Minecraft's ChunkAccess (the host is not served by a registry here).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** One 16x16 column: its surface heights and the structures that start in it. */
public class ChunkAccess {

    private final ChunkPos pos;
    final int[] heights = new int[256];
    private final List<StructureStart> starts = new ArrayList<>();
    private int references;
    private boolean unsaved;

    public ChunkAccess(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public int getHeight(int localX, int localZ) {
        return heights[localZ * 16 + localX];
    }

    public void setHeight(int localX, int localZ, int height) {
        heights[localZ * 16 + localX] = height;
        unsaved = true;
    }

    public List<StructureStart> getStarts() {
        return starts;
    }

    public void addStart(StructureStart start) {
        starts.add(start);
    }

    public void addReferences(int n) {
        references += n;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    /**
     * This stub writes only the reference count and the heights, not the structure starts, so a
     * chunk read back has no starts, unlike vanilla's saved chunk data.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(references);
        for (int h : heights) {
            out.writeShort(h);
        }
        unsaved = false;
    }

    public static ChunkAccess read(ChunkPos pos, DataInputStream in) throws IOException {
        ChunkAccess c = new ChunkAccess(pos);
        c.references = in.readInt();
        for (int i = 0; i < 256; i++) {
            c.heights[i] = in.readShort();
        }
        return c;
    }
}
