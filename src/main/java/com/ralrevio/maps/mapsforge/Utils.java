/*
 * Static helpers for mapsforge geometry: a bounding box covering every latitude and longitude, and
 * conversion of a coordinate to the Mercator tile that holds it at a given zoom.
 */
package com.ralrevio.maps.mapsforge;

import android.support.annotation.NonNull;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;

public abstract class Utils {
    public static BoundingBox boundingBoxWorld() {
        return new BoundingBox(-90.0,
                -180.0,
                90.0,
                180.0);
    }

    @NonNull
    public static Tile latLongToTile(@NonNull LatLong latLong, byte zoomLevel) {
        int tileYNumber = MercatorProjection.latitudeToTileY(latLong.latitude, zoomLevel);
        int tileXNumber = MercatorProjection.longitudeToTileX(latLong.longitude, zoomLevel);
        // Tile size is fixed at 256 pixels.
        return new Tile(tileXNumber, tileYNumber, zoomLevel, 256);
    }
}
