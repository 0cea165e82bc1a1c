// Stand-in for Forge's ModConfig (the host is not served by a registry here).
package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;

/** A mod's registered config: which side reads it, its spec and its file under config/. */
public record ModConfig(Type type, ForgeConfigSpec spec, String fileName, String modId) {

    public enum Type { COMMON, CLIENT, SERVER }
}
