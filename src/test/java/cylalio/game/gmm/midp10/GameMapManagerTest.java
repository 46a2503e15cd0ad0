/*
 * Loads the test /map.dat through a GameMapManager configured before each test with a loader
 * lambda that checks the global block's stage names and counts its calls. One test reads offsets,
 * map size, tile values and layer kinds from two sub-stages; the other captures System.out to
 * check the messages and false results for a stage, sub-stage or file that cannot be loaded.
 */
package cylalio.game.gmm.midp10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

public class GameMapManagerTest {

    GameMapManager manager = new GameMapManager();
    int globalReads;

    @Before
    public void configure() {
        // The lambda asserts the global block holds the two names "Meadow" and "Caves".
        manager.configure(dataStream -> {
            globalReads++;
            assertArrayEquals(new String[] {"Meadow", "Caves"}, GameMapManager.readStrings(dataStream));
        }, 0, 0, 176, 220, 16, 16, 0, 0, false);
    }

    @Test
    public void stagesAreLoadedWithTheirTilesAndOffset() {
        assertTrue(manager.loadStage("/map.dat", 0, 1));
        assertArrayEquals(new int[] {80, 96}, manager.stageOffsetPixels);
        // 320 by 384 pixels is 20 by 24 tiles of 16.
        assertArrayEquals(new int[] {320, 384}, manager.mapPixelSize);
        assertEquals(24, manager.getLayerRowCount(0));
        // In this test file the tile at row r, column c is r*c modulo 4: (5*7)%4 is 3.
        assertEquals((5 * 7) % 4, manager.getTile(0, 5, 7));

        assertTrue(manager.loadStage("/map.dat", 0, 0));
        assertArrayEquals(new int[] {32, 48}, manager.stageOffsetPixels);
        // Layer 1 is not a tile layer (kind 4).
        assertEquals(0, manager.getLayerRowCount(1));
        assertEquals(-1, manager.getTile(1, 0, 0));
        // Two loads, one global read: the block is read only once per manager.
        assertEquals(1, globalReads);
    }

    @Test
    public void aStageOrSubStagePastTheCountIsReportedAndNotLoaded() {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Auto-flushing capture, so the printed messages are in the buffer when checked.
        System.setOut(new PrintStream(log, true));
        try {
            assertFalse(manager.loadStage("/map.dat", 2, 0));
            assertFalse(manager.loadStage("/map.dat", 0, 2));
            assertFalse(manager.loadStage("/missing.dat", 0, 0));
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString().contains("iStageIndex =2>= m_iStage=2"));
        assertTrue(log.toString().contains("iSubStageIndex =2>= iSubStageCount=2"));
        // A failed load leaves the manager able to load a valid stage afterwards.
        assertTrue(manager.loadStage("/map.dat", 1, 0));
    }
}
