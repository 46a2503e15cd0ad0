/*
 * Reads a binary map resource into per-layer tile grids and serves tiles, row counts and
 * parameters of kind-4 layers. configure must run first: it stores the data loader, the screen and
 * view geometry, and the static tile size that loadStage and createOffscreen use to turn tile
 * counts into pixels. loadStage parses a global block once per instance, handing part of it to the
 * data loader, and skips that block on later calls. It then seeks to the requested stage and
 * sub-stage and fills tileData, layerKinds, layerParams and the static itemTable. The getters read
 * those arrays, so they need a prior loadStage that reached the layer data.
 */
package cylalio.game.gmm.midp10;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import unnamed.GameDataLoader;

public final class GameMapManager {
    /* Configuration passed in */
    public static int[] tileSize = new int[2];
    public int[] viewOrigin;
    public int[] screenSize;
    /// The number of layers of tile data at the end which do not come from our map data.
    public int extraLayers;
    /**
     * Receives the stream, positioned inside the global block, on the first loadStage of this
     * instance, so configure must set it before then.
     */
    private GameDataLoader dataLoader;

    /* Configuration set by layer data */
    public int stageCount;
    /**
     * Sub-stage top-left corner in tiles, read by loadStage; stageOffsetPixels holds the same
     * corner in pixels, e.g. (3, 2) with 16x16 tiles gives (48, 32).
     */
    public int[] stageTopLeft;
    public int[] stageOffsetPixels;

    /* More map data */
    /// The number of layers in map data, not including those at the end in `extraLayers`.
    public int layerCount;
    /**
     * Map size in tiles from the sub-stage header; loadStage multiplies these by tileSize into
     * mapPixelSize.
     */
    public int gridCountX;
    public int gridCountY;
    public int[] mapPixelSize;
    /**
     * One kind byte per map layer, with no slots for the extra layers, so an index at or above
     * layerCount throws in every getter.
     */
    private byte[] layerKinds;
    /**
     * Signed byte widened to int, so values lie in -128..127.
     */
    private int[] layerParams;
    // tileData[layer][row][column] = tile
    private byte[][][] tileData;

    /**
     * Static, so shared by all instances; loadStage sets it to null first and it stays null if
     * that load fails before reaching it.
     */
    public static short[][] itemTable;

    /**
     * Tiles across and down covering the screen plus a margin, computed by createOffscreen.
     */
    private int[] offscreenGrid;
    private int[] offscreenOffset;
    private int[] offscreenCursor;
    /**
     * Per instance, and set only after the whole global block is read, so a failure inside it
     * makes the next loadStage parse it again.
     */
    private boolean globalDataLoaded;
    /// Whether the current stage's data has been loaded.
    private boolean loaded;

    /**
     * Index 0 of each pair is x and index 1 is y; tileSize is static and allocated once with the
     * class.
     */
    public GameMapManager() {
        this.mapPixelSize = new int[2];
        this.viewOrigin = new int[2];
        this.screenSize = new int[2];
        this.offscreenGrid = new int[2];
        this.offscreenOffset = new int[2];
        this.offscreenCursor = new int[2];
        this.stageTopLeft = new int[2];
        this.stageOffsetPixels = new int[2];
        this.globalDataLoaded = false;
    }

    /**
     * Reads a short row count, then per row a short length and that many shorts, giving a ragged
     * array; a negative count throws NegativeArraySizeException, which loadStage catches.
     */
    private static short[][] readItemTable(DataInputStream stream) throws Exception {
        short rowCount = stream.readShort();
        System.out.println("   Level 2 Item Count =" + rowCount);
        short[][] items = new short[rowCount][];
        for (int i = 0; i < rowCount; i++) {
            short itemCount = stream.readShort();
            System.out.println("    Level 1 Item Count =" + itemCount);
            items[i] = new short[itemCount];
            for (int j = 0; j < itemCount; j++) {
                items[i][j] = stream.readShort();
            }
        }

        return items;
    }

    /**
     * Reads a short count, then that many modified UTF-8 strings; an early end of stream throws
     * IOException to the caller.
     */
    public static String[] readStrings(DataInputStream dataStream) throws IOException {
        short stringCount = dataStream.readShort();
        String[] strings = new String[stringCount];
        for (int i = 0; i < stringCount; i++) {
           strings[i] = dataStream.readUTF();
           System.out.println("GMM INFO: String " + i + " of " + stringCount + " readed = " + strings[i]);
        }
        return strings;
    }

