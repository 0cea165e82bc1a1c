// Stand-in for Minecraft's ParticleEngine (the host is not served by a registry here).
package net.minecraft.client.particle;

public class ParticleEngine {

    private volatile int particles;

    public void setCount(int particles) {
        this.particles = particles;
    }

    /** countParticles(). */
    public String m_107403_() {
        return String.valueOf(particles);
    }
}
