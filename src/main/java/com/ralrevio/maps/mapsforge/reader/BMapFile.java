package com.ralrevio.maps.mapsforge.reader;

import android.support.annotation.NonNull;

import java.io.File;

import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;

/**
 * Extension of {@link MapFile} to add tracking.
 */
public class BMapFile extends MapFile {

	/**
	 * The actual file on the file system. c.f. super class
	 */
	private final File mFile;

	/**
	 * Used as the key in the manager hash map to find or remove the map from the hash map during close.
	 */
	private final String mKey;

	/**
	 * If this file is a temp (unzipped file) this will be true
	 */
	private final boolean mIsTempFile;

	/**
	 * super opens the map file and throws MapFileException if it cannot be read. isTempFile marks
	 * unzipped copies that the manager may delete.
	 */
	BMapFile(@NonNull String key, @NonNull File file, boolean isTempFile) throws MapFileException {
		super(file);
		mFile = file;
		mKey = key;
		mIsTempFile = isTempFile;
	}

	@Override
	public void close() {
		super.close();
	}

	public String getKey() {
		return mKey;
	}

	public boolean isTempFile() {
		return mIsTempFile;
	}

	/**
	 * Reads the current size from disk, so it gives 0 once the file is deleted.
	 */
	public long length() {
		return mFile.length();
	}

	@NonNull
	public File getFile() {
		return mFile;
	}

}
