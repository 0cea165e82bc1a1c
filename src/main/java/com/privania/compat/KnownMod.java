package com.privania.compat;

import java.util.List;
import java.util.Set;

/**
 * One entry in the known-mod database (see {@link CompatDatabase}). The note states what
 * was found for the injection targets cif3 itself hooks.
 *
 * @param ids              mod ids that identify this mod; first is the primary id, later
 *                         ones are aliases (e.g. Embeddium/Rubidium).
 * @param verifiedVersions verified versions. Any other version is reported as
 *                         {@link CompatStatus#UNVERIFIED_VERSION}, not blocked.
 * @param overlaps         cif3 feature keys (e.g. "pregen") this mod overlaps with.
 * @param conflicts        cif3 feature keys this mod conflicts with.
 */
public record KnownMod(List<String> ids, String name, Category category,
                       Set<String> verifiedVersions, Set<String> overlaps,
                       Set<String> conflicts, String note) {

    /**
     * The category only groups entries in the report. statusOf never reads it.
     */
    public enum Category {
        PERFORMANCE("Performance"),
        WORLDGEN("World generation / structures"),
        MOBS("Mobs / AI"),
        ENVIRONMENT("Weather / physics / environment"),
        LIBRARY("Library"),
        TOOLING("Tooling / pre-generation");

        public final String label;

        Category(String label) {
            this.label = label;
        }
    }
}
