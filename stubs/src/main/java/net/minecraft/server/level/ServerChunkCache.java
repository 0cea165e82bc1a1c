// Stand-in for Minecraft's ServerChunkCache (the host is not served by a registry here).
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The chunks of one level. A ticket keeps its chunk loaded; the server thread loads ticketed chunks
 * from the world folder, or generates them when they are new, a bounded number per tick.
 */
public class ServerChunkCache {

    public static final int MAX_LOADS_PER_TICK = 32;

    private final ServerLevel level;
    private final Path dir;
    private final Map<Long, List<TicketType<?>>> tickets = new HashMap<>();
    private final LinkedHashSet<Long> queue = new LinkedHashSet<>();
    private final Map<Long, ChunkAccess> loaded = new ConcurrentHashMap<>();

    ServerChunkCache(ServerLevel level, Path dir) {
        this.level = level;
        this.dir = dir;
    }

    /** addRegionTicket. */
    public synchronized <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        // This stub ignores distance and value and queues just the one chunk, whereas vanilla's
        // region ticket keeps every chunk within that distance loaded.
        long key = pos.m_45588_();
        tickets.computeIfAbsent(key, k -> new ArrayList<>()).add(type);
        if (!loaded.containsKey(key)) {
            queue.add(key);
        }
    }

    /** removeRegionTicket: the chunk unloads with its last ticket. */
    public synchronized <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        long key = pos.m_45588_();
        List<TicketType<?>> held = tickets.get(key);
        if (held == null || !held.remove(type) || !held.isEmpty()) {
            return;
        }
        tickets.remove(key);
        queue.remove(key);
        ChunkAccess chunk = loaded.remove(key);
        if (chunk != null && chunk.isUnsaved()) {
            write(chunk);
        }
    }

    /** getChunkNow: the chunk when it is loaded to FULL, else null. */
    public ChunkAccess m_7131_(int x, int z) {
        return loaded.get(ChunkPos.asLong(x, z));
    }

    /** Loads or generates up to {@link #MAX_LOADS_PER_TICK} queued chunks. */
    void tick() {
        for (int i = 0; i < MAX_LOADS_PER_TICK; i++) {
            long key;
            synchronized (this) {
                if (queue.isEmpty()) {
                    return;
                }
                key = queue.iterator().next();
                queue.remove(key);
            }
            ChunkPos pos = new ChunkPos(key);
            ChunkAccess chunk = read(pos);
            boolean fresh = chunk == null;
            if (fresh) {
                chunk = level.generate(pos);
            }
            loaded.put(key, chunk);
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level, fresh));
        }
    }

    void save() {
        for (ChunkAccess chunk : loaded.values()) {
            if (chunk.isUnsaved()) {
                write(chunk);
            }
        }
    }

    private Path file(ChunkPos pos) {
        // This stub writes one file per chunk, whereas vanilla packs 32 by 32 chunks into each
        // region file.
        return dir.resolve("c." + pos.f_45578_ + "." + pos.f_45579_ + ".dat");
    }

    private ChunkAccess read(ChunkPos pos) {
        Path f = file(pos);
        if (!Files.isRegularFile(f)) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(Files.newInputStream(f))) {
            return ChunkAccess.read(pos, in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void write(ChunkAccess chunk) {
        try {
            Files.createDirectories(dir);
            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file(chunk.getPos())))) {
                chunk.write(out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
