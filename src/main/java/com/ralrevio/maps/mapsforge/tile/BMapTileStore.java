/*
 * Builds tile file paths for one remote tile source by filling a template from the subclass with a
 * host name and the zoom, x and y values. Both getTileFile overloads and the Tile overload of
 * getTilePath end in getTilePath(int, int, byte), which asks getHostName for a host on every call.
 * The zoom bounds and the parallel request limit are stored as given and only read back.
 */
package com.ralrevio.maps.mapsforge.tile;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.boltcommon.maps.BMapTileCoordinate;

import java.io.File;
import java.util.Random;

import org.mapsforge.core.model.Tile;

/**
 * The file cache for a single tile remote source.
 */
public abstract class BMapTileStore {

    @NonNull
    private final Random mRandom = new Random();

    @Nullable
    private final String[] mHostNames;

    private final byte mZoomLevelMax;
    private final byte mZoomLevelMin;

    private final int mParallelRequestsLimit;

    /**
     * Example mHostNames = { "a.tile.opencyclemap.org/cycle/", "b.tile.opencyclemap.org/cycle/", "c.tile.opencyclemap.org/cycle/"};
     */
    public BMapTileStore(int zoomLevelMin, int zoomLevelMax, int parallelRequestsLimit, @Nullable String[] hostNames) {
        mHostNames = hostNames;
        // The casts to byte wrap values outside -128..127, so a maximum of 300 would be stored as
        // 44.
        mZoomLevelMax = (byte) zoomLevelMax;
        mZoomLevelMin = (byte) zoomLevelMin;
        mParallelRequestsLimit = parallelRequestsLimit;
    }

    public int getParallelRequestsLimit() {
        return mParallelRequestsLimit;
    }

    @NonNull
    public File getTileFile(int x, int y, byte zoomLevel) {
        String tilePath = getTilePath(x, y, zoomLevel);
        return new File(tilePath);
    }

    @NonNull
    public File getTileFile(@NonNull BMapTileCoordinate tc, byte zoomLevel) {
        return getTileFile(tc.getX(), tc.getY(), zoomLevel);
    }

    /**
     * @param tile - the Tile
     * @return the path for this tile
     */
    @NonNull
    public String getTilePath(@NonNull Tile tile) {
        return getTilePath(tile.tileX, tile.tileY, tile.zoomLevel);
    }

    @NonNull
    public String getTilePath(int x, int y, byte zoomLevel) {
        // Placeholders are replaced one after another, and one the template lacks is skipped. For
        // example, template "{hostname}{z}/{x}/{y}.png" with host "h/", zoom 5, x 17 and y 11
        // gives "h/5/17/11.png". Because the host is picked again on each call, the same tile can
        // map to different paths when several host names are set.
        return getTemplatePath()
                .replace("{hostname}", getHostName())
                .replace("{z}", "" + zoomLevel)
                .replace("{x}", "" + x)
                .replace("{y}", "" + y);
    }

    public byte getZoomLevelMax() {
        return mZoomLevelMax;
    }

    public byte getZoomLevelMin() {
        return mZoomLevelMin;
    }

    @NonNull
    protected String getHostName() {
        // With no host list, {hostname} is replaced by nothing and drops out of the path.
        if (mHostNames == null)
            return "";
        // The index is uniformly random; an empty, non-null array makes nextInt(0) throw
        // IllegalArgumentException.
        return mHostNames[mRandom.nextInt(mHostNames.length)];
    }

    /**
     * {hostname} and {z} {x} {y} should be included
     *
     * @return url template to format with hostname, z/x/y strings
     */
    @NonNull
    protected abstract String getTemplatePath();
}
