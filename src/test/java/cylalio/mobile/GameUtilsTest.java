/*
 * Checks the GameUtils property string, "[id]=value" pairs with booleans stored as 1 or 0, for
 * replacement in place, appending, exact id matching and defaults on a null or absent id. It also
 * saves and loads that string through an in-memory record store, where a save replaces the one
 * record, and checks sortDescending and the range of nextRandom.
 */
package cylalio.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.Headless;

public class GameUtilsTest {

    @Test
    public void propertiesAreReadAndWrittenAsIdValuePairs() {
        // A null string starts empty, so the first set gives just "[1]=5".
        String props = GameUtils.setIntProp(null, 1, 5);
        props = GameUtils.setBoolProp(props, 2, false);
        assertEquals("[1]=5[2]=0", props);
        assertEquals(5, GameUtils.getIntProp(props, 1, -1));
        assertFalse(GameUtils.getBoolProp(props, 2, true));

        // Replaced in place, the other pairs kept; a new id appended.
        assertEquals("[1]=7[2]=0", GameUtils.setIntProp(props, 1, 7));
        assertEquals("[1]=5[2]=1", GameUtils.setBoolProp(props, 2, true));
        assertEquals("[1]=5[2]=0[11]=3", GameUtils.setIntProp(props, 11, 3));

        // "[1]" does not match "[11]", and an absent id gives the default.
        assertEquals(-1, GameUtils.getIntProp("[11]=3", 1, -1));
        assertEquals(3, GameUtils.getIntProp("[1]=5[11]=3", 11, -1));
        assertTrue(GameUtils.getBoolProp(null, 0, true));
    }

    @Test
    public void propertiesAreSavedToAndLoadedFromTheRecordStore() {
        // Starts MicroEmulator headless with an in-memory record store for the record store calls.
        Headless.main(new String[] {"--rms", "memory"});
        GameUtils.saveGameProps("[0]=1[1]=2");
        assertEquals("[0]=1[1]=2", GameUtils.loadGameProps());
        // The store keeps one record: a second save overwrites it.
        GameUtils.saveGameProps("[0]=0");
        assertEquals("[0]=0", GameUtils.loadGameProps());
    }

    @Test
    public void sortDescendingOrdersLargestFirst() {
        // Duplicates and negatives are kept and ordered.
        int[] items = {3, -1, 7, 3, 0};
        GameUtils.sortDescending(items);
        assertArrayEquals(new int[] {7, 3, 3, 0, -1}, items);
    }

    @Test
    public void nextRandomStaysInRange() {
        // A thousand draws, each in 0 to 5.
        for (int i = 0; i < 1000; i++) {
            int value = GameUtils.nextRandom(6);
            assertTrue(value >= 0 && value < 6);
        }
    }
}
