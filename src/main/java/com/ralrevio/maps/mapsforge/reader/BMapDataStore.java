/*
 * Serves mapsforge map data for a tile at any zoom level by mapping it onto the zoom 8 tiles that
 * cover it, because the map data is held per zoom 8 tile. For each covering tile, the file manager
 * hands back an open, locked map file. The requested tile is read from that file, the file is
 * unlocked, and the results are merged. supportsTile checks the manager's zoom range and then
 * passes if any covering file exists; supportsFullTile needs every covering file to exist. A
 * synchronized counter of reads in progress lets callers ask how long loading has been running.
 */
package com.ralrevio.maps.mapsforge.reader;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Log;

import java.util.concurrent.atomic.AtomicLong;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.datastore.MapReadResult;
import org.mapsforge.map.datastore.PointOfInterest;
import org.mapsforge.map.datastore.Way;

public class BMapDataStore extends MapDataStore {

	@NonNull
	private static final String TAG = "BMapDataStore";

	/**
	 * Inclusive range of tile indices on each axis, filled in by tileToTileBounds.
	 */
	static class IntegerBounds {
		int minX;
		int maxX;
		int minY;
		int maxY;

		@Override
		public String toString() {
			return "IntegerBounds: minX=" + minX + " maxX=" + maxX + " minY=" + minY + " maxY=" + maxY;
		}
	}

	@NonNull
	private final BMapFileManager mMapFileManager;

	/**
	 * Each thread gets its own instance, so concurrent supportsTile calls can refill it without
	 * sharing fields.
	 */
	@NonNull
	private final ThreadLocal<IntegerBounds> mIntegerBoundsForSupportsTile = new ThreadLocal<IntegerBounds>() {
		@Override
		protected IntegerBounds initialValue() {
			return new IntegerBounds();
		}
	};

	/**
	 * Static, so the count is shared by all instances; it only throttles logging to every 100th
	 * call.
	 */
	@NonNull
	private static final AtomicLong sSupportsTileCount = new AtomicLong();

	@NonNull
	private static final AtomicLong sReadMapDataCount = new AtomicLong();

	public BMapDataStore(@NonNull BMapFileManager mapFileManager) {
		mMapFileManager = mapFileManager;
	}

	// ---------------------------------------------------------------------------------------------
	// @Override MAPSFORGE
	// ---------------------------------------------------------------------------------------------

	@Override
	public void close() {
	}

	@Override
	public BoundingBox boundingBox() {
		return new BoundingBox(-90, -180, 90, 180);
	}

	@Override
	public long getDataTimestamp(Tile tile) {
		return 0;
	}

	@Override
	public LatLong startPosition() {
		return new LatLong(0, 0.0);
	}

	@Override
	public Byte startZoomLevel() {
		return 8;
	}

	/**
	 * Set when the count of reads in progress rises from 0 to 1, so overlapping reads are timed
	 * from the first one that began.
	 */
	private long mLoadStartTime;

	/**
	 * Number of readMapData calls in progress, guarded by this instance's monitor.
	 */
	private int mLoadCount;

	/**
	 * @return the time that we have been loading for, zero if we are not loading.
	 */
	public synchronized long getLoadingTimeMillis() {
		if (mLoadCount == 0) {
			return 0;
		} else {
			return System.currentTimeMillis() - mLoadStartTime;
		}
	}

	private synchronized void incrementLoadCount() {
		if (mLoadCount == 0) {
			mLoadStartTime = System.currentTimeMillis();
		}
		mLoadCount++;
	}

	private synchronized void decrementLoadCount() {
		// Clamped at zero so an unmatched decrement cannot leave the count negative.
		mLoadCount = Math.max(0, --mLoadCount);
		if (mLoadCount == 0) {
			mLoadStartTime = 0;
		}
	}

