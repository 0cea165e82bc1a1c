// Stand-in for Mojang's Brigadier (com.mojang.brigadier), not served by a registry here.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.HashMap;
import java.util.Map;

/** Holds the command tree; parses a space-separated command line against it and runs it. */
public class CommandDispatcher<S> {

    private final CommandNode<S> root = new LiteralCommandNode<>("", null, s -> true);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Parses {@code input} (no leading slash) and executes the command it names. */
    public int execute(String input, S source) throws CommandSyntaxException {
        // Splits on whitespace, so every argument is exactly one word, whereas Brigadier's
        // argument types read from a StringReader and can span spaces.
        String[] words = input.trim().split("\\s+");
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> node = root;
        for (int i = 0; i < words.length; i++) {
            CommandNode<S> next = null;
            CommandSyntaxException argError = null;
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) {
                    continue;
                }
                if (child instanceof LiteralCommandNode<S> lit) {
                    // Literals match ignoring case in this stub, while Brigadier compares them
                    // case-sensitively.
                    if (lit.getName().equalsIgnoreCase(words[i])) {
                        next = child;
                        break;
                    }
                } else if (child instanceof ArgumentCommandNode<S, ?> arg) {
                    try {
                        args.put(arg.getName(), arg.getType().parse(words[i]));
                        next = child;
                        break;
                    } catch (CommandSyntaxException e) {
                        argError = e;
                    }
                }
            }
            if (next == null) {
                if (argError != null) {
                    throw argError;
                }
                throw new CommandSyntaxException(i == 0 ? "Unknown command: " + words[0]
                        : "Incorrect argument for command at '" + words[i] + "': " + input);
            }
            node = next;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, args));
    }
}
