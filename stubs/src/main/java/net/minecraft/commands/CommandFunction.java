// Stand-in for Minecraft's CommandFunction (the host is not served by a registry here).
package net.minecraft.commands;

import net.minecraft.resources.ResourceLocation;

import java.util.List;

/** A datapack function: its id and its command lines. */
public class CommandFunction {

    private final ResourceLocation id;
    private final List<String> lines;

    public CommandFunction(ResourceLocation id, List<String> lines) {
        this.id = id;
        this.lines = lines;
    }

    /** getId(). */
    public ResourceLocation m_77981_() {
        return id;
    }

    public List<String> lines() {
        return lines;
    }
}
