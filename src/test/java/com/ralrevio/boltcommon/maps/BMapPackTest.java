/*
 * Checks BMapPack, built from the JSON catalogue in the bundled assets or from a JSON literal. A
 * location is turned into a tile coordinate, which is then looked up among the tile packs. Folder
 * packs add up the tiles below them, and stored versions passed in as a SparseIntArray replace the
 * versions of the packs.
 */
package com.ralrevio.boltcommon.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;
import android.util.SparseIntArray;

import com.ralrevio.common.io.JsonHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BMapPackTest {

    private static JSONObject catalogue() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reads the catalogue from the asset "maps/mappack-gzip.json" on each call, so each test
        // parses its own copy.
        return JsonHelper.fromStream(app.getAssets().open("maps/mappack-gzip.json"), true);
    }

    private static Location at(double lat, double lon) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    @Test
    public void aLocationFindsThePackHoldingItsTile() throws Exception {
        BMapPack pack = BMapPack.fromJson(catalogue(), null);

        // The expected tile (133, 90) agrees with the Web Mercator tile grid at zoom 8: x =
        // floor((7.45 + 180) / 360 · 256) = floor(133.3) = 133.
        BMapTileCoordinate tile = BMapPack.getMapTileCoordinate(at(46.95, 7.45));
        assertEquals(new BMapTileCoordinate(133, 90), tile);

        List<BMapTilePack> found = pack.getTilePacksContainingCoordinate(tile.getX(), tile.getY());
        // Only tile pack 2 holds this tile, and the point at latitude 0, longitude 0 is in no
        // pack, so that lookup gives an empty list.
        assertEquals(Collections.singletonList(pack.getTilePack(2)), found);
        BMapTileCoordinate nullIsland = BMapPack.getMapTileCoordinate(at(0, 0));
        assertTrue(pack.getTilePacksContainingCoordinate(nullIsland.getX(), nullIsland.getY()).isEmpty());
    }

    @Test
    public void aFolderCountsTheTilesBelowItAndStoredVersionsApply() throws Exception {
        SparseIntArray versions = new SparseIntArray();
        versions.put(2, 3);
        // The versions map sets the version of pack id 2 to 3. Pack 1 has no entry in it and keeps
        // version 1.
        BMapPack pack = BMapPack.fromJson(catalogue(), versions);

        BMapTilePack folder = pack.getTilePack(1);
        assertTrue(folder.isFolder());
        // The folder has no tiles of its own in the catalogue, so its count equals that of its
        // single sub pack, and all packs together come to 2.
        assertEquals(pack.getTilePack(2).getTileCount(), folder.getTileCount());
        assertEquals(1, folder.getVersion());
        assertEquals(3, pack.getTilePack(2).getVersion());
        assertEquals(2, pack.getAllTilePacks().size());
    }

    @Test
    public void aPackWithItsOwnTileShadowsItsSubPacks() throws Exception {
        // Pack A holds tile (5,6) itself. Its sub pack B lists (5,6), (7,8) and an entry with one
        // number, [9], all at zoom 8.
        JSONObject json = new JSONObject("{\"tile_packs\":[{\"id\":1,\"name\":\"A\",\"size\":0,"
                + "\"tile_sets\":[{\"zoom\":8,\"tile_coordinates\":[[5,6]]}],"
                + "\"sub_packs\":[{\"id\":2,\"name\":\"B\",\"size\":0,"
                + "\"tile_sets\":[{\"zoom\":8,\"tile_coordinates\":[[5,6],[7,8],[9]]}]}]}]}");
        BMapPack pack = BMapPack.fromJson(json, null);

        // The JSON has no version field, and getVersion gives 1.
        assertEquals(1, pack.getVersion());
        // Tile (5,6) is in both A and B, but only A is returned, because the parent shadows its
        // sub pack. Tile (7,8) is only in B, so B is returned.
        assertEquals(Collections.singletonList(pack.getTilePack(1)), pack.getTilePacksContainingCoordinate(5, 6));
        assertEquals(Collections.singletonList(pack.getTilePack(2)), pack.getTilePacksContainingCoordinate(7, 8));
        // The count of A is 3 with this JSON.
        assertEquals(3, pack.getTilePack(1).getTileCount());
    }
}
