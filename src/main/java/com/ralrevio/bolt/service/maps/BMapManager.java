/*
 * Coordinates offline map data for the service: the tile pack catalogue (the map pack), the
 * per-tile map files on disk, user and world map files, the tile render caches, and the device
 * location used to draw and store map position. The map pack is loaded in the background once all
 * managers have started, and it is replaced when a newer pack file is downloaded; tile pack
 * download, delete and status calls all resolve IDs against it, so they do nothing while it is
 * absent. Tile downloads go through a download manager that shares one tile store with the file
 * manager, so downloaded files land where the map reader looks. Its callbacks record installed
 * versions, purge caches, send local broadcasts and keep a Wi-Fi wake lock held only while
 * downloads are queued. Mutable state shared between the UI thread, background tasks and the poll
 * loop lives in one object and is only touched while synchronized on it.
 */
package com.ralrevio.bolt.service.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.SparseIntArray;

import com.ralrevio.bolt.service.routes.BRouteManager;
import com.ralrevio.bolt.service.sys.BFileManager;
import com.ralrevio.bolt.service.wifi.BWifiManager;
import com.ralrevio.bolt.service.wifi.BWifiWakeLock;
import com.ralrevio.boltcommon.maps.BMapPack;
import com.ralrevio.boltcommon.maps.BMapPackFileDownloader;
import com.ralrevio.boltcommon.maps.BMapTileCoordinate;
import com.ralrevio.boltcommon.maps.BMapTilePack;
import com.ralrevio.boltcommon.maps.BMapTileSet;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.intents.WifiIntentListener;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.net.NetworkChecker;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.common.util.Convert;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.maps.mapsforge.Utils;
import com.ralrevio.maps.mapsforge.graphics.BMapRenderTheme;
import com.ralrevio.maps.mapsforge.io.BMapDownloadManager;
import com.ralrevio.maps.mapsforge.reader.BMapDataStore;
import com.ralrevio.maps.mapsforge.reader.BMapFileManager;
import com.ralrevio.maps.mapsforge.tile.BMapTileStore;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.stdsensors.StdLocation;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdValue;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.layer.cache.FileSystemTileCache;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.cache.TwoLevelTileCache;
import org.mapsforge.map.model.Model;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.core.util.Parameters;
import org.mapsforge.map.rendertheme.XmlRenderTheme;

/**
 * Each public operation that changes map data ends by purging the affected tile cache and
 * broadcasting a change, so map views redraw from the new files instead of stale cached bitmaps.
 */
public class BMapManager extends StdManager {

    @NonNull
    private static final Logger L = new Logger("BMapManager");

    /**
     * The route and GPS value definitions below are the two location sources; getLocation reads
     * the route set in navigator mode and the GPS set otherwise.
     */
    @NonNull
    private static final CruxDefn LAT_GPS = CruxDefn.current(CruxDataType.LAT_GPS);

    @NonNull
    private static final CruxDefn LON_GPS = CruxDefn.current(CruxDataType.LON_GPS);

    @NonNull
    private static final CruxDefn HEADING_GPS = CruxDefn.current(CruxDataType.HEADING_GPS);

    @NonNull
    private static final CruxDefn LAT_ROUTE = CruxDefn.current(CruxDataType.LAT_ROUTE);

    @NonNull
    private static final CruxDefn LON_ROUTE = CruxDefn.current(CruxDataType.LON_ROUTE);

    @NonNull
    private static final CruxDefn HEADING_ROUTE = CruxDefn.current(CruxDataType.HEADING_ROUTE);

    /**
     * Kept free on the maps volume: 1024 * 1024 * 200 = 209,715,200 bytes are subtracted from both
     * usable and total space before they are reported.
     */
    private static final long MAPS_DIR_SPACE_BUFFER = 1024 * 1024 * 200; // 200 MB

    /**
     * Local-broadcast receiver that subclasses extend to hear about tile pack status and map data
     * changes; the static notify methods are the only senders in this code.
     */
    public static class Listener extends LocalIntentListener {

        private static final String PREFIX = "BMapManager.";

        private static final String MAP_TILE_PACK_STATUS_CHANGED = PREFIX + "MAP_TILE_PACK_STATUS_CHANGED";

        private static final String MAP_DATA_CHANGED = PREFIX + "MAP_DATA_CHANGED";

        /**
         * Receives the ID the sender put in the intent; -1 stands for the around-me pack, and 0 is
         * what arrives if the extra is absent.
         */
        protected void onMapTilePackStatusChanged(long tileId) {
            // Optional Override
        }

