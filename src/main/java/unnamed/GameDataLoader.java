package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the game's own part of the map file's global block; GameMapManager calls it once.
 */
public interface GameDataLoader {

    void loadGameData(DataInputStream dataStream) throws IOException;
}