	/**
	 * Will be called for each tile by mapsforge engine.
	 */
	@Override
	public MapReadResult readMapData(@NonNull Tile tile) {
		long count = sReadMapDataCount.incrementAndGet();
		if (count % 100 == 0) {
			Log.v(TAG, "readMapData", count, "calls");
		}
		// Brackets the read so getLoadingTimeMillis reports a nonzero time while it runs.
		incrementLoadCount();
		final MapReadResult result = readMapData(tile, true);
		decrementLoadCount();
		return result;
	}

	@Nullable
	private MapReadResult resultTileData(@NonNull Tile sub, Tile request) {
		// The returned file is already locked; the finally block unlocks it even if the read
		// throws, so the manager can later close or evict it.
		BMapFile mapFile = mMapFileManager.getMapFileForTile(sub.tileX, sub.tileY, sub.zoomLevel);
		if (mapFile == null) {
			return null;
		} else {
			MapReadResult result;
			try {
				// The zoom 8 file is queried with the original request tile, not the covering sub
				// tile, so the data comes back already cut to the requested area.
				result = mapFile.readMapData(request);
			} finally {
				mMapFileManager.unlockFile(mapFile);
			}
			return result;
		}
	}

	/**
	 * Merges the data of all zoom 8 map tiles covering the requested tile.
	 *
	 * @param allowMergeDirectly true to add all results, false to skip ways and POIs already present.
	 */
	@NonNull
	private MapReadResult readMapData(@NonNull Tile tile, boolean allowMergeDirectly) {
		final MapReadResult mapReadResult = new MapReadResult();
		boolean hasData = false;
		final IntegerBounds tileBounds = new IntegerBounds();
		// Example: zoom 10, x=545, y=330 gives the single tile 136,82 at zoom 8. Zoom 6, x=3, y=2
		// gives x 12..15 and y 8..11, which is 16 files.
		tileToTileBounds(tile, (byte) 8, tileBounds);

		for (int tileY = tileBounds.minY; tileY <= tileBounds.maxY; tileY++) {
			for (int tileX = tileBounds.minX; tileX <= tileBounds.maxX; tileX++) {
				final Tile subTile = new Tile(tileX, tileY, (byte) 8, tile.tileSize);

				final MapReadResult resultTileData = resultTileData(subTile, tile);

				if (resultTileData != null) {
					// The first result sets isWater directly because of !hasData. After that it
					// stays true only while every result is water, so true then false gives false.
					mapReadResult.isWater = (!hasData || mapReadResult.isWater) && resultTileData.isWater;
					hasData = true;

					Log.v(TAG, "readMapData adding results ways=", resultTileData.ways.size(), "poi=",
							resultTileData.pois.size(), subTile);

					// The public readMapData passes true, so a way or POI returned by two files
					// appears twice. The false branch uses list contains, which is quadratic in
					// the number of items.
					if (allowMergeDirectly) {
						mapReadResult.ways.addAll(resultTileData.ways);
						mapReadResult.pois.addAll(resultTileData.pois);

					} else {
						for (Way way : resultTileData.ways) {
							if (!mapReadResult.ways.contains(way)) {
								mapReadResult.ways.add(way);
							}
						}

						for (PointOfInterest poi : resultTileData.pois) {
							if (!mapReadResult.pois.contains(poi)) {
								mapReadResult.pois.add(poi);
							}
						}
					}
				}
			}
		}

		return mapReadResult;
	}

