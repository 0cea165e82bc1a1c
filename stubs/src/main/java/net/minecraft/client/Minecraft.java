// Stand-in for Minecraft's client (the host is not served by a registry here): a singleplayer world
// with an integrated server, a render loop at about 60 frames a second and chat from the console.
// No window is opened.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

public class Minecraft {

    private static final long FRAME_NS = 1_000_000_000L / 60;
    private static final CommandSource CHAT = (message, failure) ->
            System.out.println((failure ? "[ERROR] " : "") + message.getString());

    private static Minecraft instance;

    /** level: null when no world is loaded. */
    public volatile ClientLevel f_91073_;
    /** screen: null when no screen is open. */
    public volatile Screen f_91080_;
    /** particleEngine. */
    public final ParticleEngine f_91061_ = new ParticleEngine();

    private final GameRenderer renderer = new GameRenderer();
    private final Queue<ChunkAccess> incoming = new ConcurrentLinkedQueue<>();
    private final Queue<String> chat = new ConcurrentLinkedQueue<>();
    private volatile IntegratedServer server;
    private volatile boolean running = true;

    public Minecraft() {
        instance = this;
    }

    /** getInstance(). */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** isWindowActive(): the (absent) window always has the focus. */
    public boolean m_91302_() {
        return true;
    }

    /** hasSingleplayerServer(). */
    public boolean m_91091_() {
        return server != null;
    }

    /** A line typed in chat, or null for the end of input (leave the world and quit). */
    public void chat(String line) {
        chat.add(line == null ? "stop" : line);
    }

    /** Opens the singleplayer world in {@code worldPath} and renders until the player quits. */
    public void run(Path worldPath) throws InterruptedException {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes()), "Player");
        server = new IntegratedServer(worldPath, profile, incoming::add);
        server.start();
        f_91073_ = new ClientLevel(Level.OVERWORLD);
        CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        CommandSourceStack clientSource = new CommandSourceStack(CHAT, Vec3.ZERO, null, 0, null, server.player());

        long next = System.nanoTime();
        while (running) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START));
            for (String line; (line = chat.poll()) != null; ) {
                handleChat(line, clientCommands, clientSource);
            }
            List<ChunkAccess> arrived = new ArrayList<>();
            for (ChunkAccess c; (c = incoming.poll()) != null; ) {
                arrived.add(c);
                MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(c, f_91073_, false));
            }
            f_91073_.setEntityCount(server.overworld().entityCount());
            // Here particles are three per entity, while Minecraft's engine counts the particles
            // actually alive.
            f_91061_.setCount(f_91073_.m_104813_() * 3);
            renderer.render(arrived);
            MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END));
            next += FRAME_NS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                LockSupport.parkNanos(wait);
            } else {
                next = System.nanoTime();
            }
        }
        f_91073_ = null;
        // Queued behind the player's commands still waiting for the next tick.
        server.execute(server::halt);
        server.join();
        server = null;
    }

    /** A client command runs here; anything else goes to the server as the player's command. */
    private void handleChat(String line, CommandDispatcher<CommandSourceStack> clientCommands, CommandSourceStack source) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        String first = command.split("\\s+")[0];
        // Here stop quits the client at once, so neither a client command nor a server command
        // named stop runs from chat.
        if (first.equals("stop")) {
            running = false;
            return;
        }
        for (CommandNode<CommandSourceStack> node : clientCommands.getRoot().getChildren()) {
            if (node.getName().equals(first)) {
                try {
                    clientCommands.execute(command, source);
                } catch (CommandSyntaxException e) {
                    source.m_81352_(Component.m_237113_(e.getMessage()));
                }
                return;
            }
        }
        IntegratedServer s = server;
        s.execute(() -> s.getCommands().performPrefixedCommand(s.createCommandSourceStack(CHAT, 0, s.player()), command));
    }
}
