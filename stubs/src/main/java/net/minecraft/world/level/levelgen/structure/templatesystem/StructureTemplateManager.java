// Stand-in for Minecraft's StructureTemplateManager (the host is not served by a registry here).
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** Structure templates; the stand-in's structures are built from code, so it holds none. */
public final class StructureTemplateManager {
}
