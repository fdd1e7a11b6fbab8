/*
 * Loads a tree of map tile packs from a JSON document and indexes it for lookup. loadMapPackSync,
 * or loadMapPackAsync on AsyncTask's thread pool, opens the data stream, preferring a file from
 * StdFileManager over a bundled asset. It parses the stream with JsonHelper and passes the result
 * to fromJson, which builds the tree with BMapTilePack.fromJson. The constructor then walks the
 * tree once, filling one map keyed by '>'-joined name path and one keyed by id.
 * getMapTileCoordinate separately turns a location into a tile coordinate.
 */
package com.ralrevio.boltcommon.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.SparseIntArray;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.support.database.StdFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BMapPack {
    
    @NonNull
    private static final String TAG = "BMapPack";
    
    @NonNull
    private final Map<String,BMapTilePack> mTilePacksByName = new HashMap<>();
    
    @SuppressLint("UseSparseArrays") 
    @NonNull
    private final Map<Long,BMapTilePack> mTilePacksById = new HashMap<>();
    
    @NonNull
    private final ReadOnlyArray<BMapTilePack> mTilePacks;

    private final int mVersion;

    private BMapPack(int version, @NonNull List<BMapTilePack> children) {
        mVersion = version;
        mTilePacks = new ReadOnlyArray<>(children);
        // Only the top-level list is kept as a field. Nested packs stay reachable through the two
        // maps or through each pack's children.
        indexTilePacks(mTilePacks, mTilePacksByName, mTilePacksById, null);
    }
    
    // Returns the set of all TilePacks
    @NonNull 
    public ReadOnlyArray<BMapTilePack> getAllTilePacks() {
        // Built from the id map, so the result includes nested packs, holds one pack per distinct
        // id, and follows HashMap order rather than tree order.
        return new ReadOnlyArray<BMapTilePack> (mTilePacksById.values());
    }
    
    // Returns the TilePack with the given id
    @Nullable 
    public BMapTilePack getTilePack(long id) {
        return mTilePacksById.get(id);
    }
    
    // Returns the set of top level TilePack in a tree
    @NonNull 
    public ReadOnlyArray<BMapTilePack> getTilePacks() {
        return mTilePacks;
    }
    
    @NonNull 
    public List<BMapTilePack> getTilePacksContainingCoordinate(int x, int y) {
        List<BMapTilePack> tilePacks = new ArrayList<>();
        // Only the top-level packs are visited here. The result is whatever each one's own
        // getTilePacksContainingCoordinate returns, concatenated in top-level order.
        for (int i = 0, size = mTilePacks.size() ; i < size ; ++i) {
            BMapTilePack tilePack = mTilePacks.getNonNull(i);
            tilePacks.addAll(tilePack.getTilePacksContainingCoordinate(x, y));
        }
        return tilePacks;
    }
    
    public int getVersion() {
        return mVersion;
    }

    @Override
    public String toString() {
        // The "packs" figure counts name paths across the whole tree, not just top-level packs.
        return "BMapPack [version=" + mVersion + " packs=" + mTilePacksByName.size() + "]";
    }

    @NonNull
    @WorkerThread
    public static BMapPack fromJson(@NonNull JSONObject data, @Nullable SparseIntArray versions) throws JSONException {
        ThreadChecker.assertWorker();
        
        // The version defaults to 1 when "version" is absent or cannot be read as an int, since
        // that JSONException is swallowed.
        int version = 1;
        
        try {
            if (data.has("version")) {
                version = data.getInt("version");
            }
        } catch (JSONException ignore) {}
        
        // If this config file is present, it overrides any version from the JSON with 50.
        if (StdFileManager.isSdCfgFileExists("cfg_BMapPack_Version50")) {
            Log.w(TAG, "fromJson cfg_BMapPack_Version50");
            version = 50;
        }
        
        // Unlike version, a missing tile_packs array fails the whole load. getJSONArray throws
        // JSONException, which loadMapPackSync turns into a null result.
        JSONArray jsonPacks = data.getJSONArray("tile_packs");
        if (jsonPacks == null) {
            throw new JSONException("tile_packs not found");
        } else {
            List<BMapTilePack> tilePacks = BMapTilePack.fromJson(jsonPacks, versions);
            return new BMapPack(version, tilePacks);
        }
    }
    
    @NonNull
    public static BMapTileCoordinate getMapTileCoordinate(@NonNull Location location) {
        double scale = 1 << 8; // 256
        // This is the Web Mercator tile formula at zoom 8. For longitude 0 and latitude 0, x =
        // floor(180 / 360 * 256) = 128 and y = floor((1 - ln(0 + 1) / π) / 2 * 256) = 128.
        int x = (int) Math.floor((location.getLongitude() + 180) / 360 * scale);
        int y = (int) Math.floor((1 - Math.log(Math.tan(location.getLatitude() * Math.PI / 180) + 1 / Math.cos(location.getLatitude() * Math.PI / 180)) / Math.PI) / 2 * scale);
        return new BMapTileCoordinate(x,y);
    }
    
    public interface BMapPackCallback {
        void onComplete(@Nullable BMapPack bMapPack);
    }
    
    @SuppressLint("StaticFieldLeak")
    public static void loadMapPackAsync(
            @NonNull final Context context, 
            @Nullable final SparseIntArray tilePackVersions,
            @NonNull final BMapPackCallback callback) {
        
        // doInBackground runs on THREAD_POOL_EXECUTOR, which satisfies the worker check in
        // loadMapPackSync. onPostExecute hands the result to the callback on the main thread, and
        // the result is null on any failure.
        new AsyncTask<Void,Void,BMapPack>() {
            @Override
            @Nullable
            protected BMapPack doInBackground(Void... voids) {
                return loadMapPackSync(context, tilePackVersions);
            }

            @Override
            protected void onPostExecute(@Nullable BMapPack bMapPack) {
                callback.onComplete(bMapPack);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    @Nullable
    @WorkerThread
    public static BMapPack loadMapPackSync(@NonNull Context context, @Nullable SparseIntArray versions) {
        ThreadChecker.assertWorker();
        
        // Each failing step below logs and returns null instead of throwing. The elapsed time is
        // logged only on success.
        long ms = TimePeriod.upTimeMs();
        
        InputStream is = getMapPackDataFileStream(context);
        if (is == null) {
            Log.e(TAG, "loadMapPackSync getMapPackDataFileStream FAILED");
            return null;
        }
        
        JSONObject data = JsonHelper.fromStream(is, true);
        if (data == null) {
            Log.e(TAG, "loadMapPackSync JsonHelper.fromStream FAILED");
            return null;
        }
        
        try {
            BMapPack bMapPack = BMapPack.fromJson(data, versions);
            Log.v(TAG, "loadMapPackSync took", TimePeriod.upTimeElapsed(ms), "ms");
            return bMapPack;
        } catch (JSONException e) {
            Log.e(TAG, "loadMapPackSync JSONException", e);
            e.printStackTrace();
            return null;
        }
    }
    
    @Nullable
    private static InputStream getMapPackDataFileStream(@NonNull Context context) {
        // An existing file from StdFileManager takes precedence. If it is absent or cannot be
        // opened, the bundled asset maps/mappack-gzip.json is tried, and null is returned if that
        // also fails.
        File extFile = StdFileManager.get().getMapPackDataFile();
        if (extFile != null && extFile.exists()) {
            try {
                return new FileInputStream(extFile);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "getMapPackDataFileStream FileNotFoundException", e);
                e.printStackTrace();
            }
        }

        if (context.getAssets() != null) {
            try {
                return context.getAssets().open("maps/mappack-gzip.json");
            } catch (IOException e) {
                Log.e(TAG, "getMapPackDataFileStream IOException", e);
                e.printStackTrace();
            }
        }
        
        return null;
    }
    
    private static void indexTilePacks(
            @NonNull ReadOnlyArray<BMapTilePack> tilePacks,
            @NonNull Map<String,BMapTilePack> byName, 
            @NonNull Map<Long,BMapTilePack> byId, 
            @Nullable String parentPath) {
        
        for (int i = 0, size = tilePacks.size() ; i < size ; ++i) {
            BMapTilePack tilePack = tilePacks.getNonNull(i);
            // Keys join ancestor names with '>', so a top-level pack "A" with child "B" is stored
            // as "A" and "A>B". A repeated path or id replaces the earlier entry, and each parent
            // is indexed before its children.
            String path = (parentPath != null ? parentPath + ">" : "") + tilePack.getName();
            byName.put(path, tilePack);
            byId.put(tilePack.getId(), tilePack);
            indexTilePacks(tilePack.getChildren(), byName, byId, path);
        }
    }
}
