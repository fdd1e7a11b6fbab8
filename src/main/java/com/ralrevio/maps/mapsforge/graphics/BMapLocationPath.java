/*
 * Builds a drawing path from geographic locations by projecting each one to Mercator pixels for a
 * given map size and shifting it so the top-left point becomes the origin.
 */
package com.ralrevio.maps.mapsforge.graphics;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.GeoLocation;

import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;

public class BMapLocationPath {
    final long mapSize;
    final Point topLeftPoint;
    final Path internalPath;

    public BMapLocationPath(long mapSize, Point topLeftPoint, Path internalPath) {
        this.mapSize = mapSize;
        this.topLeftPoint = topLeftPoint;
        this.internalPath = internalPath;
    }

    public void clear() {
        internalPath.clear();
    }

    public void lineTo(@NonNull GeoLocation geoLocation) {
        // Pixel x in a world mapSize pixels wide, minus topLeftPoint.x: with mapSize 512,
        // longitude 0 maps to 256, and a topLeftPoint.x of 200 gives 56. The float cast loses
        // precision at large map sizes.
        float x = (float) (MercatorProjection.longitudeToPixelX(geoLocation.getLonDeg(), mapSize) - topLeftPoint.x);
        float y = (float) (MercatorProjection.latitudeToPixelY(geoLocation.getLatDeg(), mapSize) - topLeftPoint.y);
        internalPath.lineTo(x, y);
    }

    public void moveTo(@NonNull GeoLocation geoLocation) {
        float x = (float) (MercatorProjection.longitudeToPixelX(geoLocation.getLonDeg(), mapSize) - topLeftPoint.x);
        float y = (float) (MercatorProjection.latitudeToPixelY(geoLocation.getLatDeg(), mapSize) - topLeftPoint.y);
        internalPath.moveTo(x, y);
    }

    public Path getInternalPath() {
        return internalPath;
    }
}
