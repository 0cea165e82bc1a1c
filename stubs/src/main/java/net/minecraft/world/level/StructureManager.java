// Stand-in for Minecraft's StructureManager (the host is not served by a registry here).
package net.minecraft.world.level;

/** World generation's view of the structures of one level. */
public record StructureManager(WorldGenLevel level) {
}
