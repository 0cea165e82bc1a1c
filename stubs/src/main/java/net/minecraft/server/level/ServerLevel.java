// Stand-in for Minecraft's ServerLevel (the host is not served by a registry here).
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A server-side level: its chunks, its entities and its world generation. */
public class ServerLevel extends Level implements WorldGenLevel {

    private final MinecraftServer server;
    private final ChunkGenerator generator;
    private final ChunkGeneratorStructureState structureState;
    private final StructureManager structureManager = new StructureManager(this);
    private final StructureTemplateManager templateManager = new StructureTemplateManager();
    private final ServerChunkCache chunkSource;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dir, ChunkGenerator generator,
                       ChunkGeneratorStructureState structureState) {
        super(dimension);
        this.server = server;
        this.generator = generator;
        this.structureState = structureState;
        this.chunkSource = new ServerChunkCache(this, dir.resolve("region"));
    }

    /** getChunkSource(). */
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    @Override
    public boolean m_5776_() {
        return false;
    }

    @Override
    public long getSeed() {
        return structureState.seed();
    }

    public void addFreshEntity(Entity entity) {
        entities.add(entity);
    }

    public int entityCount() {
        return entities.size();
    }

    public void tick() {
        // Entities tick before the chunk cache in this stub, whereas vanilla's level tick runs the
        // chunk source first and the entities after it.
        for (Entity e : entities) {
            tickNonPassenger(e);
        }
        chunkSource.tick();
    }

    /** Ticks one entity that rides nothing. */
    public void tickNonPassenger(Entity entity) {
        entity.tick();
    }

    /** Generates a new chunk in vanilla's stage order. */
    ChunkAccess generate(ChunkPos pos) {
        ChunkAccess chunk = new ChunkAccess(pos);
        generator.createStructures(server.m_206579_(), structureState, structureManager, chunk, templateManager);
        generator.createReferences(this, structureManager, chunk);
        generator.fillFromNoise(structureState.randomState(), chunk);
        generator.applyBiomeDecoration(this, chunk, structureManager);
        return chunk;
    }

    public void save() {
        chunkSource.save();
    }
}
