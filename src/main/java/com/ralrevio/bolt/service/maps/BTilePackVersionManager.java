package com.ralrevio.bolt.service.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.SparseIntArray;

import com.ralrevio.bolt.service.sys.BFileManager;
import com.ralrevio.boltcommon.maps.BMapPack;
import com.ralrevio.boltcommon.maps.BMapTilePack;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.maps.mapsforge.reader.BMapFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks which tile packs are installed and at which version, keeping the map in memory and
 * persisting it as JSON in the maps folder.
 */
public class BTilePackVersionManager {

    /**
     * All reads and writes of installedTilePackVersions should hold this object's monitor. The map
     * stays null until loadVersionFileSync runs.
     */
    private static class MustLock {

        /**
         * Maps a tile pack id to a tile pack version.
         * <p>
         * This data is persisted in the maps folder as tilepack-versions.json.
         */
        @Nullable
        SparseIntArray installedTilePackVersions = null;
    }

    @NonNull
    private static final String TILE_PACK_VERSION_FILE_NAME = "tilepack-versions.json";

    @NonNull
    private static final Logger log = new Logger("BTilePackVersionManager");

    //
    // Data
    //

    @NonNull
    private final MustLock lock = new MustLock();

    @NonNull
    private final Context mContext;

    public BTilePackVersionManager(@NonNull Context context) {
        mContext = context;
    }

    /**
     * The in-memory map is cleared but left non-null, so later puts still work. With the file
     * deleted, the next load falls back to shared prefs or a scan.
     */
    public void clearTilePackVersionData() {
        synchronized (lock) {
            if (lock.installedTilePackVersions != null) {
                lock.installedTilePackVersions.clear();
            }
            File file = getTilePackVersionMapFile();
            if (!file.delete()) {
                log.e("clearTilePackVersionData delete FAILED", file);
            }
        }
    }

    /**
     * @return the TilePackVersion data.
     */
    @Nullable
    public SparseIntArray getInstalledTilePackVersions() {
        // This returns a copy taken under the lock, and is null before loadVersionFileSync.
        // Changes made through it are not saved.
        synchronized (lock) {
            return lock.installedTilePackVersions == null ? null : lock.installedTilePackVersions.clone();
        }
    }

    /**
     * Check if a map has been downloaded and installed on the FS.
     */
    public boolean isTilePackInstalled(long tilePackId) {
        synchronized (lock) {
            if (lock.installedTilePackVersions == null) {
                log.e("isTilePackInstalled no versions");
                return false;
            }
            int index = lock.installedTilePackVersions.get((int) tilePackId, -1);
            return index != -1;
        }
    }

    /**
     * Before loadVersionFileSync has run, the put is dropped and nothing is saved.
     */
    public void putTilePackVersion(int tilePackId, int version) {
        synchronized (lock) {
            if (lock.installedTilePackVersions == null) {
                log.e("putTilePackVersion no versions", tilePackId, version);
                return;
            }
            log.v("putTilePackVersion", tilePackId, version);
            lock.installedTilePackVersions.put(tilePackId, version);
            saveVersionFileAsync();
        }
    }

    /**
     * Remove an entry in the version map.
     *
     * @return true if entry was removed
     */
    public boolean removeTilePackVersion(int tilePackId) {
        synchronized (lock) {
            if (lock.installedTilePackVersions == null) {
                log.e("removeTilePackVersion no versions");
                return false;
            }
            int index = lock.installedTilePackVersions.indexOfKey(tilePackId);
            boolean removed = false;
            if (index >= 0) {
                lock.installedTilePackVersions.removeAt(index);
                removed = true;
            }
            // The file is rewritten only when an entry was actually removed.
            if (removed) {
                saveVersionFileAsync();
            }
            return removed;
        }
    }