    private void createOffscreen() {
        try {
            // A zero tile size throws ArithmeticException here, which is caught below and skips
            // the remaining steps.
            offscreenGrid[0] = screenSize[0] / tileSize[0];
            offscreenGrid[1] = screenSize[1] / tileSize[1];
            // One spare tile, or two when the screen ends mid-tile: a 176-pixel screen with
            // 16-pixel tiles gives 11 + 1 = 12, while 180 leaves 4 pixels over and gives 11 + 2 =
            // 13.
            if (tileSize[0] * offscreenGrid[0] < screenSize[0]) {
                offscreenGrid[0]+=2;
            }
            else {
                offscreenGrid[0]++;
            }

            if (tileSize[1] * offscreenGrid[1] < screenSize[1]) {
                offscreenGrid[1]+=2;
            }
            else {
                offscreenGrid[1]++;
            }
            offscreenOffset[0] = 0;
            offscreenOffset[1] = 0;
            offscreenCursor[0] = 0;
            offscreenCursor[1] = 0;

            // Uses stageTopLeft as it is at this call; loadStage recomputes it for the stage it reads.
            stageOffsetPixels[0] = stageTopLeft[0] * tileSize[0];
            stageOffsetPixels[1] = stageTopLeft[1] * tileSize[1];

            Image.createImage(offscreenGrid[0] * tileSize[0], offscreenGrid[1]
                    * tileSize[1]);

            System.out.println("GMM INFORMATION: GMM create OffScreen Success!");
            return;
        }
        catch (ArithmeticException e) {
            System.out.println("GMM ERROR: GMM create OffScreen error! GMM gridlen error!");
        }
        catch (Exception e) {
            System.out.println("GMM FATAL: GMM create OffScreen error! Please check initialized data! ");
        }
    }

    public final void freeOffscreen() {

        System.out.println("GMM INFORMATION:offscreen has freed");
    }

    /**
     * Returns the layer's height in rows, or 0 when the layer is not of kind 4 or has no data.
     */
    public final int getLayerRowCount(int aLayer) {
        if (layerKinds[aLayer] == 4 && tileData[aLayer] != null) {
            return tileData[aLayer].length;
        }
        return 0;
    }
    public final int getTile(int aLayer, int row, int column) {
        if (layerKinds[aLayer] == 4 && tileData[aLayer] != null) {
            // Masking turns the signed byte into 0..255, so -1 never collides with a real tile.
            return tileData[aLayer][row][column]&0xFF;
        }
        return -1;
    }
    public final int getLayerParam(int aLayer) {
        if (layerKinds[aLayer] == 4 && tileData[aLayer] != null) {
            return layerParams[aLayer];
        }
        return -1;
    }

    /**
     * tileSize is static, so the tile size given here applies to every instance. The offscreen
     * grid is computed only when createOffscreen is true, using the screen size just stored.
     */
    public final void configure(GameDataLoader dataLoader,
            int viewOriginX, int viewOriginY,
            int screenWidth, int screenHeight,
            int tileWidth, int tileHeight,
            int extraLayers, int _i, boolean createOffscreen) {

        this.dataLoader = dataLoader;
        this.viewOrigin[0] = viewOriginX;
        this.viewOrigin[1] = viewOriginY;
        this.screenSize[0] = screenWidth;
        this.screenSize[1] = screenHeight;
        this.extraLayers = extraLayers;
        tileSize[0] = tileWidth;
        tileSize[1] = tileHeight;
        if (createOffscreen) {
            createOffscreen();
        }
    }

