/*
 * Checks the order in which CompatDatabase.statusOf settles a mod's status: an unknown mod first,
 * then conflict, then overlap, and version last.
 */
package com.privania.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CompatDatabaseTest {

    @Test
    void statusPrecedenceIsUnknownConflictOverlapThenVersion() {
        assertEquals(CompatStatus.UNKNOWN, CompatDatabase.statusOf(CompatDatabase.find("nosuchmod"), "1"));
        // A synthetic entry with "pregen" in both feature sets and a listed version "1" shows that
        // a conflict wins even over a matching version.
        KnownMod both = new KnownMod(List.of("x"), "X", KnownMod.Category.TOOLING, Set.of("1"),
                Set.of("pregen"), Set.of("pregen"), "");
        assertEquals(CompatStatus.CONFLICT, CompatDatabase.statusOf(both, "1"));
        // Chunky's listed version does not make it verified: the overlap decides.
        assertEquals(CompatStatus.OVERLAP, CompatDatabase.statusOf(CompatDatabase.find("chunky"), "1.3.146"));
        assertEquals(CompatStatus.VERIFIED, CompatDatabase.statusOf(CompatDatabase.find("rubidium"), "0.7.1"));
        // The embeddium entry with version 0.7.2 comes out as unverified rather than verified.
        assertEquals(CompatStatus.UNVERIFIED_VERSION, CompatDatabase.statusOf(CompatDatabase.find("embeddium"), "0.7.2"));
    }
}
