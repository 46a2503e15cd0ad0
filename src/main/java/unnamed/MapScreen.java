/*
 * Loads the stage saved in the game properties, draws each tile layer as colored squares shifted
 * by the view origin, and maps keys to scrolling, pausing, stage change, sound and volume.
 * onLoadComplete sets things up in a fixed order: font, stored properties, sound settings, sounds,
 * map manager, stage, then the loop sound, reporting progress in steps of 20. The map manager is
 * handed this screen as its GameDataLoader, so loadGameData fills stageNames, which paintGame
 * indexes by the current stage. Each setting change goes through saveProps, so the props field and
 * the record store stay alike.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import cylalio.game.gmm.midp10.GameMapManager;
import cylalio.mobile.GameUtils;

/**
 * Loads the stage kept in the game properties, draws its tile layers and scrolls them with the
 * direction keys. Properties: [0] sound on, [1] stage, [2] volume.
 */
public class MapScreen extends MapScreenBase implements GameDataLoader {

    static final String MAP_FILE = "/map.dat";
    static final int TILE_SIZE = 16;
    static final int MUSIC = 0;
    static final int LOOP = 1;
    /**
     * A tile's color is its value modulo the array length: tile 6 gives index 2, 0x8d6e63.
     */
    static final int[] TILE_COLORS = new int[] {0x2e7d32, 0x66bb6a, 0x8d6e63, 0x1565c0};

    /**
     * paintGame reads stageNames[stage], so this needs an entry for each stage that loadStage can
     * leave in place.
     */
    String[] stageNames;
    Font font;
    /**
     * A string of "[id]=value" pairs, as GameUtilsTest shows, re-saved by each setting change.
     */
    String props;
    int stage;
    int volume;
    boolean paused;

    public MapScreen(MIDlet midlet) {
        super(midlet);
    }

    public void loadGameData(DataInputStream dataStream) throws IOException {
        // One name per stage.
        stageNames = GameMapManager.readStrings(dataStream);
    }

    public void onLoadComplete() {
        int[] metrics = getFontMetrics();
        font = loadFont(metrics);
        setFontMetrics(font, metrics);
        setLoadProgress(20);
        props = GameUtils.loadGameProps();
        setSoundEnabled(GameUtils.getBoolProp(props, 0, true));
        volume = GameUtils.getIntProp(props, 2, 100);
        setVolume(volume);
        setLoadProgress(40);
        loadSounds(new String[] {"music", "loop"});
        setLoadProgress(60);
        // Passes this screen as the global-block loader and the full screen as the view with
        // 16-pixel tiles; it must come before loadStage below, which reads the map through the
        // manager.
        mapManager.configure(this, 0, 0, getWidth(), getHeight(), TILE_SIZE, TILE_SIZE, 0, 0, true);
        setLoadProgress(80);
        // Saved stage, default 0; a saved stage past the file's count falls back to 0 inside
        // loadStage.
        loadStage(GameUtils.getIntProp(props, 1, 0));
        // Selected after loadStage has called playMusic, so the music starts first and the loop
        // follows it.
        selectSound(LOOP);
        setLoadProgress(100);
    }

    /**
     * A stage past the file's count loads stage 0 instead.
     */
    void loadStage(int nextStage) {
        // A false result means the stage or sub-stage is out of range or the file could not be
        // read; pressing # on the last of two stages asks for stage 2 and ends on stage 0.
        if (!mapManager.loadStage(MAP_FILE, nextStage, 0)) {
            nextStage = 0;
            mapManager.loadStage(MAP_FILE, nextStage, 0);
        }
        stage = nextStage;
        // The view starts at the stage's pixel offset, (32, 48) for stage 0 of the test map.
        mapManager.viewOrigin[0] = mapManager.stageOffsetPixels[0];
        mapManager.viewOrigin[1] = mapManager.stageOffsetPixels[1];
        // A zero move only clamps the new origin into the map.
        scroll(0, 0);
        playMusic(MUSIC);
        // Saves the stage actually loaded, so a fallback stores 0.
        saveProps(GameUtils.setIntProp(props, 1, stage));
    }