        protected void onMapDataChanged() {
            // Optional Override
        }

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            switch (action) {

                case MAP_TILE_PACK_STATUS_CHANGED:
                    long tileId = intent.getLongExtra("tileId", 0);
                    onMapTilePackStatusChanged(tileId);
                    break;

                case MAP_DATA_CHANGED:
                    onMapDataChanged();
                    break;
            }
        }

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(MAP_DATA_CHANGED);
            filter.addAction(MAP_TILE_PACK_STATUS_CHANGED);
        }

        /**
         * Sent for every queue, progress, completion, failure, cancel and delete step of a pack,
         * so a listener may get several calls for one user action.
         */
        public static void notifyMapTilePackStatusChanged(@NonNull Context context, long tileId) {
            Intent intent = new Intent(MAP_TILE_PACK_STATUS_CHANGED);
            intent.putExtra("tileId", tileId);
            sendLocalBroadcast(context, intent);
        }

        /**
         * Tells views that the renderable map data or the map pack itself changed and caches were
         * purged.
         */
        public static void notifyMapDataChanged(@NonNull Context context) {
            sendLocalBroadcast(context, new Intent(MAP_DATA_CHANGED));
        }
    }

    /**
     * All fields here are read and written only inside synchronized (ML) blocks, which makes these
     * compound check-then-create steps atomic across threads.
     */
    private static class MustLock {

        @Nullable
        BMapPack mapPack;

        /**
         * True from the start of loadMapPackAsync until its result is stored; getTilePackStatus
         * reports status 5 for every pack during that time.
         */
        boolean mapPackLoading;

        /**
         * Set the first time checkDownloadMapPack gets past its network and map pack checks, so
         * the server is asked for a newer pack at most once per manager lifetime.
         */
        boolean mapPackUpdateChecked = false;

        /**
         * In-memory copy of the location persisted in preferences; loaded lazily and compared
         * against in onPoll to throttle writes.
         */
        @Nullable
        StdLocation lastSavedLocation;

        /**
         * The last position accepted by onPoll; new fixes closer than 10 m to it are ignored.
         */
        GeoLocation lastGeoLocation;

        /**
         * Tile caches keyed by "boltmaps", "usermaps" and "worldmap"; each is created once on
         * first request and then reused.
         */
        @NonNull
        final Map<String, TileCache> tileCacheMap = new HashMap<>();

        /**
         * Data stores under the same three keys; the "usermaps" entry is removed by deleteMapFile
         * so it gets rebuilt from the remaining files.
         */
        @NonNull
        final Map<String, MapDataStore> mapDatStoreMap = new HashMap<>();
    }

    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private final BTilePackVersionManager mTilePackVersionManager;

    @NonNull
    private final BMapTileStore mLocalTileStore;

    @NonNull
    private final BMapDownloadManager mMapDownloadManager;

    @NonNull
    private final BMapFileManager mMapFileManager;

    @NonNull
    private final BMapPackFileDownloader mBMapPackFileDownloader = new BMapPackFileDownloader() {
        // Called when a newer map pack file has been fetched; the reload pairs the new catalogue
        // with the tile pack versions already recorded as installed.
        @Override
        protected void onNewMapPackFileDownloaded(int version) {
            L.d("<< BMapPackFileDownloader onNewMapPackFileDownloaded", version);

            // Reload the map pack with the currently installed tile pack versions
            L.v(">> BMapPack loadMapPackAsync in onNewMapPackFileDownloaded");
            SparseIntArray installedTilePackVersions = mTilePackVersionManager.getInstalledTilePackVersions();
            BMapPack.loadMapPackAsync(getContext(), installedTilePackVersions, new BMapPack.BMapPackCallback() {
                @Override
                public void onComplete(@Nullable BMapPack mapPack) {
                    L.v("<< BMapPack loadMapPackAsync onComplete in onNewMapPackFileDownloaded");
                    // Only the pack reference is swapped, under the lock, so callers of getMapPack
                    // see either the old or the new pack and never a partial one.
                    synchronized (ML) {
                        ML.mapPack = mapPack;
                    }
                }
            });
        }
    };

    @NonNull
    private final BMapDownloadManager.Parent mBDownloadManagerParent = new BMapDownloadManager.Parent() {
        @Override
        public int getMapPackVersion() {
            // Delegates to the manager, which reports 1 while no map pack is loaded.
            return BMapManager.this.getMapPackVersion();
        }

        @Override
        public void onDownloadStarted(@NonNull Tile tile, long tilePackId) {
            L.d("<< BMapDownloadManager onDownloadStarted", tile, tilePackId);
        }

        @Override
        public void onDownloadComplete(@NonNull Tile tile, long tilePackId) {
            L.d("<< BMapDownloadManager onDownloadComplete", tile, tilePackId);
            // Per-tile completion and failure both fire a status change so progress percentages
            // shown for the pack refresh.
            Listener.notifyMapTilePackStatusChanged(getContext(), tilePackId);
        }

        @Override
        public void onDownloadFailed(@NonNull Tile tile, long tilePackId) {
            L.d("<< BMapDownloadManager onDownloadFailed", tile, tilePackId);
            Listener.notifyMapTilePackStatusChanged(getContext(), tilePackId);
        }

        @Override
        public void onDownloadTilePackStarted(@NonNull BMapTilePack tilePack) {
            L.d("<< BMapDownloadManager onDownloadTilePackStarted", tilePack);
            Listener.notifyMapTilePackStatusChanged(getContext(), tilePack.getId());
        }

        @Override
        public void onDownloadTilePackComplete(@NonNull BMapTilePack tilePack, boolean success) {
            L.de(success, "<< BMapDownloadManager onDownloadTilePackComplete", tilePack, ToString.ok(success));

            // Only a fully successful pack is stamped with the current map pack version and
            // recorded as installed; a failed pack keeps whatever version record it had.
            if (success) {
                BMapPack mapPack = getMapPack();

                if (mapPack != null) {
                    int v = mapPack.getVersion();
                    L.d("onDownloadTilePackComplete updating", tilePack, "to version", v);
                    tilePack.setVersion(v);
                    // The version manager is keyed by int, so the long pack ID is narrowed here
                    // and in every other version-manager call.
                    mTilePackVersionManager.putTilePackVersion((int) tilePack.getId(), v);
                } else {
                    L.e("onDownloadTilePackComplete no mapPack");
                }
            }

            // Purged whether or not the download succeeded, because tiles received before a
            // failure are already on disk and must replace cached renders.
            getMapTileCache().purge();

            Context context = getContext();
            Listener.notifyMapTilePackStatusChanged(context, tilePack.getId());
            Listener.notifyMapDataChanged(context);

            // The finished pack may have emptied the queue, in which case this releases the maps
            // wake lock.
            updateWifiLock();
        }
    };

    @NonNull
    @SuppressWarnings("FieldCanBeLocal")
    private final StdSessionManager.Listener mSessionManagerListener = new StdSessionManager.Listener() {
        @Override
        protected void onSessionEvent(@NonNull StdWorkoutId stdWorkoutId, @NonNull StdSessionManager.Event event, @Nullable String intentTag) {
            // Clearing on both start and stop gives each live session its own trail; onPoll
            // appends only while a session is live.
            if ((event == StdSessionManager.Event.START) || (event == StdSessionManager.Event.STOP)) {
                mBreadcrumbLatLongs.clear();
            }
        }
    };

    @NonNull
    private final BWifiManager.Listener mWifiManagerListener = new BWifiManager.Listener() {
        @Override
        protected void onWifiConnectionStateChanged(int state) {
            L.i("<< BWifiManager onWifiConnectionStateChanged", state);

            // On connect, downloads resume and the one-time map pack update check runs; any other
            // state pauses downloads until the next connect.
            if (WifiIntentListener.WifiConnectionState.connected(state)) {

                // The wake lock is taken before resuming so the connection is held while the
                // queued downloads proceed.
                if (mMapDownloadManager.hasDownloadsQueued()) {
                    L.d("onWifiConnectionStateChanged - registerWakeLock");
                    BWifiManager.get().registerWakeLock(BWifiWakeLock.MAPS);
                }

                mMapDownloadManager.proceed();

                checkDownloadMapPack();

            } else {
                mMapDownloadManager.pause();
            }
        }
    };

    @NonNull
    private final Model mMapsforgeModel = new Model();

    /**
     * Copy-on-write so the map view can iterate the trail while onPoll appends on another thread
     * without locking.
     */
    @NonNull
    private final CopyOnWriteArrayList<GeoLocation> mBreadcrumbLatLongs = new CopyOnWriteArrayList<>();

    @NonNull
    private final Preferences mPrefs = new Preferences();

    @NonNull
    private final BPosseManager mPosseManager = new BPosseManager();

    /**
     * Must run before any map file is opened, because it sets a process-wide mapsforge limit and
     * the model's starting zoom.
     */
    public BMapManager(@NonNull Context context) {
        super(context);

        int kMapFileBufferSizeBytes = 5000000;
        // Global mapsforge setting of 5,000,000 bytes for map file read buffers; it applies to
        // every MapFile opened in the process, including world and user maps.
        Parameters.MAXIMUM_BUFFER_SIZE = kMapFileBufferSizeBytes;
        mMapsforgeModel.mapViewPosition.setZoomLevel((byte) 15, false);

        // The template path is resolved on first use, not here, and synchronized so concurrent
        // first callers build it only once; {z}, {x} and {y} are placeholders in the per-tile file
        // path.
        mLocalTileStore = new BMapTileStore(9, 17, 1, null) {
            private String mTemplatePath;

            @NonNull
            @Override
            protected synchronized String getTemplatePath() {
                if (mTemplatePath == null) {
                    mTemplatePath = new File(BFileManager.get().getMapTilesFolder(), "{z}/{x}/{y}.map.gz").getAbsolutePath();
                }
                return mTemplatePath;
            }
        };

        // The file manager and the download manager share this one store, so a tile downloaded by
        // one is found by the other at the same path.
        mMapFileManager = new BMapFileManager(mLocalTileStore);
        mMapDownloadManager = new BMapDownloadManager(mLocalTileStore, mBDownloadManagerParent);
        mTilePackVersionManager = new BTilePackVersionManager(context);
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Public API
    //////////////////////////////////////////////////////////////////////////////////

    private static BMapManager sInstance;

    /**
     * Lazily fetched from StdApp's manager registry and cached; synchronized so two threads cannot
     * both perform the lookup.
     */
    @NonNull
    public synchronized static BMapManager get() {
        if (sInstance == null) {
            sInstance = StdApp.getManager(BMapManager.class);
        }
        return sInstance;
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Misc
    //////////////////////////////////////////////////////////////////////////////////

    @NonNull
    public Model getMapsforgeModel() {
        return mMapsforgeModel;
    }

    @NonNull
    public BMapFileManager getMapFileManager() {
        return mMapFileManager;
    }

    /**
     * Direct read from the GPS connector, used as a fallback when the value-based location in
     * getLocation is unknown.
     */
    @Nullable
    public StdLocation getRawLocation() {
        return StdLocation.fromGpsConnector(getContext());
    }

    @NonNull
    @SuppressWarnings("unused")
    public XmlRenderTheme createRenderTheme() {
        // The theme gets the maps folder, the relative prefix "maps" and the app assets, from
        // which BMapRenderTheme resolves theme resources.
        File file = BFileManager.get().getMapsFolder();

        AssetManager assetManager = getContext().getAssets();

        String relativePathPrefix = "maps";
        File relativePathDir = new File(relativePathPrefix);

        return new BMapRenderTheme(file, relativePathDir, assetManager);
    }

    //////////////////////////////////////////////////////////////////////////////////
    // BMapPack
    //////////////////////////////////////////////////////////////////////////////////

    @Nullable
    public BMapPack getMapPack() {
        synchronized (ML) {
            return ML.mapPack;
        }
    }

    /**
     * Falls back to 1 when no map pack is loaded, so the download manager always receives a
     * version number.
     */
    public int getMapPackVersion() {
        BMapPack mapPack = getMapPack();
        return mapPack != null ? mapPack.getVersion() : 1;
    }

    //////////////////////////////////////////////////////////////////////////////////
    // mapsforge Caches
    //////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private TileCache createTileCache(String name) {
        int tileSize = mMapsforgeModel.displayModel.getTileSize();
        // Sized by mapsforge for the screen and tile size with a screen ratio of 2.5 and overdraw
        // factor 1, then rounded to a whole tile count.
        int inMemoryCacheSize = Math.round(AndroidUtil.getMinimumCacheSize(getContext(), tileSize, 2.5, 1f));

        L.i("createTileCache inMemoryCacheSize=" + inMemoryCacheSize);

        TileCache inMemoryTileCache = new InMemoryTileCache(inMemoryCacheSize);

        File fsCacheDirPath = BFileManager.get().getMapCacheFolder();
        // No cache folder is available, so tiles are cached in memory only.
        if (fsCacheDirPath == null) {
            L.e("createTileCache FS error");
            return inMemoryTileCache;
        }

        // Each cache name gets its own subfolder, so the bolt, user and world caches never share
        // or overwrite each other's files.
        String fsCacheDirStr = fsCacheDirPath.getAbsolutePath() + File.separator + name;
        File fsCacheDir = new File(fsCacheDirStr);

        if (!fsCacheDir.exists()) {
            boolean success = fsCacheDir.mkdir();
            if (!success) {
                return inMemoryTileCache;
            }
        }

        // The disk cache capacity in tiles is estimated from free space in that folder; 0 means
        // too little space and the memory-only cache is used.
        int tileCacheFiles = AndroidUtil.estimateSizeOfFileSystemCache(fsCacheDirStr, inMemoryCacheSize, tileSize);

        if (fsCacheDir.canWrite() && (tileCacheFiles > 0)) {
            try {
                L.i("createTileCache tileCacheFiles=" + tileCacheFiles);
                // The persistent flag keeps cached tile files across restarts rather than clearing
                // them when the cache is created.
                TileCache fsCache = new FileSystemTileCache(tileCacheFiles, fsCacheDir, AndroidGraphicFactory.INSTANCE, true);
                return new TwoLevelTileCache(inMemoryTileCache, fsCache);

            } catch (IllegalArgumentException e) {
                L.w(e.getMessage());
            }
        }
        return inMemoryTileCache;
    }

    @NonNull
    private TileCache getTileCache(@NonNull String name) {
        // Creation happens inside the lock so two threads asking for the same name share one cache
        // instead of creating two over the same folder.
        synchronized (ML) {
            TileCache tileCache = ML.tileCacheMap.get(name);
            if (tileCache == null) {
                tileCache = createTileCache(name);
                ML.tileCacheMap.put(name, tileCache);
            }
            return tileCache;
        }
    }

    @NonNull
    public TileCache getMapTileCache() {
        return getTileCache("boltmaps");
    }

    @NonNull
    public TileCache getUserMapTileCache() {
        return getTileCache("usermaps");
    }

    @NonNull
    public TileCache getWorldMapTileCache() {
        return getTileCache("worldmap");
    }

    //////////////////////////////////////////////////////////////////////////////////
    // mapsforgeMapDataStore
    //////////////////////////////////////////////////////////////////////////////////

    @NonNull
    public BMapDataStore getMapDataStore() {

        // Always returns a store; it is backed by the per-tile map files through the shared file
        // manager, and only a BMapDataStore is ever stored under this key, which makes the cast
        // hold.
        synchronized (ML) {
            BMapDataStore mapDataStore = (BMapDataStore) ML.mapDatStoreMap.get("boltmaps");
            if (mapDataStore == null) {
                mapDataStore = new BMapDataStore(mMapFileManager);
                ML.mapDatStoreMap.put("boltmaps", mapDataStore);
            }
            return mapDataStore;
        }
    }

    @Nullable
    public MapDataStore getWorldMapDataStore() {
        // Returns null while world.map is absent and checks again on every call, so a world map
        // copied in later is picked up; once opened it stays cached.
        synchronized (ML) {
            MapDataStore mapDataStore = ML.mapDatStoreMap.get("worldmap");

            if (mapDataStore == null) {
                BFileManager fileManager = BFileManager.get();

                File mapsFolder = fileManager.getMapsFolder();

                File worldBinary = new File(mapsFolder, "world.map");

                if (worldBinary.exists()) {
                    mapDataStore = new MapFile(worldBinary);
                    ML.mapDatStoreMap.put("worldmap", mapDataStore);
                }
            }

            return mapDataStore;
        }
    }

    @Nullable
    public MapDataStore getUserMapDataStore() {
        // Opens every user map file into one store that returns data from all of them; with no
        // files it returns null and caches nothing, so later files are found on the next call.
        synchronized (ML) {
            MultiMapDataStore mapDataStore = (MultiMapDataStore) ML.mapDatStoreMap.get("usermaps");

            if (mapDataStore == null) {
                File[] userMapFiles = getUserMapFiles();

                if (userMapFiles.length > 0) {
                    mapDataStore = new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);
                    for (File userMapFile : userMapFiles) {
                        // Once cached, files added afterwards are not included until deleteMapFile
                        // drops this entry and the store is rebuilt.
                        mapDataStore.addMapDataStore(new MapFile(userMapFile), false, false);
                    }
                    ML.mapDatStoreMap.put("usermaps", mapDataStore);

                }
            }

            return mapDataStore;
        }
    }

    /** All ".map" files in the maps folder except the world map */
    @NonNull
    public File[] getUserMapFiles() {
        // Returns an empty array, never null, when the folder is unavailable or cannot be listed.
        File mapsFolder = BFileManager.get().getMapsFolder();
        if (mapsFolder == null) {
            return new File[0];
        }

        File[] userMapFiles = mapsFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(@NonNull File dir, @NonNull String name) {
                // The world map check ignores case, so "World.map" is excluded, while the ".map"
                // suffix check is case sensitive, so "alps.MAP" is not listed.
                if (name.equalsIgnoreCase("world.map")) {
                    return false;
                }
                return name.endsWith(".map");
            }
        });

        return userMapFiles == null ? new File[0] : userMapFiles;
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Location
    //////////////////////////////////////////////////////////////////////////////////

    @Nullable
    public StdLocation getLastSavedLocation() {
        // Loaded from preferences only while the cached copy is null, so before any location has
        // ever been saved this reads preferences on every call.
        synchronized (ML) {
            if (ML.lastSavedLocation == null) {
                ML.lastSavedLocation = mPrefs.getLastLocation();
            }

            return ML.lastSavedLocation;
        }
    }

    /**
     * Persists the last known location and the heading-tracking flag in a private preferences file
     * named after the manager.
     */
    private class Preferences {

        @NonNull
        private final static String LAST_LOCATION_LAT = "last_location_lat";

        @NonNull
        private final static String LAST_LOCATION_LON = "last_location_lon";

        @NonNull
        private final static String LAST_LOCATION_HEADING = "last_location_heading";

        @NonNull
        private final static String LAST_LOCATION_TIME = "last_location_time";

        @NonNull
        private static final String TRACK_HEADING = "track_heading";

        @NonNull
        private final SharedPreferences mPrefs;

        private Preferences() {
            mPrefs = getContext().getSharedPreferences("BMapManager", Context.MODE_PRIVATE);
        }

        @Nullable
        public StdLocation getLastLocation() {
            // A stored time of 0 means nothing has been saved; that sentinel is why a missing time
            // yields null rather than a location at 0,0.
            long timeMs = mPrefs.getLong(LAST_LOCATION_TIME, 0);

            if (timeMs != 0) {
                float lat = mPrefs.getFloat(LAST_LOCATION_LAT, 0);
                float lon = mPrefs.getFloat(LAST_LOCATION_LON, 0);
                float heading = mPrefs.getFloat(LAST_LOCATION_HEADING, 0);
                return new StdLocation(timeMs, lat, lon, heading);
            } else {
                return null;
            }
        }

        public void setLastLocation(@NonNull StdLocation location) {
            SharedPreferences.Editor editor = mPrefs.edit();
            // Latitude, longitude and heading are stored as floats, so the heading double is
            // narrowed and a reloaded location has float precision.
            editor.putFloat(LAST_LOCATION_LAT, location.latDeg);
            editor.putFloat(LAST_LOCATION_LON, location.lonDeg);
            editor.putFloat(LAST_LOCATION_HEADING, (float) location.headingDeg);
            editor.putLong(LAST_LOCATION_TIME, location.timeMs);
            // apply() writes asynchronously, so a value read back immediately comes from the
            // in-memory preferences, not necessarily from disk.
            editor.apply();
        }

        public void setTrackHeading(boolean surTickHeading) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(TRACK_HEADING, surTickHeading);
            editor.apply();
        }

        /**
         * Defaults to true when the user has never changed the setting.
         */
        public boolean trackHeading() {
            return mPrefs.getBoolean(TRACK_HEADING, true);
        }
    }

    private void setLastSavedLocation(@NonNull StdLocation location) {
        // Both the cache and preferences are updated under the lock so getLastSavedLocation never
        // sees one without the other.
        synchronized (ML) {
            ML.lastSavedLocation = location;
            mPrefs.setLastLocation(location);
        }
    }

    /**
     * Returns null unless both latitude and longitude are known from the chosen source; heading
     * defaults to 0 when unknown, and the timestamp is taken from the latitude value.
     */
    @Nullable
    public StdLocation getLocation() {
        StdValue.Known latV;
        StdValue.Known lonV;
        StdValue.Known headingV;

        if (BRouteManager.get().isKickrNavigatorMode()) {
            // Use route data
            latV = StdApp.getValue(LAT_ROUTE).asKnown(false);
            lonV = StdApp.getValue(LON_ROUTE).asKnown(false);
            headingV = StdApp.getValue(HEADING_ROUTE).asKnown(false);
        } else {
            // Use GPS data
            latV = StdApp.getValue(LAT_GPS).asKnown(false);
            lonV = StdApp.getValue(LON_GPS).asKnown(false);
            headingV = StdApp.getValue(HEADING_GPS).asKnown(false);
        }

        if ((latV != null) && (lonV != null)) {
            float lat = latV.getValue().floatValue();
            float lon = lonV.getValue().floatValue();
            double heading = headingV != null ? headingV.getValue().doubleValue() : 0;
            return new StdLocation(latV.getTimeMs(), lat, lon, heading);

        } else {
            return null;
        }
    }

    /**
     * Blocking file system query that must run off the main thread; the assertion fails fast if it
     * does not.
     */
    @WorkerThread
    public long getUsableMapSpaceSync() {
        ThreadChecker.assertWorker();

        long t0 = TimePeriod.upTimeMs();

        File downloadRoot = BFileManager.get().getMapsFolder();
        if (downloadRoot == null) {
            L.e("getUsableMapSpaceSync FS error");
            return 0;
        }

        // Worked example: usable 1,000,000,000 bytes minus the 209,715,200 buffer gives
        // 790,284,800; with 300,000,000 bytes of queued downloads, 490,284,800 remain.
        long totalUsableSpaceBytes = downloadRoot.getUsableSpace() - MAPS_DIR_SPACE_BUFFER;
        long downloadImpactBytes = mMapDownloadManager.getDownloadImpactBytes();
        long remainingBytes = totalUsableSpaceBytes - downloadImpactBytes;

        // The megabyte figures use decimal division by 1,000,000 and feed only the log line below.
        long totalUsableSpaceMB = totalUsableSpaceBytes / 1000000;
        long downloadImpactMB = downloadImpactBytes / 1000000;
        long remainingMB = remainingBytes / 1000000;

        L.v("getUsableMapSpaceSync totalMb=" + totalUsableSpaceMB, "downloadImpactMb=" + downloadImpactMB, "remainingMb=" + remainingMB,
                "took", TimePeriod.upTimeElapsedMs(t0), "ms");

        // Clamped so that a nearly full volume or large pending downloads report 0 rather than a
        // negative number.
        return Math.max(remainingBytes, 0);
    }

    public long getTotalMapSpace() {
        File downloadRoot = BFileManager.get().getMapsFolder();
        if (downloadRoot == null) {
            L.e("getTotalMapSpace FS error");
            return 0;
        }
        // Total capacity less the same 200 MB buffer, clamped at 0.
        long totalMapSpaceBytes = downloadRoot.getTotalSpace() - MAPS_DIR_SPACE_BUFFER;
        return Math.max(totalMapSpaceBytes, 0);
    }

    /**
     * Counts tile files present at zoom 8 by probing every cell of the 2^8 x 2^8 grid, which is
     * 65,536 file checks per call.
     */
    public int getTileCount() {
        int z = 8;

        int c = 0;

        int maxTiles = (int) Math.pow(2.0, z);

        for (int x = 0; x < maxTiles; x++) {
            for (int y = 0; y < maxTiles; y++) {
                if (mMapFileManager.hasTileFile(x, y, (byte) z)) {
                    c++;
                }
            }
        }

        return c;
    }

    public void purgeAllMapCache() {
        // All three render caches are purged, since any of them may hold tiles drawn from the data
        // being replaced.
        getWorldMapTileCache().purge();
        getUserMapTileCache().purge();
        getMapTileCache().purge();

        Listener.notifyMapDataChanged(getContext());
    }

    public void deleteMapFile(@NonNull File file) {
        L.d("deleteMapFile", file);

        MapDataStore userMapDataStore;
        // The user store is taken out of the map and closed before the file is deleted, so the
        // file is no longer held open and the next getUserMapDataStore rebuilds from the files
        // that remain.
        synchronized (ML) {
            userMapDataStore = ML.mapDatStoreMap.remove("usermaps");
        }
        if (userMapDataStore != null) {
            userMapDataStore.close();
        }

        if (!file.delete()) {
            L.e("deleteMapFile delete FAILED", file);
        }

        // Cached user-map tiles may show the deleted map, so they are discarded too.
        getUserMapTileCache().purge();

        Listener.notifyMapDataChanged(getContext());
    }

    public void deleteAllMapTiles() {
        L.d("deleteAllMapTiles");

        File tilesFolder = BFileManager.get().getMapsFolder();

        if (tilesFolder == null) {
            L.e("deleteAllMapTiles FS error");
            return;
        }

        // Removes the "tiles" subfolder of the maps folder with all downloaded tile files.
        FileHelper.deleteFolder(new File(tilesFolder, "tiles"));

        // Without clearing versions, packs would still count as installed after their files were
        // gone.
        mTilePackVersionManager.clearTilePackVersionData();

        getMapTileCache().purge();

        Listener.notifyMapDataChanged(getContext());
    }

    @Nullable
    public List<BMapTilePack> getInstalledTilePacks() {
        BMapPack mapPack = getMapPack();
        if (mapPack == null) {
            L.e("getInstalledTilePacks no map pack");
            return null;
        }

        SparseIntArray tilePackVersions = mTilePackVersionManager.getInstalledTilePackVersions();
        if (tilePackVersions == null) {
            L.e("getInstalledTilePacks getInstalledTilePackVersions FAILED");
            return null;
        }

        List<BMapTilePack> installed = new ArrayList<>();

        for (int i = 0, size = tilePackVersions.size(); i < size; i++) {
            BMapTilePack tilePack = mapPack.getTilePack(tilePackVersions.keyAt(i));
            if (tilePack != null) {
                installed.add(tilePack);
            }
        }

        return installed;
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Deleting
    //////////////////////////////////////////////////////////////////////////////////

    public void deleteTilePack(long tileId) {
        L.i("deleteTilePack", tileId);

        // -1 is the around-me pack, which is not stored in the map pack and is rebuilt here from
        // the current location.
        if (tileId == -1L) { // around me
            BMapTilePack aroundMeTilePack = getAroundMeTilePack();
            if (aroundMeTilePack != null) {
                deleteTilePack(aroundMeTilePack);
            } else {
                L.e("deleteTilePack no around me tilePack");
            }

        } else {
            BMapPack mapPack = getMapPack();
            if (mapPack != null) {
                BMapTilePack tilePack = mapPack.getTilePack(tileId);
                if (tilePack != null) {
                    deleteTilePack(tilePack);
                } else {
                    L.e("deleteTilePack no tilePack", tileId);
                }
            } else {
                L.e("deleteTilePack no mapPack");
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void deleteTilePack(@NonNull final BMapTilePack topTilePack2Delete) {
        L.i(">> AsyncTask executeOnExecutor in deleteTilePack", topTilePack2Delete);

        new AsyncTask<Void, Void, Void>() {
            @SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
            @Override
            protected Void doInBackground(Void... params) {
                L.i("<< AsyncTask doInBackground in deleteTilePack");

                long t0 = TimePeriod.upTimeMs();

                //
                // Delete ALL sub-tilepacks
                //

                List<BMapTilePack> tilePack2DeleteList = topTilePack2Delete.getAllSubPacks();
                // The top pack is added to its own sub-pack list so one loop handles the whole
                // tree.
                tilePack2DeleteList.add(topTilePack2Delete);

                L.v("deleteTilePack deleting", tilePack2DeleteList.size(), "tile packs");

                // Version records are removed first, so the getInstalledTilePacks call below no
                // longer returns these packs and their tiles are not treated as still needed.
                for (BMapTilePack tilePack2Delete : tilePack2DeleteList) {
                    mTilePackVersionManager.removeTilePackVersion((int) tilePack2Delete.getId());
                    mMapDownloadManager.cancelDownloadTilePack(tilePack2Delete);
                }

                // Stops without deleting any files when the installed list cannot be built,
                // leaving version records already removed.
                List<BMapTilePack> remainingInstalledTilePacks = getInstalledTilePacks();
                if (remainingInstalledTilePacks == null) {
                    L.e("deleteTilePack getInstalledTilePacks FAILED");
                    return null;
                }

                List<BMapTileSet> remainingTileSets = new ArrayList<>();

                for (BMapTilePack remainingInstalledTilePack : remainingInstalledTilePacks) {
                    remainingTileSets.addAll(remainingInstalledTilePack.getAllTileSets());
                }

                L.v("deleteTilePack", remainingInstalledTilePacks.size(), "tile packs and", remainingTileSets.size(), "tile sets left");

                // Share check: for each tile set being deleted, coordinates any remaining pack
                // needs at the same zoom are taken out before deleting. Example: a set with (1,1)
                // and (1,2) at zoom 8, where a remaining set at zoom 8 needs (1,2), deletes only
                // (1,1).
                for (BMapTilePack tilePack2Delete : tilePack2DeleteList) {

                    ReadOnlyArray<BMapTileSet> tilePackTileSets = tilePack2Delete.getTileSets();
                    int size = tilePackTileSets.size();

                    L.v("deleteTilePack share-checking", size, "tile sets in", tilePack2Delete);

                    for (int i = 0; i < size; i++) {

                        BMapTileSet tilePackTileSet = tilePackTileSets.getNonNull(i);
                        Set<BMapTileCoordinate> tileCoordinates = tilePackTileSet.getTileCoordinates();
                        byte zoom = tilePackTileSet.getZoom();

                        L.v("deleteTilePack before share-checking", tileCoordinates.size(), "coords in", tilePackTileSet);

                        for (BMapTileSet remainingTileSet : remainingTileSets) {
                            if (zoom == remainingTileSet.getZoom()) {
                                Set<BMapTileCoordinate> remainingTileCoordinates = remainingTileSet.getTileCoordinates();
                                L.v("deleteTilePack", tilePackTileSet, "has files that", remainingTileSet, "needs");
                                tileCoordinates.removeAll(remainingTileCoordinates);
                                // Once every coordinate is known to be shared there is nothing
                                // left to delete, so the remaining sets need not be scanned.
                                if (tileCoordinates.size() == 0) {
                                    break;
                                }
                            }
                        }

                        L.v("deleteTilePack after share-checking", tileCoordinates.size(), "coords in", tilePackTileSet);

                        for (BMapTileCoordinate tileCoordinate : tileCoordinates) {
                            int tileX = tileCoordinate.getX();
                            int tileY = tileCoordinate.getY();
                            boolean deleted = mMapFileManager.deleteTileFile(tileX, tileY, zoom);
                            L.ve(deleted, "deleteTilePack delete", ToString.ok(deleted), tileCoordinate, "zoom=" + zoom);
                        }

                    }

                    // Each pack in the tree reports its own status change as soon as its files are
                    // gone.
                    Listener.notifyMapTilePackStatusChanged(getContext(), tilePack2Delete.getId());
                }

                // The top pack is announced again after the loop so its listeners update after all
                // sub-packs are done.
                Listener.notifyMapTilePackStatusChanged(getContext(), topTilePack2Delete.getId());

                L.d("deleteTilePack took", TimePeriod.upTimeElapsedMs(t0), "ms");

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                L.i("<< AsyncTask onPostExecute in deleteTilePack");

                super.onPostExecute(result);

                // Purged only after the background work finishes, so the map redraws from the
                // files that are left.
                getMapTileCache().purge();

                Listener.notifyMapDataChanged(getContext());
            }

        }.execute();
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Downloading
    //////////////////////////////////////////////////////////////////////////////////

    public void downloadTilePack(long tileId) {
        // -1 routes to the around-me pack, which is built from the current location; that path
        // returns without sending a status broadcast.
        if (tileId == -1L) { // around me
            L.d("downloadTilePack around me", tileId);
            downloadAroundMeTilePack();
            return;
        }

        L.d("downloadTilePack", tileId);

        BMapPack mapPack = getMapPack();
        if (mapPack == null) {
            L.e("downloadTilePack no mapPack", tileId);
            return;
        }

        BMapTilePack tilePack = mapPack.getTilePack(tileId);
        if (tilePack == null) {
            L.e("downloadTilePack no tilePack", tileId);
            return;
        }

        // Queues the pack, then takes the Wi-Fi wake lock so downloads can proceed; updateWifiLock
        // releases it once the queue is empty.
        mMapDownloadManager.downloadTilePack(tilePack);

        BWifiManager.get().registerWakeLock(BWifiWakeLock.MAPS);

        Listener.notifyMapTilePackStatusChanged(getContext(), tileId);
    }

    public void cancelDownloadTilePack(long tileId) {
        BMapPack mapPack = getMapPack();
        if (mapPack == null) {
            L.e("cancelDownloadTilePack no mapPack", tileId);
            return;
        }

        BMapTilePack tilePack = mapPack.getTilePack(tileId);
        if (tilePack == null) {
            L.e("cancelDownloadTilePack no tilePack", tileId);
            return;
        }

        L.v("cancelDownloadTilePack", tilePack);
        // Cancelling does not remove files already downloaded or the pack's version record.
        mMapDownloadManager.cancelDownloadTilePack(tilePack);

        Listener.notifyMapTilePackStatusChanged(getContext(), tileId);
    }

    /**
     * Does nothing when no location is available or the map pack has not loaded, since the
     * around-me pack cannot be built then.
     */
    public void downloadAroundMeTilePack() {
        BMapTilePack aroundMeTilePack = getAroundMeTilePack();
        if (aroundMeTilePack == null) {
            L.e("downloadAroundMeTilePack no aroundMeTilePack");
            return;
        }

        L.d("downloadAroundMeTilePack");

        mMapDownloadManager.downloadTilePack(aroundMeTilePack);

        BWifiManager.get().registerWakeLock(BWifiWakeLock.MAPS);
    }

    @Nullable
    public BoltCfg.BMapTilePackStatus getTilePackStatus(long tileId) {
        BMapPack mapPack = getMapPack();
        if (mapPack == null) {
            L.e("getTilePackStatus no map pack");
            return null;
        }

        BMapTilePack tilePack = mapPack.getTilePack(tileId);
        if (tilePack == null) {
            L.e("getTilePackStatus no tile pack", tileId);
            return null;
        }

        return getTilePackStatus(tilePack);
    }

    @NonNull
    public BoltCfg.BMapTilePackStatus getTilePackStatus(@NonNull BMapTilePack tilePack) {
        long tilePackId = tilePack.getId();

        synchronized (ML) {
            if (ML.mapPackLoading) {
                // Waiting for the map pack to load
                return new BoltCfg.BMapTilePackStatus(tilePackId, 5, tilePack.getVersion(), (byte) 0);
            }
        }

        if (mMapDownloadManager.isTilePackQueued(tilePack)) {
            // Queued, but not yet being downloaded
            return new BoltCfg.BMapTilePackStatus(tilePackId, 4, tilePack.getVersion(), (byte) 0);
        }

        if (mMapDownloadManager.isTilePackDownloading(tilePackId)) {
            // The tile pack is being downloaded
            float p = (float) mMapDownloadManager.getCurrentCompletedTileCount() / (float) tilePack.getTileCount();
            return new BoltCfg.BMapTilePackStatus(tilePackId, 3, tilePack.getVersion(), (byte) (p * 100));
        }

        // The around-me pack skips the installed-version check and is judged only by which tile
        // files exist on disk.
        if ((tilePackId != -1L) && !mTilePackVersionManager.isTilePackInstalled((int) tilePackId)) {
            // tilepack is not installed
            return new BoltCfg.BMapTilePackStatus(tilePackId, 0, tilePack.getVersion(), (byte) 0);
        }

        BMapFileManager.BMapTileSetStatus tilePackStatus = mMapFileManager.getTilePackStatus(tilePack);

        long tilePackTotalTiles = tilePackStatus.found;
        long tilePackComputedTileCount = tilePack.getTileCount();

        int status;

        // Every expected tile file exists on disk, so the pack is complete.
        if (tilePackStatus.found == tilePackStatus.total) {
            // Presume 100% == complete
            status = 1;

        } else {
            L.w("getTilePackStatus count mismatch", tilePackStatus, tilePack);
            // The around me tile pack (id -1) counts as not installed, any other as an error
            status = (tilePackId == -1L) ? 0 : 2;
        }

        // Percent of tile files present, for example 90 found of 100 tiles gives 90; a complete
        // pack reports 100 when the file manager's total equals the pack's own tile count.
        float p = (float) tilePackTotalTiles / (float) tilePackComputedTileCount;
        return new BoltCfg.BMapTilePackStatus(tilePackId, status, tilePack.getVersion(), (byte) (p * 100));
    }

    public boolean trackHeading() {
        return mPrefs.trackHeading();
    }

    public void setTrackHeading(boolean surTickHeading) {
        mPrefs.setTrackHeading(surTickHeading);
    }

    @SuppressLint("StaticFieldLeak")
    private void loadMapPackAsync() {
        synchronized (ML) {
            ML.mapPackLoading = true;
        }

        L.v(">> AsyncTask executeOnExecutor in loadMapPackAsync");

        new AsyncTask<Void, Void, BMapPack>() {

            @Nullable
            @Override
            protected BMapPack doInBackground(Void... params) {
                L.v("<< AsyncTask doInBackground in loadMapPackAsync");

                long t0 = TimePeriod.upTimeMs();

                // Installed versions are read from disk first, because the map pack is built
                // against them.
                SparseIntArray tilePackVersions = mTilePackVersionManager.loadVersionFileSync();
                L.v("loadMapPackAsync", tilePackVersions.size(), "versions loaded");
                BMapPack mapPack = BMapPack.loadMapPackSync(getContext(), tilePackVersions);

                L.v("loadMapPackAsync took", TimePeriod.upTimeElapsedMs(t0), "ms");

                return mapPack;
            }

            @Override
            protected void onPostExecute(@Nullable BMapPack mapPack) {
                L.v("<< AsyncTask onPostExecute in loadMapPackAsync", mapPack);

                // The pack and the loading flag change together under the lock, so no reader sees
                // the flag cleared without the result; a null pack leaves map operations disabled.
                synchronized (ML) {
                    ML.mapPack = mapPack;
                    ML.mapPackLoading = false;
                }

                // Sent after the lock is released, so listeners that call back into getMapPack do
                // not wait on it.
                Listener.notifyMapDataChanged(getContext());
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Posse Support
    //////////////////////////////////////////////////////////////////////////////////

    @NonNull
    public BPosseManager getPosseManager() {
        return mPosseManager;
    }

    @NonNull
    public CopyOnWriteArrayList<GeoLocation> getBreadcrumbLatLongs() {
        return mBreadcrumbLatLongs;
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Around Me
    //////////////////////////////////////////////////////////////////////////////////

    @Nullable
    public BMapTilePack getAroundMeTilePack() {
        // Try to get a location - fall back to RAW location
        StdLocation location = getLocation();
        if (location == null) {
            location = getRawLocation();
        }
        if (location == null) {
            L.w("getAroundMeTilePack no location");
            return null;
        }

        int zoomLevel = 8;

        Tile centerTile = Utils.latLongToTile(new LatLong(location.latDeg, location.lonDeg), (byte) zoomLevel);
        L.v("getAroundMeTilePack center tile", centerTile);

        long totalBytes = 0;
        Set<BMapTileCoordinate> allTileCoordinates = new HashSet<>();
        List<BMapTileSet> newTileSets = new ArrayList<>();

        allTileCoordinates.add(new BMapTileCoordinate(centerTile.tileX, centerTile.tileY));

        // Nine coordinates in total: the centre tile added above plus the eight neighbours added
        // here, for example centre (134, 85) covers x 133-135 and y 84-86.
        for (int tileX = centerTile.tileX - 1; tileX <= centerTile.tileX + 1; tileX++) {
            for (int tileY = centerTile.tileY - 1; tileY <= centerTile.tileY + 1; tileY++) {
                if ((tileX != centerTile.tileX) || (tileY != centerTile.tileY)) {
                    allTileCoordinates.add(new BMapTileCoordinate(tileX, tileY));
                }
            }
        }

        newTileSets.add(new BMapTileSet((byte) zoomLevel, allTileCoordinates));

        BMapPack mapPack = getMapPack();

        if (mapPack == null) {
            L.e("getAroundMeTilePack no map pack");
            return null;
        }

        // The byte total is 0 and the sub-pack list is empty, so the pack size comes only from the
        // tile count computed next.
        BMapTilePack tilePack = new BMapTilePack(-1L, "Around Me", totalBytes, new ArrayList<>(), newTileSets,
                mapPack.getVersion());
        // Required before use, because download progress and getTilePackStatus divide by the
        // pack's tile count.
        tilePack.updateTileCount();

        return tilePack;
    }

    //////////////////////////////////////////////////////////////////////////////////
    // BManager
    //////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onStart() {
        // Listeners and the download manager start here; the map pack itself loads later in
        // onAllStarted.
        L.i("onStart");

        mWifiManagerListener.start(getContext());
        mSessionManagerListener.start(getContext());
        mMapDownloadManager.start();
        mPosseManager.start(getContext());
        mTestReceiver.start(getContext());

        // Picks up temporary files left by earlier downloads so they can be resumed or cancelled.
        mMapFileManager.loadExistingTempFilesAsync();

        // Downloads still queued from an earlier run need the Wi-Fi lock again.
        if (mMapDownloadManager.hasDownloadsQueued()) {   // Cancel/resume of downloads
            L.d("onStart - registerWakeLock");
            BWifiManager.get().registerWakeLock(BWifiWakeLock.MAPS);
        }
    }

    @Override
    protected void onStop() {
        L.i("onStop");

        mWifiManagerListener.stop();
        mSessionManagerListener.stop();
        mMapDownloadManager.stop();
        mTestReceiver.stop();
    }

    @Override
    public void onAllStarted() {
        super.onAllStarted();

        loadMapPackAsync();
    }

    @Override
    public void onPoll(long pollSequence) {
        super.onPoll(pollSequence);

        updateWifiLock();

        StdLocation location = getLocation();

        if (location != null) {

            GeoLocation newLL = new GeoLocation(location.latDeg, location.lonDeg);

            synchronized (ML) {
                // Returning early skips breadcrumbs, the Posse update and the location save for
                // fixes under 10 m from the last accepted one.
                if ((ML.lastGeoLocation != null) && (ML.lastGeoLocation.distanceToM(newLL) < 10)) {
                    // no real change
                    return;
                }

                StdSessionManager sessionManager = StdSessionManager.get();
                if (sessionManager.isLive()) {
                    mBreadcrumbLatLongs.add(newLL);
                }

                mPosseManager.updateUserLocation(location.timeMs, newLL);

                ML.lastGeoLocation = newLL;

                // Re-enters the ML lock already held here, which Java monitors allow.
                StdLocation lastSavedLocation = getLastSavedLocation();

                if (lastSavedLocation == null) {
                    L.i("onPoll saving first location to prefs");
                    setLastSavedLocation(location);
                } else {
                    // Example: a saved location from 60,000 ms or less before the new fix is kept;
                    // at 60,001 ms it is overwritten, so preferences are written at most about
                    // once a minute while moving.
                    float ageMs = location.timeMs - lastSavedLocation.timeMs;

                    // Only over-write saved location if more than 1 min old
                    if (ageMs > (60 * 1000)) {
                        L.i("onPoll saving new location to prefs");
                        setLastSavedLocation(location);
                    }
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Implementation
    //////////////////////////////////////////////////////////////////////////////////

    private void checkDownloadMapPack() {
        // The once-only flag is set only after the network and map pack checks pass, so a check
        // skipped for either reason is retried on the next Wi-Fi connect.
        if (!NetworkChecker.isNetworkAvailable(getContext())) {
            L.w("checkDownloadMapPack no network");
            return;
        }

        BMapPack mapPack = getMapPack();
        if (mapPack == null) {
            L.e("checkDownloadMapPack no map pack");
            return;
        }

        // Only check once
        synchronized (ML) {
            if (ML.mapPackUpdateChecked) {
                L.d("checkDownloadMapPack already checked");
                return;
            } else {
                ML.mapPackUpdateChecked = true;
            }
        }

        int version = mapPack.getVersion();
        StdCfgManager.StdUserProfile stdUserProfile = StdCfgManager.get().getUserProfile();

        L.d("checkDownloadMapPack mapPackVersion=" + version, stdUserProfile);

        // Held before the downloader starts so the connection stays up during the map pack fetch.
        BWifiManager.get().registerWakeLock(BWifiWakeLock.MAPS);

        mBMapPackFileDownloader.checkDownloadMapPack(version, stdUserProfile);
    }

    private void updateWifiLock() {
        // Called from every poll and after each tile pack finishes: while map downloads or a map
        // pack fetch are in progress the lock is refreshed, and once both are done it is released.
        boolean hasQueuedDownloads = mMapDownloadManager.hasDownloadsQueued();
        boolean downloadingZones = mBMapPackFileDownloader.isDownloadingMapPack();

        BWifiManager bWifiManager = BWifiManager.get();

        if (hasQueuedDownloads || downloadingZones) {
            // Refreshing only while connected; when disconnected the downloads are paused and the
            // lock is left as it is.
            if (bWifiManager.isConnected()) {
                L.v("updateWifiLock refreshWakeLock");
                bWifiManager.refreshWakeLock(BWifiWakeLock.MAPS);
            }
        } else {
            if (bWifiManager.hasWakeLock(BWifiWakeLock.MAPS)) {
                L.d("updateWifiLock no wifi required, deregister");
                bWifiManager.deregisterWakeLock(BWifiWakeLock.MAPS);
            }
        }
    }

    /**
     * Lets other components restore the maps wake lock when downloads are queued, without changing
     * the queue.
     */
    public void registerMapWakeLockIfQueued() {
        if (mMapDownloadManager.hasDownloadsQueued()) {
            BWifiManager bWifiManager = BWifiManager.get();
            L.v("registerMapWakeLockIfQueued - registerWakeLock");
            bWifiManager.registerWakeLock(BWifiWakeLock.MAPS);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {

        static private final String PREFIX = "com.ralrevio.bolt.service.BMapManager.";

        static private final String DOWNLOAD_MAPPACK = PREFIX + "DOWNLOAD_MAPPACK";

        static private final String REMOVE_MAPPACK = PREFIX + "REMOVE_MAPPACK";

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            L.w("onReceive", action);
            switch (action) {
                case DOWNLOAD_MAPPACK: {
                    String id = intent.getStringExtra("id");
                    if (id == null) {
                        L.e("onReceive no id");
                        return;
                    }

                    // The ID arrives as a string and must parse to an int; an unparsable value is
                    // logged and ignored.
                    Integer tileId = Convert.toInt(id);
                    if (tileId == null) {
                        L.e("onReceive invalid id", id);
                        return;
                    }

                    BMapPack mapPack = getMapPack();
                    if (mapPack == null) {
                        L.e("onReceive no map pack");
                        return;
                    }

                    BMapTilePack tilePack = mapPack.getTilePack(tileId);
                    BWifiManager bWifiManager = BWifiManager.get();
                    // The wake lock is registered before the lookup result is checked, so it is
                    // taken even when no pack has that ID.
                    bWifiManager.registerWakeLock(BWifiWakeLock.MAPS);

                    if (tilePack != null) {
                        mMapDownloadManager.downloadTilePack(tilePack);
                    }
                    break;
                }

                case REMOVE_MAPPACK: {
                    String id = intent.getStringExtra("id");
                    if (id == null) {
                        L.e("onReceive no id");
                        return;
                    }

                    Integer tileId = Convert.toInt(id);
                    if (tileId == null) {
                        L.e("onReceive invalid id", id);
                        return;
                    }

                    // Only the installed-version record is removed; tile files stay on disk and no
                    // status or data broadcast is sent.
                    mTilePackVersionManager.removeTilePackVersion(tileId);
                    break;
                }

            }
        }

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(DOWNLOAD_MAPPACK);
            filter.addAction(REMOVE_MAPPACK);
        }
    };
}
