// Stand-in for Minecraft's StructureSet (the host is not served by a registry here).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.Holder;

import java.util.List;

/**
 * Has no placement, unlike Minecraft's.
 */
public record StructureSet(List<StructureSelectionEntry> structures) {

    /** One structure of the set; {@code f_210026_} is structure(). */
    public record StructureSelectionEntry(Holder<Structure> f_210026_, int weight) {
    }
}
