// Stand-in for Mojang's Brigadier (com.mojang.brigadier), not served by a registry here.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Brigadier's takes an exception type and message.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
