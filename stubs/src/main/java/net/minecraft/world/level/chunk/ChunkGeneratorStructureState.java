// Stand-in for Minecraft's ChunkGeneratorStructureState (the host is not served by a registry here).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

import java.util.List;

/** The structure sets a level places, with its seed and noise. */
public record ChunkGeneratorStructureState(long seed, RandomState randomState, List<StructureSet> sets) {
}