    /// Loads stage but does not draw its assets.
    public final boolean loadStage(String fileName, int iStageIndex, int iSubStageIndex) {
        // Cleared first so that every exception path reports failure.
        loaded = false;
        System.out.println("GMM INFO: GameMapManager.LoadStage FileName=" + fileName + " Stage=" + iStageIndex);
        InputStream inputStream = this.getClass().getResourceAsStream(fileName);
        DataInputStream dataStream = new DataInputStream(inputStream);
        int i, j;
        try {
            // Byte length of the global block, used to skip it once it has been parsed.
            i = dataStream.readInt();
            j = 0;
            if (!globalDataLoaded) {
                System.out.println("GMM INFO: Load SPRITEGLOBALDATA");
                // This table is read only to advance the stream.
                readItemTable(dataStream);
                System.out.println("GMM INFO: call loadGameData");
                dataLoader.loadGameData(dataStream);
                dataStream.readShort();
                globalDataLoaded = true;
            }
            else {
                dataStream.skip(i);
                System.out.println("GMM INFO: Skip Global Data for " + i + " bytes");
            }
            // Old stage arrays are dropped before parsing; if parsing then fails, they stay null
            // and the getters throw.
            this.tileData = null;
            this.layerKinds = null;
            this.layerParams = null;
            itemTable = null;
            System.gc();
            this.stageCount = dataStream.readShort();
            System.out.println("GMM INFO: Stage Count =" + this.stageCount);
            if (iStageIndex >= this.stageCount) {
                System.out.println("GMM WARRING : iStageIndex =" + iStageIndex + ">= m_iStage=" + this.stageCount);
            }
            else {
                // Reads iStageIndex + 1 ints and keeps the last as the byte count to skip, e.g.
                // stage 2 reads three ints and skips by the third.
                do {
                    j = dataStream.readInt();
                } while (--iStageIndex >= 0);
                if (j > 0) {
                    dataStream.skip(j);
                }
                // The sub-stage is chosen by the same read-and-skip pattern.
                i = dataStream.readShort();
                System.out.println("GMM INFO: Sub Stage Count Count =" + i);
                if (iSubStageIndex >= i) {
                    System.out.println("GMM ERROR: iSubStageIndex =" + iSubStageIndex + ">= iSubStageCount=" + i);
                }
                else {
                    j = 0;
                    do {
                        j = dataStream.readInt();
                    } while (--iSubStageIndex >= 0);
                    if (j > 0) {
                        dataStream.skip(j);
                    }
                    this.stageTopLeft[0] = dataStream.readShort();
                    this.stageTopLeft[1] = dataStream.readShort();
                    this.stageOffsetPixels[0] = this.stageTopLeft[0] * tileSize[0];
                    this.stageOffsetPixels[1] = this.stageTopLeft[1] * tileSize[1];
                    System.out.println("GMM INFO: Stage Left Top Axis is (" + this.stageTopLeft[0] + "," + this.stageTopLeft[1] + ")");
                    this.layerCount = dataStream.readShort();
                    this.gridCountX = dataStream.readShort();
                    this.gridCountY = dataStream.readShort();
                    System.out.println("GMM INFO: LayerCount=" + this.layerCount + " MapGridXCount=" + this.gridCountX
                            + " MapGridYCount=" + this.gridCountY);

                    // Slots from layerCount onward stay null for the extraLayers tile data.
                    this.tileData = new byte[this.layerCount + this.extraLayers][][];
                    this.layerKinds = new byte[this.layerCount];
                    this.layerParams = new int[this.layerCount];
                    for (int l = 0; l < this.layerCount; l++) {
                        this.layerKinds[l] = dataStream.readByte();
                        this.layerParams[l] = dataStream.readByte();
                        // Each layer carries its own size and is stored as height rows of width
                        // bytes.
                        short width = dataStream.readShort();
                        short height = dataStream.readShort();
                        this.tileData[l] = new byte[height][];
                        for (int m = 0; m < height; m++) {
                            this.tileData[l][m] = new byte[width];
                            for (int n = 0; n < width; n++) {
                                this.tileData[l][m][n] = dataStream.readByte();
                            }
                        }
                    }
                    // Only the first of the three trailing tables is kept; the other two are read
                    // to consume them.
                    itemTable = GameMapManager.readItemTable(dataStream);

                    readItemTable(dataStream);
                    readItemTable(dataStream);

                    loaded = true;
                }
            }
        }
        catch (Exception e) {
            // Any read or format error ends here with loaded still false and the arrays possibly
            // half filled.
            System.out.println("GMM ERROR: " + e.toString());
        }
        finally {
            try {
                dataStream.close();
            }
            catch (Exception e) {
                System.out.println("GMM ERROR: " + e.toString());
            }
        }
        System.out.println("GMM INFO: Loading " + (loaded ? "Success" : "Fail"));
        System.gc();

        // Runs even after a failed load, so it uses whatever grid counts were last read.
        this.mapPixelSize[0] = this.gridCountX * tileSize[0];
        this.mapPixelSize[1] = this.gridCountY * tileSize[1];
        return loaded;
    }
}
