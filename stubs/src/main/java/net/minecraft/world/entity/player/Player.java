// Stand-in for Minecraft's Player (the host is not served by a registry here).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

public class Player {

    private final GameProfile profile;

    public Player(GameProfile profile) {
        this.profile = profile;
    }

    /** getGameProfile(). */
    public GameProfile m_36316_() {
        return profile;
    }
}
