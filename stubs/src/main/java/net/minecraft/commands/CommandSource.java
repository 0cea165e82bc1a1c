// Stand-in for Minecraft's CommandSource (the host is not served by a registry here).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where a command's feedback goes. */
public interface CommandSource {
    void sendSystemMessage(Component message, boolean failure);
}
