/*
 * Holds the tile coordinates of one zoom level, parsed from JSON objects with "zoom" and
 * "tile_coordinates" keys. Lookups match on x and y only.
 */
package com.ralrevio.boltcommon.maps;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * a single set of map tiles.
 */
public class BMapTileSet {
    private final byte zoom;

    @NonNull
    private final Set<BMapTileCoordinate> tileCoordinates;

    /**
     * @param zoom zoom level of these tiles
     */
    public BMapTileSet(byte zoom, @NonNull Set<BMapTileCoordinate> tileCoordinates) {
        this.zoom = zoom;
        // Copies the caller's set, so later changes to it do not affect this tile set.
        this.tileCoordinates = new HashSet<>(tileCoordinates);
    }

    /**
     * @return true if the given x and y match a tile in this MapTileSet
     */
    public boolean containsCoordinate(int x, int y) {
        // Linear scan comparing x and y only; zoom plays no part in the match.
        for (BMapTileCoordinate tileCoordinate : tileCoordinates) {
            if ((tileCoordinate.getX() == x) && (tileCoordinate.getY() == y)) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    public Set<BMapTileCoordinate> getTileCoordinates() {
        // Returns a fresh copy each time, so callers may change it freely; BMapTilePack uses only
        // its size.
        return new HashSet<>(tileCoordinates);
    }

    public byte getZoom() {
        return zoom;
    }

    @Override
    public String toString() {
        return "BMapTileSet [zoom=" + zoom + " coords=" + tileCoordinates.size() + "]";
    }

    @NonNull
    public static BMapTileSet fromJson(@NonNull JSONObject json) throws JSONException {
        Set<BMapTileCoordinate> tileCoordinates = new HashSet<>();
        // The int is narrowed to a byte, so only values from -128 to 127 keep their value.
        final byte zoom = (byte) json.getInt("zoom");
        final JSONArray tileCoordinatesJson = json.getJSONArray("tile_coordinates");
        if (tileCoordinatesJson != null) {
            final int itemCount = tileCoordinatesJson.length();
            for (int i = 0; i < itemCount; i++) {
                JSONArray coordinate = tileCoordinatesJson.getJSONArray(i);
                // Entries that are not exactly two elements, an x and a y, are skipped without
                // error.
                if (coordinate != null && coordinate.length() == 2) {
                    int x = coordinate.getInt(0);
                    int y = coordinate.getInt(1);
                    tileCoordinates.add(new BMapTileCoordinate(x, y));
                }
            }
        }
        return new BMapTileSet(zoom, tileCoordinates);
    }

    /**
     * Convert a JSONArray into a List of MapTileSets.
     */
    @NonNull
    public static List<BMapTileSet> fromJson(@NonNull JSONArray json) throws JSONException {
        // Each element must be a JSON object, or getJSONObject throws JSONException and aborts the
        // whole parse.
        List<BMapTileSet> list = new ArrayList<>();
        final int jsonCount = json.length();
        for (int i = 0; i < jsonCount; i++) {
            JSONObject jsonItem = json.getJSONObject(i);
            if (jsonItem != null) {
                BMapTileSet item = fromJson(jsonItem);
                list.add(item);
            }
        }
        return list;
    }
}
