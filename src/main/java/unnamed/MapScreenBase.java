/*
 * Abstract GameScreen base that owns a GameMapManager and holds font metrics, a spawn table,
 * counters and scale factors for subclasses. loadFont fetches a MIDP font described by a metrics
 * array and rewrites that array's height fields when the device font's height differs.
 * getFontMetrics and setFontMetrics hold the array in use, falling back to defaultFontData.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import cylalio.game.gmm.midp10.GameMapManager;
import cylalio.mobile.wtk.midp20.GameScreen;

public abstract class MapScreenBase extends GameScreen {

    byte[] pixelBuffer;
    public static int fontIndex = 1;
    int state;
    int scaleX;
    int scaleY;
    /**
     * Entries are lists of five-int rows; entries 2 and 3 are null, so readers must check before
     * use.
     */
    int[][][] spawnTable;
    int[] counters;
    int[] fontMetrics;
    /**
     * Static and mutable, so any in-place change, such as loadFont applied to it, is seen by every
     * screen.
     */
    static final int[] defaultFontData = new int[] {0, 16, 0, 13, 2, 1, 20, 16};
    GameMapManager mapManager;

    static {
        int[] altFontData = new int[] {0, 8, 0, 16, 1, 1, 18, 16};
    }

    public MapScreenBase(MIDlet midlet) {
        super(midlet);
        this.state = 0;
        this.pixelBuffer = null;
        this.mapManager = new GameMapManager();
        this.scaleY = 1;
        this.scaleX = 1;
        this.counters = new int[] {10, 10, 10, 10};
        this.spawnTable = new int[][][] { {{0, 5, 0, 0, 10}}, {{1, 3, 0, 0, 10}}, null, null, {{14, 15, 0, 0, 10}, {5, 8, 0, 0, 10}}, {{11, 50, 0, 0, 6}, {5, 20, 0, 0, 3}}, {{4, 1, 10, 5, 5}, {10, 50, 0, 0, 6}}, {{6, 15, 1, 3, 5}, {7, 15, 1, 3, 5}, {8, 15, 1, 3, 5}, {9, 15, 1, 3, 5}}, {{6, 15, 1, 3, 5}, {7, 15, 1, 3, 5}, {8, 15, 1, 3, 5}, {9, 15, 1, 3, 5}}, {{5, 5, 3, 3, 5}, {5, 5, 3, 3, 5}, {5, 5, 3, 3, 5}, {5, 5, 3, 3, 5}}, {{10, 5, 3, 3, 5}, {12, 5, 3, 3, 5}}, {{11, 5, 3, 3, 5}, {13, 5, 3, 3, 5}}, {{10, 5, 3, 3, 5}, {12, 5, 3, 3, 5}}, {{11, 5, 3, 3, 5}, {13, 5, 3, 3, 5}}};
    }

    /**
     * Reads face, size and style from metrics[0], metrics[1] and metrics[2]. If the real height
     * differs from metrics[6], metrics[3] takes that height and metrics[4] and metrics[5] become 0.
     * The passed array is changed in place.
     */
    public static Font loadFont(int[] metrics) {
        Font font = Font.getFont(metrics[0], metrics[2], metrics[1]);
        if (font.getHeight() != metrics[6]) {
            metrics[3] = font.getHeight();
            metrics[5] = 0;
            metrics[4] = 0;
            System.out.println("Font not default");
        }

        // With defaultFontData and a matching height of 20, metrics[7] = 13 + 1 = 14.
        metrics[7] = metrics[3] + metrics[5];
        return font;
    }

    public final int[] getFontMetrics() {
        if (fontMetrics != null) {
            return fontMetrics;
        }
        return defaultFontData;
    }

    /**
     * Stores only the array reference; passing null makes getFontMetrics return defaultFontData
     * again.
     */
    public final void setFontMetrics(Font font, int[] metrics) {
        fontMetrics = metrics;
    }

}
