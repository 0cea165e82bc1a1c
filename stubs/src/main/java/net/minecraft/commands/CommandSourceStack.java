// Stand-in for Minecraft's CommandSourceStack (the host is not served by a registry here).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import java.util.function.Supplier;

/** Who runs a command: where, with which permission level, and where its feedback goes. */
public record CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel,
                                 MinecraftServer server, ServerPlayer player) {

    /** sendSuccess(Supplier&lt;Component&gt;, broadcastToOps). */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        // broadcastToOps is ignored here; Minecraft may also tell other operators.
        source.sendSystemMessage(message.get(), false);
    }

    /** sendFailure(Component). */
    public void m_81352_(Component message) {
        source.sendSystemMessage(message, true);
    }

    /** hasPermission(level). */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getPlayer(). */
    public ServerPlayer m_230896_() {
        return player;
    }

    /** getServer(). */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** getPosition(). */
    public Vec3 m_81371_() {
        return position;
    }

    /** getLevel(). */
    public ServerLevel m_81372_() {
        return level;
    }
}
