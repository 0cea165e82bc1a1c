// Stand-in for Mojang's Brigadier (com.mojang.brigadier), not served by a registry here.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Parses one word of a command line into a typed argument value. */
public interface ArgumentType<T> {
    /**
     * Brigadier passes a StringReader, not one word.
     */
    T parse(String word) throws CommandSyntaxException;
}
