package com.ralrevio.maps.mapsforge.reader;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.ralrevio.bolt.service.sys.BFileManager;
import com.ralrevio.boltcommon.maps.BMapTileCoordinate;
import com.ralrevio.boltcommon.maps.BMapTilePack;
import com.ralrevio.boltcommon.maps.BMapTileSet;
import com.ralrevio.common.io.ZipHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.maps.mapsforge.tile.BMapTileStore;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mapsforge.map.reader.header.MapFileException;

/**
 * Opens tile map files, unzipping .gz tiles into a temp directory. It caps how many are open and
 * how much temp space they use, and closes a file only once it is unlocked.
 */
public class BMapFileManager {

	@NonNull
	private final static Logger L = new Logger("BMapFileManager");

	/**
	 * Shared data protected by synchronized(ML)
	 */
	private static class MustLock {
		/**
		 * Files whose close is deferred until their last lock is released.
		 */
		@NonNull
		final Set<BMapFile> pendingClose = new HashSet<>();
		/**
		 * Holds one entry per outstanding lock, so a file locked twice stays locked until it has
		 * been unlocked twice.
		 */
		@NonNull
		final List<BMapFile> lockedFiles = new ArrayList<>();
		/**
		 * Open files in order of their last lock. The head is tried first when space must be
		 * freed.
		 */
		@NonNull
		final LinkedList<BMapFile> fifo = new LinkedList<>();
		@NonNull
		final Map<String, BMapFile> hashMap = new HashMap<>();
		/**
		 * Bytes of temp files counted against MAX_DISK_SPACE. Space is reserved before unzipping
		 * and corrected afterwards.
		 */
		long totalSizeOnDisk;
	}

	@NonNull
	private final MustLock ML = new MustLock();

	// ---------------------------------------------------------------------------------------------
	// private fields
	// ---------------------------------------------------------------------------------------------

	@NonNull
	private final BMapTileStore mTileStore;

	// ---------------------------------------------------------------------------------------------
	// Ctor
	// ---------------------------------------------------------------------------------------------

	public BMapFileManager(@NonNull BMapTileStore tileStore) {
		mTileStore = tileStore;
	}

	// ---------------------------------------------------------------------------------------------
	// Methods
	// ---------------------------------------------------------------------------------------------

	/**
	 * @return true if the internal tile (as gz) exists.
	 */
	public boolean hasTileFile(int tileX, int tileY, byte zoomLevel) {
		// Only tests that the source path exists. Nothing is opened or locked.
		String tilePath = mTileStore.getTilePath(tileX, tileY, zoomLevel);
		return new File(tilePath).exists();
	}

	@WorkerThread
	public boolean deleteTileFile(int tileX, int tileY, byte zoomLevel) {
		ThreadChecker.assertWorker();
		File tileFile = mTileStore.getTileFile(tileX, tileY, zoomLevel);
		// Collects the tile file itself plus every sibling whose name starts with the tile's file
		// name.
		List<File> tileFiles = getTileFiles(tileFile, true);

		L.d("deleteTileFile deleting", tileFiles.size(), "files");

		boolean allDeleted = true;

		for (File file : tileFiles) {
			boolean deleted = file.delete();
			L.ve(deleted, "deleteTileFile", ToString.ok(deleted), file);
			// Keeps deleting after a failure. The result is false if any delete failed.
			allDeleted &= deleted;
		}

		return allDeleted;
	}

	@NonNull
	private static List<File> getTileFiles(@NonNull File tileFile, boolean includeSelf) {
		final Array<File> tileFiles = new Array<>();

		if (includeSelf) {
			tileFiles.add(tileFile);
		}

		final String name = tileFile.getName();
		final File parent = tileFile.getParentFile();
		if (parent == null) {
			L.e("getTileFiles no parent", tileFile);
			return tileFiles;
		}
		File[] files = parent.listFiles(new FileFilter() {
			@Override
			public boolean accept(@NonNull File pathname) {
				// The tile itself is excluded here so it is not listed twice when includeSelf is
				// true.
				if (pathname.equals(tileFile)) {
					return false;
				} else {
					return pathname.getName().startsWith(name);
				}
			}
		});
		// listFiles gives null on an I/O error or when parent is not a directory.
		if (files == null) {
			L.e("getTileFiles listFiles FAILED", parent);
			return tileFiles;
		}
		tileFiles.addAll(files);
		return tileFiles;
	}

