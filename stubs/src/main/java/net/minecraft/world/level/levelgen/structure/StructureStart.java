// Stand-in for Minecraft's StructureStart (the host is not served by a registry here).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

import java.util.List;

public class StructureStart {

    private final Structure structure;
    private final ChunkPos pos;
    private final List<BoundingBox> pieces;
    private long placedBlocks;

    public StructureStart(Structure structure, ChunkPos pos, List<BoundingBox> pieces) {
        this.structure = structure;
        this.pos = pos;
        this.pieces = pieces;
    }

    /** getStructure(). */
    public Structure m_226861_() {
        return structure;
    }

    public List<BoundingBox> pieces() {
        return pieces;
    }

    /** Places the pieces that lie in the chunk's box, block by block. */
    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                             RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos) {
        for (BoundingBox piece : pieces) {
            if (!piece.intersects(chunkBox)) {
                continue;
            }
            // Minecraft writes each intersecting piece's blocks, clipped to the chunk box; this
            // stub writes nothing, only counting about nine in ten positions of whole pieces.
            for (int x = piece.minX(); x <= piece.maxX(); x++) {
                for (int y = piece.minY(); y <= piece.maxY(); y++) {
                    for (int z = piece.minZ(); z <= piece.maxZ(); z++) {
                        if (random.nextInt(10) > 0) {
                            placedBlocks++;
                        }
                    }
                }
            }
        }
    }
}
