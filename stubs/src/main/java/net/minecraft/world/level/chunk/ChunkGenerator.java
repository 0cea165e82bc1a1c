// Stand-in for Minecraft's ChunkGenerator (the host is not served by a registry here).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import java.util.List;

/** Generates a chunk in vanilla's stage order: noise, structure starts, references, features. */
public class ChunkGenerator {

    private final List<PlacedFeature> features;

    public ChunkGenerator(List<PlacedFeature> features) {
        this.features = features;
    }

    /** The terrain: each column's surface is the highest block whose 3D density is solid. */
    public void fillFromNoise(RandomState noise, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int bx = pos.getMinBlockX() + x;
                int bz = pos.getMinBlockZ() + z;
                int base = surface(noise, bx, bz);
                int y = 127;
                while (y > 0 && base - y + (noise.noise(bx + y * 7, bz - y * 5) - 0.5) * 16 < 0) {
                    y--;
                }
                chunk.setHeight(x, z, y);
            }
        }
    }

    public static int surface(RandomState noise, int x, int z) {
        return 40 + (int) (noise.noise(x, z) * 60);
    }

    public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState structureState,
                                 StructureManager structureManager, ChunkAccess chunk,
                                 StructureTemplateManager templateManager) {
        ChunkPos pos = chunk.getPos();
        SectionPos section = new SectionPos(pos.f_45578_, 0, pos.f_45579_);
        // This stub has no placement check and tries every structure of every set in every chunk,
        // whereas vanilla first asks the set's placement whether the chunk may hold a start.
        for (StructureSet set : structureState.sets()) {
            for (StructureSet.StructureSelectionEntry entry : set.structures()) {
                tryGenerateStructure(entry, structureManager, registryAccess, structureState.randomState(),
                        templateManager, structureState.seed(), chunk, pos, section);
            }
        }
    }

    private boolean tryGenerateStructure(StructureSet.StructureSelectionEntry entry, StructureManager structureManager,
                                         RegistryAccess registryAccess, RandomState randomState,
                                         StructureTemplateManager templateManager, long seed, ChunkAccess chunk,
                                         ChunkPos pos, SectionPos section) {
        Structure structure = entry.f_210026_().m_203334_();
        StructureStart start = structure.generate(randomState, seed, chunk);
        if (start == null) {
            return false;
        }
        chunk.addStart(start);
        return true;
    }

    public void createReferences(WorldGenLevel level, StructureManager structureManager, ChunkAccess chunk) {
        // This stub counts only this chunk's own starts, one reference per piece, whereas vanilla
        // scans starts in chunks up to 8 away and adds a reference for each structure that reaches
        // this chunk.
        int pieces = 0;
        for (StructureStart start : chunk.getStarts()) {
            pieces += start.pieces().size();
        }
        chunk.addReferences(pieces);
    }

    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        ChunkPos pos = chunk.getPos();
        // This stub uses one random, seeded from the level seed xor the packed position, for every
        // structure and feature, whereas vanilla reseeds for each feature from a decoration seed.
        RandomSource random = RandomSource.create(level.getSeed() ^ pos.m_45588_());
        BoundingBox box = new BoundingBox(pos.getMinBlockX(), 0, pos.getMinBlockZ(),
                pos.getMinBlockX() + 15, 255, pos.getMinBlockZ() + 15);
        for (StructureStart start : chunk.getStarts()) {
            start.placeInChunk(level, structureManager, this, random, box, pos);
        }
        BlockPos origin = new BlockPos(pos.getMinBlockX(), 0, pos.getMinBlockZ());
        for (PlacedFeature feature : features) {
            feature.placeWithBiomeCheck(level, this, random, origin);
        }
    }
}