	@Override
	public boolean supportsTile(@NonNull Tile tile) {
		long count = sSupportsTileCount.incrementAndGet();
		if (count % 100 == 0) {
			Log.v(TAG, "supportsTile", count, "calls", tile);
		}

		// Zoom levels outside the tile store's range are rejected before any file lookups.
		if (tile.zoomLevel < mMapFileManager.getZoomLevelMin() || tile.zoomLevel > mMapFileManager.getZoomLevelMax()) {
			return false;
		}

		IntegerBounds tileBounds = mIntegerBoundsForSupportsTile.get();

		tileToTileBounds(tile, (byte) 8, tileBounds);

		for (int tileY = tileBounds.minY; tileY <= tileBounds.maxY; tileY++) {
			for (int tileX = tileBounds.minX; tileX <= tileBounds.maxX; tileX++) {
				if (mMapFileManager.hasTileFile(tileX, tileY, (byte) 8)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * A tile is fully served only when every zoom 8 file covering it is present.
	 */
	@Override
	public boolean supportsFullTile(@NonNull Tile tile) {
		// Reuses supportsTile for the zoom range check and the no-file case; the loop then
		// requires every covering file.
		if (!supportsTile(tile)) {
			return false;
		}
		final IntegerBounds tileBounds = new IntegerBounds();
		tileToTileBounds(tile, (byte) 8, tileBounds);
		for (int tileY = tileBounds.minY; tileY <= tileBounds.maxY; tileY++) {
			for (int tileX = tileBounds.minX; tileX <= tileBounds.maxX; tileX++) {
				if (!mMapFileManager.hasTileFile(tileX, tileY, (byte) 8)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Areas are checked against boundingBox, which is the whole world; tiles decide coverage.
	 */
	@Override
	public boolean supportsArea(@NonNull BoundingBox boundingBox, byte zoomLevel) {
		// The bounds are the whole world, so any box that touches it passes, whatever the zoom.
		return boundingBox().intersects(boundingBox);
	}

	@Override
	public boolean supportsFullArea(@NonNull BoundingBox boundingBox, byte zoomLevel) {
		final BoundingBox world = boundingBox();
		// Full support is judged only by the box's two corners lying inside the world bounds.
		return world.contains(boundingBox.minLatitude, boundingBox.minLongitude)
				&& world.contains(boundingBox.maxLatitude, boundingBox.maxLongitude);
	}

	/**
	 * The POIs of the merged zoom 8 files, without their ways.
	 */
	@Override
	public MapReadResult readPoiData(@NonNull Tile tile) {
		// Goes through the public readMapData, so POI reads are also counted in the loading time.
		final MapReadResult result = readMapData(tile);
		result.ways.clear();
		return result;
	}

	/**
	 * Computes the range of tiles at zoom level newZoom that cover the given tile.
	 */
	private static void tileToTileBounds(@NonNull Tile tile, byte newZoom, @NonNull IntegerBounds tileBounds) {
		if (tile.zoomLevel == newZoom) {
			tileBounds.minX = tileBounds.maxX = tile.tileX;
			tileBounds.minY = tileBounds.maxY = tile.tileY;

		} else if (tile.zoomLevel > newZoom) {
			byte zoomLevelDiff = (byte) (tile.zoomLevel - newZoom);
			// For non-negative indices, floor of x / 2^diff equals x shifted right by diff.
			// Example: 545 / 4 = 136.25, which floors to 136.
			tileBounds.minX = tileBounds.maxX = (int) Math.floor(tile.tileX / Math.pow(2, zoomLevelDiff));
			tileBounds.minY = tileBounds.maxY = (int) Math.floor(tile.tileY / Math.pow(2, zoomLevelDiff));

		} else {
			byte zoomLevelDiff = (byte) (newZoom - tile.zoomLevel);
			tileBounds.minX = (int) (tile.tileX * Math.pow(2, zoomLevelDiff));
			// One past the last child, minus one, gives the inclusive end. Example: (3+1)*4-1 =
			// 15.
			tileBounds.maxX = (int) ((tile.tileX + 1) * Math.pow(2, zoomLevelDiff)) - 1;
			tileBounds.minY = (int) (tile.tileY * Math.pow(2, zoomLevelDiff));
			tileBounds.maxY = (int) ((tile.tileY + 1) * Math.pow(2, zoomLevelDiff)) - 1;
		}

		// If a range is inverted, callers' loops run zero times, so the tile reads as empty and
		// unsupported.
		if (tileBounds.minX > tileBounds.maxX || tileBounds.minY > tileBounds.maxY) {
			Log.e(TAG, "tileToTileBounds illegal tileBounds", tileBounds);
		}
	}

}
