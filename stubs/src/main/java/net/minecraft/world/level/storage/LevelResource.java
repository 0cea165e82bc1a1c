// Stand-in for Minecraft's LevelResource (the host is not served by a registry here).
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    /** ROOT: the world folder itself. */
    public static final LevelResource f_78182_ = new LevelResource(".");
}