	// ---------------------------------------------------------------------------------------------
	// MapDataStore related methods
	// ---------------------------------------------------------------------------------------------

	public byte getZoomLevelMin() {
		byte zoomLevelMin = mTileStore.getZoomLevelMin();
		return zoomLevelMin;
	}

	public byte getZoomLevelMax() {
		byte zoomLevelMax = mTileStore.getZoomLevelMax();
		return zoomLevelMax;
	}

	@Nullable
	public BMapFile getMapFileForTile(int tileX, int tileY, byte zoomLevel) {
		return getMapFileForTile(tileX, tileY, zoomLevel, true);
	}

	/**
	 * Returns a locked BMapFile or null if none is found for the passed param.
	 * 
	 * @param allowRetry whether opening an already unzipped file may be retried once after a failure.
	 * @return the locked file or null if none can be found.
	 */
	@Nullable
	private BMapFile getMapFileForTile(int tileX, int tileY, byte zoomLevel, boolean allowRetry) {
		String key = getKey(tileX, tileY, zoomLevel);

		L.v("getMapFileForTile", key);

		BMapFile mapFile = null;
		// Lookup, open and lock happen under one lock, so concurrent requests for one tile share
		// one open file.
		synchronized (ML) {
			mapFile = ML.hashMap.get(key);
			if (mapFile == null) {
				try {
					mapFile = openMapFile(key, tileX, tileY, zoomLevel, allowRetry);
				} catch (MapFileException e) {
					L.e("getMapFileForTile failed to open map file", e.getMessage());
					e.printStackTrace();
				}
			}
			if (mapFile != null) {
				// was already open or opened above
				ML.hashMap.put(key, mapFile);
				// Every non-null result is locked, and the caller must call unlockFile.
				lockFile(mapFile);
			}
		}
		return mapFile;
	}

	public void lockFile(@NonNull BMapFile file) {
		synchronized (ML) {
			L.v("lockFile", file.getKey());
			// Remove then add moves the file to the tail, so each file appears once and the order
			// follows recent use.
			ML.fifo.remove(file); // in case the file is already in the list (e.g., retrying)
			ML.fifo.add(file); // and add the file to the end of the fifo

			ML.lockedFiles.add(file);
			L.v("lockFile size= " + ML.lockedFiles.size());
		}
	}

	/**
	 * @param mapFile A file that has been returned by a previous call to getMapFileForTile. The file will be unlocked
	 *            and if there is an outstanding close request the file will be closed.
	 */
	public void unlockFile(@NonNull BMapFile mapFile) {
		synchronized (ML) {
			// A file missing from the fifo was already closed, so there is nothing to release.
			if (!ML.fifo.contains(mapFile)) {
				// The file is already removed due to some failure
				return;
			}

			L.v("unlockFile", mapFile.getKey());

			ML.lockedFiles.remove(mapFile);
			// Closes only when the last of this file's locks has been released.
			if (ML.pendingClose.contains(mapFile)) {
				if (!ML.lockedFiles.contains(mapFile)) {
					L.v("unlockFile closing file", mapFile.getKey());
					mapFile.close();
					ML.pendingClose.remove(mapFile);
				}
			}

			L.v("unlockFile size=" + ML.lockedFiles.size());
		}
	}

	@SuppressLint("DefaultLocale")
	@NonNull
	private static String getKey(int tileX, int tileY, byte zoomLevel) {
		// Example: x=12, y=34, z=8 gives "x12y34z8". This key differs from the temp file name
		// order z, x, y.
		return String.format("x%dy%dz%d", tileX, tileY, zoomLevel);
	}

