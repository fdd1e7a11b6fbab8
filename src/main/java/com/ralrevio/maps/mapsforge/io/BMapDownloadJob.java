/*
 * Describes one tile download. At construction it works out the tile's remote URL and local file
 * path from two tile stores, and it keeps the id of the tile pack that owns the tile. It then
 * reports whether that tile is already on disk for a given map pack version.
 */
package com.ralrevio.maps.mapsforge.io;

import android.support.annotation.NonNull;

import com.ralrevio.maps.mapsforge.tile.BMapTileStore;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.mapsforge.core.model.Tile;

/**
 * BMapDownloadJob encapsulates a location/destination for a specific mapfile tile.
 */
public class BMapDownloadJob {

    @NonNull
    private final File mDestinationFile;

    @NonNull
    private final URL mSourceURL;

    @NonNull
    private final Tile mTile;

    private final long mTilePackId;

    public BMapDownloadJob(@NonNull Tile tile,
                           @NonNull BMapTileStore remoteTileStore,
                           @NonNull BMapTileStore localTileStore,
                           long tilePackId) throws MalformedURLException {
        mTile = tile;
        mTilePackId = tilePackId;

        // Both paths come from the same tile, so source and destination always address the same
        // tile. If the remote path is malformed, the constructor throws MalformedURLException.
        mSourceURL = new URL(remoteTileStore.getTilePath(mTile));
        mDestinationFile = new File(localTileStore.getTilePath(mTile));
    }

    @NonNull
    public File getDestinationFile() {
        return mDestinationFile;
    }

    @NonNull
    public URL getSourceURL() throws MalformedURLException {
        return mSourceURL;
    }

    @NonNull
    public Tile getTile() {
        return mTile;
    }

    public long getTilePackId() {
        return mTilePackId;
    }

    public boolean tileFileExists(int mapPackVersion) {
        if (!mDestinationFile.isFile())
            return false;

        // The tile only counts as present if the marker file for this map pack version exists too
        String path = mDestinationFile.getAbsolutePath() + "." + mapPackVersion;
        // Example: destination /t/3.map with version 7 checks that both /t/3.map and /t/3.map.7
        // are files.
        return new File(path).isFile();
    }

    @Override
    public String toString() {
        return "BMapDownloadJob [" + mTilePackId + " " + mDestinationFile + "]";
    }

}
