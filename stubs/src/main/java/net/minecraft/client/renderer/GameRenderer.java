// Stand-in for Minecraft's renderer (the host is not served by a registry here): no window is
// opened; a frame costs a little real work, more for each chunk that arrived (its mesh is built).
package net.minecraft.client.renderer;

import net.minecraft.world.level.chunk.ChunkAccess;

import java.util.List;

public class GameRenderer {

    private long checksum;

    public void render(List<ChunkAccess> arrived) {
        for (int i = 0; i < 20_000; i++) {
            checksum = checksum * 31 + i;
        }
        for (ChunkAccess chunk : arrived) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    for (int y = 0; y < chunk.getHeight(x, z); y++) {
                        checksum = checksum * 31 + (y ^ x ^ z);
                    }
                }
            }
        }
    }
}
