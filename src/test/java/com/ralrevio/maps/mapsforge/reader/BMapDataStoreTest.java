/*
 * Joins a BMapTileStore, whose template path points into a temporary folder, with a
 * BMapFileManager and a BMapDataStore. It then checks which tiles the data store supports before
 * and after the zoom 8 file is created on disk. The answer depends on the file existing at the
 * time of the call, so the file is created between the two rounds of checks. Finally, the file
 * manager's status for a tile set counts the stored files in it.
 */
package com.ralrevio.maps.mapsforge.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralrevio.boltcommon.maps.BMapTileCoordinate;
import com.ralrevio.boltcommon.maps.BMapTileSet;
import com.ralrevio.maps.mapsforge.tile.BMapTileStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.Tile;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The offline tile lookups as BMapManager joins them: a tile store with the {z}/{x}/{y}.map.gz
 * template, the file manager over it, and the data store that serves every zoom from the zoom 8
 * files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BMapDataStoreTest {

    @Rule
    public final TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void tilesAreServedOnlyWhereTheirZoom8FileIsStoredAndInRange() throws Exception {
        final File root = mFolder.getRoot();
        // The zoom range BMapManager gives its store.
        BMapTileStore tileStore = new BMapTileStore(9, 17, 1, null) {
            @Override
            protected String getTemplatePath() {
                return new File(root, "{z}/{x}/{y}.map.gz").getAbsolutePath();
            }
        };
        BMapFileManager fileManager = new BMapFileManager(tileStore);
        BMapDataStore dataStore = new BMapDataStore(fileManager);

        assertEquals(new File(root, "8/131/85.map.gz"), tileStore.getTileFile(new BMapTileCoordinate(131, 85), (byte) 8));

        // Zoom 12 tile 2100/1360 lies in zoom 8 tile 131/85 (2100 / 16, 1360 / 16).
        Tile tile = new Tile(2100, 1360, (byte) 12, 256);
        // Nothing is on disk yet, so even a tile in the zoom range is not supported.
        assertFalse(dataStore.supportsTile(tile));

        File zoom8 = tileStore.getTileFile(131, 85, (byte) 8);
        // Both steps must succeed: mkdirs creates 8/131 and createNewFile an empty file. An empty
        // file is enough for supportsTile and supportsFullTile below.
        assertTrue(zoom8.getParentFile().mkdirs() && zoom8.createNewFile());

        assertTrue(dataStore.supportsTile(tile));
        assertTrue(dataStore.supportsFullTile(tile));
        // Tile 2101/1376 at zoom 12 lies in zoom 8 tile 131/86 (2101 / 16 = 131, 1376 / 16 = 86),
        // whose file is absent.
        assertFalse(dataStore.supportsTile(new Tile(2101, 1376, (byte) 12, 256)));
        // Outside the store's zoom range nothing is served, stored file or not.
        assertFalse(dataStore.supportsTile(new Tile(131 << 10, 85 << 10, (byte) 18, 256)));

        BMapTileSet set = new BMapTileSet((byte) 8, new HashSet<>(Arrays.asList(
                new BMapTileCoordinate(131, 85), new BMapTileCoordinate(132, 85))));
        BMapFileManager.BMapTileSetStatus status = fileManager.getTileSetStatus(set);
        assertEquals(2, status.total);
        // Of the two zoom 8 tiles only 131/85 has a file, so total is 2 and found is 1.
        assertEquals(1, status.found);
    }
}
