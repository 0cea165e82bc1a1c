// Stand-in for Minecraft's client (the host is not served by a registry here; no window is opened).
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;

public class Minecraft {

    private static Minecraft instance;

    /** level: null when no world is loaded. */
    public volatile ClientLevel f_91073_;
    /** screen: null when no screen is open. */
    public volatile Screen f_91080_;
    /** particleEngine. */
    public final ParticleEngine f_91061_ = new ParticleEngine();
    volatile boolean windowActive = true;
    volatile boolean singleplayer;

    protected Minecraft() {
        instance = this;
    }

    /** getInstance(). */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** isWindowActive(). */
    public boolean m_91302_() {
        return windowActive;
    }

    /** hasSingleplayerServer(). */
    public boolean m_91091_() {
        return singleplayer;
    }
}
