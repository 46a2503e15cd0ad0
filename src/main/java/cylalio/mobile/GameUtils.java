package cylalio.mobile;

import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Provides static game stuff:
 * - random numbers
 * - array utils
 * - record store utils
 * - property string utils
 */
public final class GameUtils {

    private static Random random = new Random();

    /**
     * Private constructor: static utility class.
     */
    private GameUtils() {
    }

    /**
     * Returns a random number from a given range.
     *
     * @param value Number of possible random values.
     * @return Random number from [0..value[.
     */
    public static int nextRandom(int value) {
        // value must not be zero, or the remainder throws ArithmeticException.
        return Math.abs(random.nextInt() % value);
    }

    /**
     * Sorts an array (integers) in descending order.
     *
     * @param items Input items.
     */
    public static void sortDescending(int[] items) {
        // Insertion sort: each item moves left past smaller ones. Equal items never swap, so their
        // order is kept, and input already in descending order takes one pass.
        for (int i = 0; i < items.length; i++) {
            for (int j = i; j > 0; j--) {
                if (items[j - 1] < items[j]) {
                    swap(items, j, j - 1);
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Swaps two items in an array.
     *
     * @param items Input items.
     * @param item1 Index of the first item.
     * @param item2 Index of the second item.
     */
    private static void swap(int[] items, int item1, int item2) {
        int temp = items[item1];
        items[item1] = items[item2];
        items[item2] = temp;
    }

    /**
     * Saves binary data to the persistent storage.
     *
     * @param recordName Record name.
     * @param data Data to save.
     * @return True if the data was successfully saved.
     */
    private static boolean saveRecord(String recordName, byte[] data) {
        RecordStore recordStore = null;
        try {
            try {
                recordStore = RecordStore.openRecordStore(recordName, true);
                // The store holds at most one record. Record ID 1 is the first one added, so later
                // saves overwrite it.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
                // The store is closed in finally after this. A failing close is ignored and true
                // is still returned.
                return true;
            } finally {
                try {
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Loads binary data from the persistent storage.
     *
     * @param recordName Record name.
     * @return Data or null.
     */
    private static byte[] loadRecord(String recordName) {
        byte[] data = null;
        RecordStore recordStore = null;
        try {
            // create is true, so loading from a missing store creates an empty one. getRecord(1)
            // then throws, and null is returned.
            recordStore = RecordStore.openRecordStore(recordName, true);
            data = recordStore.getRecord(1);
        } catch (Exception e) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        return data;
    }

    /**
     * Loads game properties.
     *
     * @return Data or null.
     */
    public static String loadGameProps() {
        byte[] data = GameUtils.loadRecord("GAMEPROPS");
        String props = null;
        if (data != null) {
            // Uses the platform default encoding, the same one saveGameProps uses through
            // getBytes.
            props = new String(data);
        }
        return props;
    }

    /**
     * Saves game properties.
     *
     * @param props Game properties.
     */
    public static void saveGameProps(String props) {
        if (props != null) {
            GameUtils.saveRecord("GAMEPROPS", props.getBytes());
        }
    }

    /**
     * Gets a game property.
     *
     * @param props String with properties.
     * @param id ID of a property.
     * @param def Default value.
     * @return Property or the default value if the property isn't set.
     */
    private static String getProp(String props, int id, String def) {
        // Properties are stored as "[id]=value" pairs one after another, and a value runs to the
        // next '['. In "[1]=5[2]=0", id 2 gives "0". The brackets keep id 1 from matching "[11]=".
        String idstr = new StringBuffer().append("[").append(id).append("]=").toString();
        String value = null;
        int pos;
        if (props != null && (pos = props.indexOf(idstr)) != -1) {
            int pos2;
            if ((pos2 = props.indexOf("[", pos + 1)) == -1) {
                value = props.substring(pos + idstr.length());
            } else {
                value = props.substring(pos + idstr.length(), pos2);
            }
        } else {
            value = def;
        }
        return value;
    }

    /**
     * Sets (adds) a game property.
     *
     * @param props String with properties.
     * @param id ID of a property.
     * @param value Property value.
     * @return Property string.
     */
    private static String putProp(String props, int id, String value) {
        String idstr = new StringBuffer().append("[").append(id).append("]=").toString();
        props = (props == null) ? "" : props;
        String result = null;
        int pos;
        // An existing id is replaced in place, keeping the order of the other pairs. A new id is
        // appended. Setting id 1 to 7 in "[1]=5[2]=0" gives "[1]=7[2]=0".
        if ((pos = props.indexOf(idstr)) == -1) {
            result = new StringBuffer().append(props).append(idstr).append(value).toString();
        } else {
            int pos2;
            if ((pos2 = props.indexOf("[", pos + 1)) == -1) {
                result = new StringBuffer().append(props.substring(0, pos)).append(idstr).append(value).toString();
            } else {
                result = new StringBuffer().append(props.substring(0, pos)).append(idstr).append(value).append(props.substring(pos2)).toString();
            }
        }
        return result;
    }

    /**
     * Gets an integer game property.
     *
     * @param props String with properties.
     * @param id ID of a property.
     * @param def Default value.
     * @return Property or the default value if the property isn't set.
     */
    public static int getIntProp(String props, int id, int def) {
        String stored = getProp(props, id, null);
        int value = 0;
        if (stored == null) {
            value = def;
        } else {
            // A stored value that is empty or not an integer throws NumberFormatException.
            value = Integer.parseInt(stored);
        }
        return value;
    }

    /**
     * Sets (adds) an integer game property.
     *
     * @param props String with properties.
     * @param id ID of a property.
     * @param value Property value.
     * @return Property string.
     */
    public static String setIntProp(String props, int id, int value) {
        return putProp(props, id, String.valueOf(value));
    }

    /**
     * Gets a boolean game property.
     *
     * @param props String with properties.
     * @param id ID of a property.
     * @param def Default value.
     * @return Property or the default value if the property isn't set.
     */
    public static boolean getBoolProp(String props, int id, boolean def) {
        String stored = getProp(props, id, null);
        boolean value = false;
        if (stored == null) {
            value = def;
        } else {
            // Any non-zero integer counts as true. setBoolProp writes only "1" or "0".
            value = Integer.parseInt(stored) != 0;
        }
        return value;
    }

    /**
     * Sets (adds) a boolean game property.
     *
     * @param props String with properties.
     * @param id ID of a property.
     * @param value Property value.
     * @return Property string.
     */
    public static String setBoolProp(String props, int id, boolean value) {
        return putProp(props, id, value ? "1" : "0");
    }
}