    void saveProps(String newProps) {
        props = newProps;
        GameUtils.saveGameProps(props);
    }

    /**
     * Moves the view, kept inside the map.
     */
    void scroll(int dx, int dy) {
        int[] view = mapManager.viewOrigin;
        // The view's x stays in 0 to map width minus screen width: a 320-pixel map on a 176-pixel
        // screen gives 0 to 144, and a map narrower than the screen pins it at 0.
        view[0] = Math.max(0, Math.min(view[0] + dx, mapManager.mapPixelSize[0] - mapManager.screenSize[0]));
        view[1] = Math.max(0, Math.min(view[1] + dy, mapManager.mapPixelSize[1] - mapManager.screenSize[1]));
    }

    public void paintGame(Graphics g) {
        paintIdle(g);
        int[] view = mapManager.viewOrigin;
        // Layers are drawn in order, so a later layer paints over an earlier one.
        for (int layer = 0; layer < mapManager.layerCount; layer++) {
            // Only kind 4 (tile) layers have rows.
            for (int row = 0; row < mapManager.getLayerRowCount(layer); row++) {
                // Every column is drawn, off-screen ones too; the Graphics clip drops what falls
                // outside.
                for (int column = 0; column < mapManager.gridCountX; column++) {
                    g.setColor(TILE_COLORS[mapManager.getTile(layer, row, column) % TILE_COLORS.length]);
                    // With view (32, 48), row 12 column 9 lands at (112, 144) and covers screen
                    // pixel (116, 150).
                    g.fillRect(column * TILE_SIZE - view[0], row * TILE_SIZE - view[1], TILE_SIZE, TILE_SIZE);
                }
            }
        }
        g.setColor(0xffffff);
        g.setFont(font);
        // Drawn after the tiles so the name stays on top.
        g.drawString(stageNames[stage], 2, 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Also called at the start of paintGame to clear the previous frame.
     */
    public void paintIdle(Graphics g) {
        g.setColor(getBackgroundColor());
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    public int getBackgroundColor() {
        return 0x000000;
    }

    /**
     * Key indices as GameScreen keeps them: 1 and 3 are digits, KEY_CLEAR the left soft key and
     * KEY_ENTER the right one.
     */
    public void updateGame() {
        // Checked before the paused return so the same key also unpauses; while paused no other
        // key is consumed.
        if (consumeKey(KEY_CLEAR)) {
            paused = !paused;
            setPaused(paused);
        }
        if (paused) {
            return;
        }
        if (consumeKey(KEY_ENTER)) {
            requestReload();
        }
        if (consumeKey(KEY_STAR)) {
            setSoundEnabled(!isSoundEnabled());
            saveProps(GameUtils.setBoolProp(props, 0, isSoundEnabled()));
        }
        if (consumeKey(KEY_POUND)) {
            // One past the last stage wraps to stage 0 through loadStage.
            loadStage(stage + 1);
        }
        if (consumeKey(1)) {
            changeVolume(-10);
        }
        if (consumeKey(3)) {
            changeVolume(10);
        }
    }

    void changeVolume(int step) {
        // Clamped to 0 to 100: at 100, +10 stays 100; at 5, -10 gives 0.
        volume = Math.max(0, Math.min(100, volume + step));
        setVolume(volume);
        saveProps(GameUtils.setIntProp(props, 2, volume));
    }

    /**
     * Held direction keys (12 up, 13 down, 14 left, 15 right) move the view a tile a frame.
     */
    public void animate() {
        // Only held keys, whose state counts up from 1, move the view; a tap's negative countdown
        // does not.
        if (getKeyState(12) > 0) {
            scroll(0, -TILE_SIZE);
        }
        if (getKeyState(13) > 0) {
            scroll(0, TILE_SIZE);
        }
        if (getKeyState(14) > 0) {
            scroll(-TILE_SIZE, 0);
        }
        if (getKeyState(15) > 0) {
            scroll(TILE_SIZE, 0);
        }
    }

    /**
     * Showing the screen again always resumes in the paused state, which the left soft key clears.
     */
    public void onResume() {
        paused = true;
        setPaused(true);
    }
}
