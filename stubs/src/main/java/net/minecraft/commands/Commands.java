// Stand-in for Minecraft's Commands (the host is not served by a registry here).
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;

/** The server's command dispatcher: the host's own commands, then those that mods register. */
public class Commands {

    /**
     * Registers only five host commands, far fewer than Minecraft's own dispatcher holds.
     */
    private static final ArgumentType<ResourceLocation> ID = word -> {
        try {
            return new ResourceLocation(word);
        } catch (IllegalArgumentException e) {
            throw new CommandSyntaxException(e.getMessage());
        }
    };

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands(MinecraftServer server) {
        dispatcher.register(m_82127_("stop").requires(s -> s.m_6761_(4)).executes(c -> {
            say(c.getSource(), "Stopping the server");
            server.halt();
            return 1;
        }));
        dispatcher.register(m_82127_("save-all").requires(s -> s.m_6761_(4)).executes(c -> {
            say(c.getSource(), "Saving the game (this may take a moment!)");
            server.saveEverything(false, true, true);
            say(c.getSource(), "Saved the game");
            return 1;
        }));
        dispatcher.register(m_82127_("worldborder").requires(s -> s.m_6761_(2))
                .then(m_82127_("set").then(m_82129_("distance", IntegerArgumentType.integer(1, 59999968)).executes(c -> {
                    int d = IntegerArgumentType.getInteger(c, "distance");
                    c.getSource().m_81372_().m_6857_().setSize(d);
                    say(c.getSource(), "Set the world border to " + d + " block(s) wide");
                    return 1;
                }))));
        dispatcher.register(m_82127_("summon").requires(s -> s.m_6761_(2))
                .then(m_82129_("entity", ID).executes(c -> {
                    ResourceLocation id = c.getArgument("entity", ResourceLocation.class);
                    EntityType<?> type = EntityType.byId(id);
                    if (type == null) {
                        throw new CommandSyntaxException("Can't find element '" + id + "' of type 'minecraft:entity_type'");
                    }
                    // The entity is added with no position, whereas Minecraft's summon also takes
                    // an optional position and data tag and defaults to the source's position.
                    c.getSource().m_81372_().addFreshEntity(type.create());
                    say(c.getSource(), "Summoned new " + id);
                    return 1;
                })));
        dispatcher.register(m_82127_("function").requires(s -> s.m_6761_(2))
                .then(m_82129_("name", ID).executes(c -> {
                    ResourceLocation id = c.getArgument("name", ResourceLocation.class);
                    CommandFunction f = server.getFunctions().get(id)
                            .orElseThrow(() -> new CommandSyntaxException("Unknown function " + id));
                    int n = server.getFunctions().execute(f, c.getSource(), null);
                    say(c.getSource(), "Executed " + n + " commands from function '" + id + "'");
                    return n;
                })));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    private static void say(CommandSourceStack source, String text) {
        source.m_288197_(() -> Component.m_237113_(text), true);
    }

    /** literal(name). */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** argument(name, type). */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs one command line (a leading slash is allowed); errors go to the source as failures. */
    public int performPrefixedCommand(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
        } catch (RuntimeException e) {
            MinecraftServer.LOGGER.error("Command exception: /{}", command, e);
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + e));
        }
        return 0;
    }
}
