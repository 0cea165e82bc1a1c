// Stand-in for Minecraft's Structure (the host is not served by a registry here).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import java.util.ArrayList;
import java.util.List;

/** A structure that starts in about one chunk of {@code rarity} and has up to {@code maxPieces} pieces. */
public class Structure {

    private final int rarity;
    private final int maxPieces;

    public Structure(int rarity, int maxPieces) {
        this.rarity = rarity;
        this.maxPieces = maxPieces;
    }

    /** A start in this chunk, or null when the seed places none here or the ground is too steep. */
    public StructureStart generate(RandomState noise, long seed, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        long h = (seed ^ pos.m_45588_() * 0x9E3779B97F4A7C15L ^ rarity * 31L + maxPieces) * 0xBF58476D1CE4E5B9L;
        if (Math.floorMod(h >>> 17, rarity) != 0) {
            // Gives null here, where Minecraft's generate returns StructureStart.INVALID_START.
            return null;
        }
        // Site check: sample the terrain under the footprint.
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int x = 0; x < 16; x += 2) {
            for (int z = 0; z < 16; z += 2) {
                int y = ChunkGenerator.surface(noise, pos.getMinBlockX() + x, pos.getMinBlockZ() + z);
                min = Math.min(min, y);
                max = Math.max(max, y);
            }
        }
        if (max - min > 40) {
            return null;
        }
        List<BoundingBox> pieces = new ArrayList<>();
        int n = 1 + (int) Math.floorMod(h >>> 40, maxPieces);
        for (int i = 0; i < n; i++) {
            int x = pos.getMinBlockX() + i * 5 % 16;
            int z = pos.getMinBlockZ() + i * 7 % 16;
            pieces.add(new BoundingBox(x, min, z, x + 6, min + 6, z + 6));
        }
        return new StructureStart(this, pos, pieces);
    }
}
