// Stand-in for Minecraft's IntegratedServer (the host is not served by a registry here): the
// singleplayer world's server, on its own thread, sending the chunks around its one player.
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

public class IntegratedServer extends MinecraftServer {

    private static final TicketType<ChunkPos> PLAYER = TicketType.m_9462_("player", Comparator.comparingLong(ChunkPos::m_45588_));
    public static final int VIEW_DISTANCE = 5;

    private final GameProfile owner;
    private final Consumer<ChunkAccess> toClient;
    private final Set<Long> ticketed = new HashSet<>();
    private final Set<Long> sent = new HashSet<>();

    public IntegratedServer(Path worldPath, GameProfile owner, Consumer<ChunkAccess> toClient) {
        super(worldPath);
        this.owner = owner;
        this.toClient = toClient;
        players.add(new ServerPlayer(owner));
    }

    public ServerPlayer player() {
        return players.get(0);
    }

    @Override
    protected void tickConnections() {
        ServerChunkCache cache = overworld().m_7726_();
        for (int x = -VIEW_DISTANCE; x <= VIEW_DISTANCE; x++) {
            for (int z = -VIEW_DISTANCE; z <= VIEW_DISTANCE; z++) {
                ChunkPos pos = new ChunkPos(x, z);
                if (sent.contains(pos.m_45588_())) {
                    continue;
                }
                ChunkAccess chunk = cache.m_7131_(x, z);
                if (chunk != null) {
                    sent.add(pos.m_45588_());
                    toClient.accept(chunk);
                } else if (ticketed.add(pos.m_45588_())) {
                    // First time seen: the player's ticket brings the chunk in.
                    cache.m_8387_(PLAYER, pos, 0, pos);
                }
            }
        }
    }

    /** The owner of a singleplayer world is its player, by name. */
    @Override
    public boolean m_7779_(GameProfile profile) {
        return owner.getName().equals(profile.getName());
    }

    @Override
    public boolean m_6982_() {
        // Always false here; the real server reports whether it is open to LAN.
        return false;
    }
}
