/*
 * Unit checks for the pregen building blocks: TileOrder's mapping from index to chunk offset,
 * WorkloadController's limit across a series of samples, and PregenState's JSON round trip with
 * its order check.
 */
package com.privania.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PregenTest {

    @Test
    void tileOrderVisitsEveryChunkOfTheSquareExactlyOnce() {
        // 0 and 15 fit in the centre tile; 16, 47 and 48 cross tile boundaries.
        for (int radius : new int[] {0, 1, 15, 16, 47, 48}) {
            Set<Long> seen = new HashSet<>();
            // domain can exceed the square, and offset returns null for indices that map to no
            // chunk, so those indices are skipped.
            for (long i = 0; i < TileOrder.domain(radius); i++) {
                int[] off = TileOrder.offset(radius, i);
                if (off == null) {
                    continue;
                }
                assertTrue(Math.abs(off[0]) <= radius && Math.abs(off[1]) <= radius);
                // Packs x into the high 32 bits and y into the low 32. The mask keeps a negative y
                // from sign-extending over x: for example, (1, -1) gives 0x1FFFFFFFF.
                assertTrue(seen.add(((long) off[0] << 32) ^ (off[1] & 0xFFFFFFFFL)), "twice: " + off[0] + "," + off[1]);
            }
            // With bounds and duplicates already checked, an equal count shows that every offset
            // counted by chunks(radius) was produced exactly once.
            assertEquals(TileOrder.chunks(radius), seen.size(), "radius " + radius);
        }
    }

    @Test
    void workloadControllerHoldsOnHeapBacksOffOnGcAndFollowsTheMsptBands() {
        // Adaptive controller: it starts at 1, climbs one step per 10 ms sample to 3, holds at 25
        // ms, drops to 1 at 35 ms and to 0 at 46 ms, then returns to 1 at 25 ms.
        WorkloadController c = new WorkloadController(8, 30.0, 0.8, true);
        assertEquals(1, c.allowed());
        assertEquals(2, c.update(new WorkloadController.Sample(10.0, 0.5, 0)));
        assertEquals(3, c.update(new WorkloadController.Sample(10.0, 0.5, 0)));
        assertEquals(3, c.update(new WorkloadController.Sample(25.0, 0.5, 0)));
        assertEquals("steady", c.state());
        assertEquals(1, c.update(new WorkloadController.Sample(35.0, 0.5, 0)));
        assertEquals(0, c.update(new WorkloadController.Sample(46.0, 0.5, 0)));
        assertEquals(1, c.update(new WorkloadController.Sample(25.0, 0.5, 0)));
        // A 600 ms third field gives 0 despite the low MSPT, and a second field of 0.9 (above the
        // 0.8 limit) also gives 0 while GC is calm.
        assertEquals(0, c.update(new WorkloadController.Sample(10.0, 0.5, 600)));
        assertTrue(c.state().startsWith("backing off: GC pause"));
        assertEquals(0, c.update(new WorkloadController.Sample(10.0, 0.9, 0)));
        assertTrue(c.state().startsWith("holding: heap"));
        // The heap hold applies to the fixed limit too.
        WorkloadController fixed = new WorkloadController(8, 30.0, 0.8, false);
        // With adaptation off, the limit stays at the fixed 8 despite 100 ms MSPT and a 900 ms
        // pause.
        assertEquals(8, fixed.update(new WorkloadController.Sample(100.0, 0.5, 900)));
        assertEquals(0, fixed.update(new WorkloadController.Sample(10.0, 0.95, 0)));
    }

    @Test
    void stateRoundTripsAndATaskOfAnotherOrderIsRejected(@TempDir Path dir) throws Exception {
        // The cif3 folder does not exist yet, so read has to handle a missing file and write has
        // to create the folder.
        Path file = dir.resolve("cif3").resolve("pregen.json");
        assertNull(PregenState.read(file));
        PregenState s = new PregenState();
        s.dimension = "minecraft:overworld";
        s.centerX = 3;
        s.radius = 20;
        s.nextIndex = 77;
        s.completed = 70;
        s.pending = new long[] {5L, 6L};
        s.order = PregenState.ORDER;
        s.status = PregenState.Status.RUNNING;
        s.write(file);
        PregenState back = PregenState.read(file);
        assertNotNull(back);
        assertEquals(77, back.nextIndex);
        assertEquals(PregenState.Status.RUNNING, back.status);
        assertEquals(2, back.pending.length);

        // Changing the order marker makes read return null, so a task saved under another order is
        // dropped rather than resumed.
        Files.writeString(file, Files.readString(file).replace(PregenState.ORDER, "spiral-v0"));
        assertNull(PregenState.read(file));
    }
}