	/**
	 * In the case the application is started after temp files were written, make sure the housekeeping is done.
	 */
	@SuppressLint("StaticFieldLeak")
	public void loadExistingTempFilesAsync() {
		L.v(">> AsyncTask executeOnExecutor in loadExistingTempFilesAsync");

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void[] params) {
				L.v("<< AsyncTask doInBackground in loadExistingTempFilesAsync");

				// listFiles gives null when the temp directory does not exist.
				File tmpFiles[] = getTempDirectory().listFiles();

				if (tmpFiles == null) {
					L.d("loadExistingTempFilesAsync no tmp files");
					return null;
				}

				// Matches the temp names written by openMapFile, z<zoom>x<x>y<y>.
				Pattern p = Pattern.compile("z([0-9]+)x([0-9]+)y([0-9]+)");

				if (p == null) {
					L.e("loadExistingTempFilesAsync compile FAILED");
					return null;
				}

				for (File f : tmpFiles) {
					Matcher matcher = p.matcher(f.getName());
					if (matcher.find()) {
						// A zoom above 127 or an index beyond int range makes parsing throw, which
						// ends the scan.
						byte zoomLev = Byte.parseByte(matcher.group(1));
						int tileX = Integer.parseInt(matcher.group(2));
						int tileY = Integer.parseInt(matcher.group(3));

						// Opening counts the file in totalSizeOnDisk and the fifo. Unlocking at
						// once leaves it open but free to close.
						BMapFile mapFile = getMapFileForTile(tileX, tileY, zoomLev, false);
						if (mapFile != null) {
							L.d("loadExistingTempFilesAsync match x=" + tileX, "y=" + tileY, "zoom=" + zoomLev, f);
							unlockFile(mapFile);
						} else {
							L.e("loadExistingTempFilesAsync getMapFileForTile FAILED", tileX, tileY, zoomLev);
							if (!f.delete()) {
								L.e("loadExistingTempFilesAsync delete FAILED", f);
							}
						}

					} else {
						L.w("loadExistingTempFilesAsync invalid filename, delete", f);
						if (!f.delete()) {
							L.e("loadExistingTempFilesAsync delete FAILED", f);
						}
					}
				}

				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// ---------------------------------------------------------------------------------------------
	// Private methods
	// ---------------------------------------------------------------------------------------------

	@NonNull
	private File getTempDirectory() {
		File base = BFileManager.get().getMapsFolder();
		File tmp = new File(base, "temp/");
		return tmp;
	}

	@Nullable
	private BMapFile openMapFile(@NonNull String key, int tileX, int tileY, byte zoomLevel, boolean allowRetry)
			throws MapFileException {

		L.d("openMapFile", key);

		File sourceFile = new File(mTileStore.getTilePath(tileX, tileY, zoomLevel));

		// A missing or empty source means no data, and the caller gets null.
		if (!sourceFile.exists() || sourceFile.length() == 0) {
			// no tile available or it has zero length.
			return null;
		}

		BMapFile mapFile = null;

		String filename = sourceFile.getPath();

		// .gz sources are unzipped into the temp directory. A temp file left from earlier is
		// reused without unzipping again.
		if (filename.endsWith(".gz")) {
			// Try unzip the file

			String file = String.format(Locale.getDefault(), "z%dx%dy%d.map", zoomLevel, tileX, tileY);
			if (file == null) {
				L.e("openMapFile could not create tile file name");
				return null;
			}

			File tmpFile = new File(getTempDirectory(), file);

			L.d("openMapFile", sourceFile, " -> ", tmpFile);

			// Space and a fifo slot are reserved before unzipping, so the unzip cannot push usage
			// over the limits.
			if (!tmpFile.exists()) {
				// the temporary file still needs to be created, set up space for it
				long requiredSize = takeSpaceForTempFile(sourceFile);
				// and unzip the file to the temp dir

				L.d("openMapFile unzipping file");

				if (!ZipHelper.expandGZIPFile(sourceFile, tmpFile)) {
					synchronized (ML) {
						ML.totalSizeOnDisk -= requiredSize;
					}
					throw new MapFileException(" Failed to unzip source file." + sourceFile);
				}

				// is the size as expected?
				if (tmpFile.length() != requiredSize) {
					L.w("openMapFile unexpected unzipped file size. was=" + tmpFile.length() + "expected"
							+ requiredSize);

					// Example: 10 MB reserved but 12 MB written adds 2 MB to the total.
					synchronized (ML) {
						long adjust = tmpFile.length() - requiredSize;
						ML.totalSizeOnDisk += adjust;
						L.d("openMapFile totalSizeOnDisk=", ML.totalSizeOnDisk);
					}
				}
				try {
					mapFile = new BMapFile(key, tmpFile, true);
				} catch (MapFileException e) {
					L.w("openMapFile failed to open Mapfile", e);
					// The broken temp file is removed so a later request unzips it again.
					long unzippedLength = tmpFile.length();
					synchronized (ML) {
						ML.totalSizeOnDisk -= unzippedLength;
					}
					if (!tmpFile.delete()) {
						L.w("openMapFile failed to delete non-working Mapfile", tmpFile);
					}
					throw e;
				}

			} else {
				// the unzipped file already exists, make sure that we have it tracked
				L.d("openMapFile already unzipped");

				try {
					mapFile = new BMapFile(key, tmpFile, true);
					synchronized (ML) {
						// An existing temp file was never reserved, so its size is counted only
						// once it opens.
						ML.totalSizeOnDisk += tmpFile.length();
						L.d("openMapFile totalSizeOnDisk=", ML.totalSizeOnDisk);
					}

				} catch (MapFileException e) {
					L.w("openMapFile failed to open Mapfile", e);
					if (!tmpFile.delete()) {
						L.w("openMapFile failed to delete non-working Mapfile", tmpFile);
						// Rethrows only when the delete fails. After a successful delete, mapFile
						// stays null and the retry below can run.
						throw e;
					}
				}

				// the broken temp file was deleted, so it can be unzipped again
				if (allowRetry && mapFile == null) {
					L.d("openMapFile - retrying to open file");
					// Passing false allows one retry at most. The temp file is gone, so this
					// attempt unzips afresh.
					return openMapFile(key, tileX, tileY, zoomLevel, false);
				}
			}

		} else {
			// we have an unzipped file
			L.d("openMapFile - opening on zipped file");
			// A plain source is opened in place and never deleted by closeMapFile.
			mapFile = new BMapFile(key, sourceFile, false);
		}

		return mapFile;
	}

	/**
	 * close the passed file.
	 * 
	 * @param fullyLocked true to also delete the file if it is a temp file.
	 * @return true if the close succeeded or false if it was still locked.
	 */
	private boolean closeMapFile(@NonNull BMapFile file, boolean fullyLocked) {
		L.d("closeMapFile", file.getKey());
		// Polls every 50 ms, up to 100 times, for the file to be unlocked.
		int counter = 0;
		while (true) {
			synchronized (ML) {
				if (!ML.lockedFiles.contains(file)) {
					break;
				}
			}
			counter++;
			L.v("closeMapFile waiting file locked..", counter, file.getKey());
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so callers can still see it.
				Thread.currentThread().interrupt();
			}

			if (counter == 100) {
				// The close has been waiting to have been possible for 5 seconds
				// not possible to close it now.. Break out..
				L.e("closeMapFile failed to close mapfile, still locked!", file.getKey());
				return false;
			}
		}

		synchronized (ML) {
			file.close();

			// Size is subtracted only when the delete succeeds, so a file that could not be
			// deleted stays counted.
			if (file.isTempFile() && fullyLocked) {
				// this file is a temporary file and can/should be deleted
				long length = file.length();
				L.d("closeMapFile deleting temp file size=", length);

				if (!file.getFile().delete()) {
					L.w("closeMapFile failed to delete temp", file);
				} else {
					ML.totalSizeOnDisk -= length;
					L.d("closeMapFile totalSizeOnDisk=", ML.totalSizeOnDisk);
				}
			}

			// Once removed from the fifo and map, the next request reopens the file and a late
			// unlockFile is ignored.
			ML.fifo.remove(file);
			ML.hashMap.remove(file.getKey());

			return true;
		}
	}