    /**
     * @return the JSONArray persisted to SharedPreferences.
     */
    @Nullable
    private JSONArray getTilePacksV1() {
        try {
            String key = "tile_packs";
            // "none" stands for the key being absent. Mode 0 is a private preferences file.
            SharedPreferences mPrefs = mContext.getSharedPreferences("BMapManager", 0);
            String temp = mPrefs.getString(key, "none");
            if (!temp.equals("none")) {
                return new JSONArray(temp);
            } else {
                log.w("getTilePacksV1 tile_packs not found");
            }
        } catch (JSONException e) {
            log.e("getTilePacksV1 JSONException", e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Load the tile pack version file containing a mapping of tile pack ids to tile pack versions.
     * <p>
     * Version 1 of the file is stored in SharedPreferences.
     * <p>
     * Version 2 of the file is stored on the FS under the MAPS directory.
     * <p>
     * <ol>
     * <li>Load from the FS if possible.</li>
     * <li>Else, assume version 1 and load from shared prefs.</li>
     * <li>Else, scan all installed tile packs to build the map.</li>
     * <li>If not found on the FS, save found packs to the new location.</li>
     * </ol>
     * <p>
     * Must be called on a background thread. Blocks until installedTilePackVersions is set.
     */
    @NonNull
    public SparseIntArray loadVersionFileSync() {
        // The slow decode and scan run outside the lock, which is held only to publish the result.
        long nowMs = TimePeriod.upTimeMs();
        boolean save = false;

        File file = getTilePackVersionMapFile();
        SparseIntArray version_map = decodeTilePackVersions(file);
        if (version_map == null) {
            log.i("loadVersionFileSync decodeTilePackVersions failed", file, "load V1");
            JSONArray jsonArray = getTilePacksV1();
            if (jsonArray != null) {
                log.v("loadVersionFileSync getTilePacksV1 OK");
                save = true;
                int length = jsonArray.length();
                version_map = new SparseIntArray(length);
                try {
                    for (int i = 0; i < length; ++i) {
                        int tilePackId = jsonArray.getInt(i);
                        // Version 1 data stored only ids, so every id gets version 1. If one entry
                        // fails to parse, the ids read before it are kept.
                        version_map.put(tilePackId, 1); // assume version 1
                    }
                } catch (JSONException e) {
                    log.e("loadVersionFileAsync JSONException", e);
                    e.printStackTrace();
                }
            } else {
                log.i("loadVersionFileSync getTilePacksV1 FAILED");
            }
        }

        if (version_map == null) {
            log.w("loadVersionFileSync no versions, scanning tile packs from FS");
            // This never returns null, so the method always ends with a non-null map.
            version_map = scanTilePacksSync();
            save = true;
        }

        synchronized (lock) {
            lock.installedTilePackVersions = version_map;

            // The save must come after the map is published, since saveVersionFileAsync reads the
            // field and returns early while it is null.
            if (save) {
                saveVersionFileAsync();
            }
        }

        log.v("loadVersionFileSync took", TimePeriod.upTimeElapsedMs(nowMs), "ms",
                version_map.size(), "versions");

        return version_map;
    }

    /**
     * Save the tile pack version file.
     * <p>
     * The potentially slow file save is performed asynchronously.
     *
     * @see #loadVersionFileSync()
     */
    @SuppressLint("StaticFieldLeak")
    private void saveVersionFileAsync() {
        final SparseIntArray versionData;

        // The map is cloned under the lock so the background writer works on a snapshot that later
        // puts and removes cannot change.
        synchronized (lock) {
            if (lock.installedTilePackVersions == null) {
                log.e("saveVersionFileAsync no versions");
                return;
            }
            versionData = lock.installedTilePackVersions.clone();
        }

        log.v(">> AsyncTask executeOnExecutor in saveVersionFileAsync");

        AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {

            @Nullable
            @Override
            protected Void doInBackground(Void... params) {
                log.v("<< AsyncTask doInBackground in saveVersionFileAsync");

                // Generate the JSON data
                JSONArray jsonArray = new JSONArray();
                // The file holds an array of single-key objects, e.g. ids 12 and 40 at versions 3
                // and 1 give [{"12":3},{"40":1}].
                int size = versionData.size();
                for (int i = 0; i < size; ++i) {
                    JSONObject jsonObject = new JSONObject();
                    int tilePackId = versionData.keyAt(i);
                    int tilePackVersion = versionData.valueAt(i);
                    try {
                        String key = "" + tilePackId;
                        jsonObject.put(key, tilePackVersion);
                    } catch (JSONException e) {
                        log.e("saveVersionFileAsync JSONException", e);
                        e.printStackTrace();
                    }
                    jsonArray.put(jsonObject);
                }

                // Write out the JSON to the file
                FileWriter fw = null;
                try {
                    String text = jsonArray.toString();
                    log.v("saveVersionFileAsync", text.length(), "in-memory string");
                    File file = getTilePackVersionMapFile();
                    fw = new FileWriter(file);
                    fw.write(text);
                    fw.close();
                } catch (IOException e) {
                    log.e("saveVersionFileAsync IOException", e);
                    e.printStackTrace();
                } finally {
                    if (fw != null) {
                        try {
                            fw.close();
                        } catch (IOException e) {
                        }
                    }
                }

                return null;
            }
        };
        at.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Load the map of tileids to versions from the FS.
     *
     * @return a SparseIntArray mapping tile pack ids to tile pack versions, or null if data was
     * not present.
     */
    @Nullable
    @WorkerThread
    private static SparseIntArray decodeTilePackVersions(@NonNull File file) {
        ThreadChecker.assertWorker();

        long nowMs = TimePeriod.upTimeMs();

        SparseIntArray version_map = null;

        if (!file.exists()) {
            log.i("decodeTilePackVersions no tile pack version file", file);
            return null;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            int size = fis.available();
            // Fewer than two bytes are treated as no data. An empty array "[]" is 2 bytes and
            // decodes to an empty map.
            if (size < 2) {
                return null;
            }
            byte[] buffer = new byte[size];
            if (fis.read(buffer) < 2) {
                return null;
            }
            String utf = new String(buffer, Charset.defaultCharset());

            JSONArray jsonArray = new JSONArray(utf);
            int length = jsonArray.length();
            version_map = new SparseIntArray(length);
            for (int j = 0; j < length; ++j) {
                JSONObject jsonObject = jsonArray.getJSONObject(j);
                if (jsonObject == null)
                    continue;
                Iterator<String> it = jsonObject.keys();
                if (it == null)
                    continue;
                // Only the first key of each object is read, matching the one-key-per-object
                // format written by saveVersionFileAsync.
                String key = it.next();
                if (key == null)
                    continue;
                // A non-numeric key throws NumberFormatException, which none of the catch clauses
                // below handle.
                int tilePackId = Integer.parseInt(key);
                int tilePackVersion = jsonObject.getInt(key);
                version_map.put(tilePackId, tilePackVersion);
            }
        } catch (FileNotFoundException e) {
            log.i("decodeTilePackVersions FileNotFoundException", e);
        } catch (JSONException e) {
            log.e("decodeTilePackVersions JSONException", e);
            e.printStackTrace();
            // A partially decoded map is discarded
            version_map = null;
        } catch (IOException e) {
            log.e("decodeTilePackVersions IOException", e);
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }

        log.v("decodeTilePackVersions took", TimePeriod.upTimeElapsedMs(nowMs), "ms");

        return version_map;
    }

    @NonNull
    private static File getTilePackVersionMapFile() {
        File parent = BFileManager.get().getMapsFolder();
        return new File(parent, TILE_PACK_VERSION_FILE_NAME);
    }

    /**
     * Scan installed tile packs and build a map of their ids to versions.
     * <p>
     * Must be called on a background thread.
     */
    @NonNull
    @WorkerThread
    private SparseIntArray scanTilePacksSync() {
        ThreadChecker.assertWorker();

        long nowMs = TimePeriod.upTimeMs();

        BMapPack rootPack = BMapPack.loadMapPackSync(mContext, null);
        if (rootPack == null) {
            log.w("scanTilePacksSync loadMapPackSync FAILED");
            return new SparseIntArray();
        }

        ReadOnlyArray<BMapTilePack> children = rootPack.getAllTilePacks();

        SparseIntArray map = new SparseIntArray();
        BMapFileManager m = BMapManager.get().getMapFileManager();

        int size = children.size();
        for (int i = 0; i < size; ++i) {
            BMapTilePack pack = children.getNonNull(i);

            // Only leaf packs count. A parent pack's id is never recorded.
            if (pack.getChildren().size() == 0) {

                long tilePackId = pack.getId();
                String description = pack.getName();
                BMapFileManager.BMapTileSetStatus status = m.getTilePackStatus(pack);

                // A pack counts as installed only when every one of its tiles is present on the
                // FS.
                if (status.found == status.total) {
                    log.d("scanTilePacksSync saving", tilePackId, description);
                    map.put((int) tilePackId, 1); // assume version 1
                } else {
                    log.d("scanTilePacksSync not found", tilePackId, description);
                }
            }
        }

        log.v("scanTilePacksSync took", TimePeriod.upTimeElapsed(nowMs), "ms");

        return map;
    }
}
