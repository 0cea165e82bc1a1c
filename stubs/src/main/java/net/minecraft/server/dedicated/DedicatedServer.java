// Stand-in for Minecraft's DedicatedServer (the host is not served by a registry here).
package net.minecraft.server.dedicated;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

import java.nio.file.Path;

public class DedicatedServer extends MinecraftServer {

    public DedicatedServer(Path worldPath) {
        super(worldPath);
    }

    @Override
    public boolean m_7779_(GameProfile profile) {
        return false;
    }

    @Override
    public boolean m_6982_() {
        return true;
    }
}