	boolean hasSpaceInFIFO() {
		synchronized (ML) {
			boolean hasSpace;
			int maxOpenFiles = 5;
			if (ML.fifo.size() < maxOpenFiles) {
				// we have space for at least one more
				hasSpace = true;
			} else {
				hasSpace = false;
			}
			L.d("hasSpaceInFIFO", hasSpace, "size=", ML.fifo.size());
			return hasSpace;
		}
	}

	/**
	 * @param size in bytes that needs to be available on disk.
	 * @param file the file whose filesystem we should check.
	 * @return true if the using the tempfile manager, will be able to add more files.
	 */
	boolean hasSpaceOnDisk(long size, @NonNull File file) {
		boolean hasSpace;

		synchronized (ML) {
			long tempFileSize = 0;
			// tempFileSize is only logged to compare it against totalSizeOnDisk.
			List<BMapFile> fifoDup = new ArrayList<>(ML.fifo);
			for (BMapFile mapFile : fifoDup) {
				if (mapFile.isTempFile()) {
					tempFileSize += mapFile.length();
				}
			}
			L.d("hasSpaceOnDisk equal=", ML.totalSizeOnDisk == tempFileSize, "totalSizeOnDisk", ML.totalSizeOnDisk,
					"tempFileSize", tempFileSize);

			// Example: 50 MB usable minus 2 MB buffer leaves 48 MB, and 30 MB counted leaves 70 MB
			// virtual. A 40 MB request passes both, since both checks are strictly greater.
			long actualFree = file.getUsableSpace() - DISK_SPACE_BUFFER;
			long virtualFree = MAX_DISK_SPACE - ML.totalSizeOnDisk;
			boolean hasSpaceActual = actualFree > size;
			boolean hasSpaceVirtual = virtualFree > size;

			hasSpace = hasSpaceVirtual && hasSpaceActual;
			L.d("hasSpaceOnDisk size=", size, hasSpace, "actual=", actualFree, hasSpaceActual, "virtual=",
					virtualFree, hasSpaceVirtual);
		}

		return hasSpace;
	}

	/**
	 * There is a maximum number of files we can have open at the same time. This function will ensure that we take a
	 * spot in the queue prior to unzipping another file. If there are no spots available the first unlocked file
	 * will be closed and the tempfile deleted.
	 * 
	 * @return the size requested.
	 */
	private long takeSpaceForTempFile(@NonNull File zipFile) throws MapFileException {
		// Size of the unzipped content, taken from the gzip file before locking.
		long requestedSize = ZipHelper.getGZIPFileSize(zipFile);

		L.d("takeSpaceForTempFile: " + requestedSize);

		synchronized (ML) {
			// can we fulfill both the size and the number of files requirement
			while (!hasSpaceInFIFO() || !hasSpaceOnDisk(requestedSize, zipFile)) {

				// With nothing open and still no room, no close can help, so this throws rather
				// than looping.
				if (ML.fifo.size() == 0) {
					// we have a problem. the fifo is empty... but can't find anyone available to close
					throw new MapFileException("Could not make space to open file!");
				}

				// go through all mapfiles and find one that is not in use and close that.
				boolean closed = false;
				for (BMapFile mapFile : ML.fifo) {
					// Walks from the least recently locked file. The break is needed because
					// closeMapFile removes from the fifo being iterated.
					if (!ML.lockedFiles.contains(mapFile) && closeMapFile(mapFile, true)) {
						// a file was closed. We can now exit because we have at least one file free
						closed = true;
						break;
					}
				}
				if (!closed) {
					throw new MapFileException("Could not make space to open file!");
				}
			}

			// now we have space to add one more
			ML.totalSizeOnDisk += requestedSize;
			L.d("takeSpaceForTempFile totalSizeOnDisk=", ML.totalSizeOnDisk);

			return requestedSize;
		}
	}

	@NonNull
	public BMapTileSetStatus getTileSetStatus(@NonNull BMapTileSet tileSet) {
		Set<BMapTileCoordinate> tiles = tileSet.getTileCoordinates();
		// total counts the set's coordinates, and found counts those whose source file exists.
		int total = tiles.size();
		int found = 0;
		for (BMapTileCoordinate tile : tiles) {
			if (hasTileFile(tile.getX(), tile.getY(), tileSet.getZoom())) {
				found++;
			}
		}
		return new BMapTileSetStatus(total, found);

	}

	@NonNull
	public BMapTileSetStatus getTilePackStatus(@NonNull BMapTilePack tilePack) {
		ReadOnlyArray<BMapTileSet> tileSets = tilePack.getTileSets();
		int total = 0;
		int found = 0;
		// Sums over the sets, so a tile in two sets is counted twice.
		int size = tileSets.size();
		for (int i = 0; i < size; i++) {
			BMapTileSet tileSet = tileSets.getNonNull(i);
			BMapTileSetStatus tileSetStatus = getTileSetStatus(tileSet);
			found += tileSetStatus.found;
			total += tileSetStatus.total;
		}
		return new BMapTileSetStatus(total, found);
	}

	public static class BMapTileSetStatus {

		public final int total;
		public final int found;

		public BMapTileSetStatus(int total, int found) {
			this.total = total;
			this.found = found;
		}

		@Override
		public String toString() {
			return "BMapTileSetStatus [total=" + total + " found=" + found + "]";
		}

	}

	// ---------------------------------------------------------------------------------------------
	// Statics
	// ---------------------------------------------------------------------------------------------

	private static final int MAX_DISK_SPACE = 100 * 1024 * 1024; // in bytes I.e., 100 MB

	/**
	 * Kept free on the filesystem in addition to each requested size.
	 */
	static final long DISK_SPACE_BUFFER = 2 * 1024 * 1024; // in bytes I.e., 2 MB

	private static final int MAX_OPEN_FILES = 5;

}
