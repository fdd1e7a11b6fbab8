/*
 * Resolves the app's file locations on shared and private storage and clears out some of them.
 * Fixed paths under external storage hold logs, exports and maps. The public folder is the fixed
 * /sdcard/ directory, and the config backup helpers build on it. On start the manager deletes an
 * ELEMNT folder from the public area. Each old-file sweep runs the base class's sweep and then
 * deletes files older than two days from two log folders.
 */
package com.ralrevio.bolt.service.sys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.managers.StdApp;

import java.io.File;

import javax.annotation.OverridingMethodsMustInvokeSuper;

@SuppressLint("MissingPermission")
public class BFileManager extends StdFileManager {

    /**
     * One file name shared by the backup and restore helpers, so both look for the same zip.
     */
    private static final String ELEMNT_CONFIG_ZIP = "elemnt_config.zip";

    @SuppressLint("SdCardPath")
    private static final File SDCARD = new File("/sdcard/");

    // ////////////////////////////////////////////////////////////////////////////
    // StdFileManager
    // ////////////////////////////////////////////////////////////////////////////

    public BFileManager(@NonNull Context context) {
        super(context, "");
    }

    @Override
    protected void onDeleteOldFiles() {
        // The base cleanup runs first; the two extra sweeps follow with a two-day age limit.
        super.onDeleteOldFiles();

        TimePeriod deleteOlderThan = TimePeriod.fromDays(2.0);

        File mtkLogFolder = FileHelper.getExternalStorageFolder("/mtklog/");
        FileHelper.deleteOldFiles(mtkLogFolder, deleteOlderThan);

        File stackTraceFolder = getTmpStackTraceFolder();
        FileHelper.deleteOldFiles(stackTraceFolder, deleteOlderThan);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        super.onStart();

        // getPublicFolder(String) is inherited. Only an existing directory is deleted, so a
        // missing folder or a plain file with that name is left alone.
        File elemntFolder = getPublicFolder("ELEMNT");
        if (elemntFolder != null && elemntFolder.isDirectory()) {
            FileHelper.deleteFolder(elemntFolder);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // 
    // ////////////////////////////////////////////////////////////////////////////

    @Override
    @Nullable
    public File getPublicFolder() {
        // Overrides the base public folder with a fixed path, so getCfgBackupFolder resolves under
        // /sdcard/.
        return SDCARD;
    }

    @Nullable
    public static File getTmpStackTraceFolder() {
        // Static so it can be reached without the singleton; onDeleteOldFiles sweeps this same
        // folder.
        return FileHelper.getExternalStorageFolder("/logs/");
    }

    @Override
    @Nullable
    public File getFitFolder() {
        return FileHelper.getExternalStorageFolder("/exports/");
    }

    @Nullable
    public File getMapsFolder() {
        return FileHelper.getExternalStorageFolder("/maps/");
    }

    @Override
    @Nullable
    public File getMapTilesFolder() {
        return FileHelper.getExternalStorageFolder("/maps/tiles/");
    }

    @Override
    @Nullable
    public File getMapPackDataFile() {
        // Null when the maps folder cannot be resolved; otherwise the path is returned whether or
        // not the file exists.
        File mapsFolder = getMapsFolder();
        if (mapsFolder == null)
            return null;

        return new File(mapsFolder, "mappack-gzip.json");
    }

    @Nullable
    public File getMapCacheFolder() {
        return getPrivateFolder("maps-cache");
    }

    @Nullable
    public File getPrivateTmpFolder(@NonNull TimeInstant timeStamp, int index) {
        // The folder name is the timestamp in this pattern followed by the index. The trailing
        // underscore separates the two, so folders made within the same second differ only by
        // index.
        String yyyyMMdd_hhmmss_ = timeStamp.format("yyyyMMdd_HHmmss_");
        return getPrivateTmpFolder(yyyyMMdd_hhmmss_ + index);
    }

    /**
     * @return a File on the public sd card to backup the Bolt config or null if not available
     */
    @Nullable
    public File getCfgBackupFolder() {
        File publicFolder = getPublicFolder();
        if (publicFolder == null)
            return null;

        return new File(publicFolder, "config_backup");
    }

    /**
     * @return a File on the public sd card to backup the Bolt config as a zip file or null if not available
     */
    @Nullable
    public File getCfgBackupZipFile() {
        File cfgBackupFolder = getCfgBackupFolder();

        // Returns null unless the backup folder already exists as a directory; this method never
        // creates it.
        if ((cfgBackupFolder == null) || !cfgBackupFolder.isDirectory())
            return null;

        return new File(cfgBackupFolder, ELEMNT_CONFIG_ZIP);
    }

    /**
     * @return null or a File on the public sd card (public/config_restore folder) containing a config backup for the Bolt
     */
    @Nullable
    public File getCfgRestoreZipFile() {
        File publicFolder = getPublicFolder("config_restore", false);
        if (publicFolder == null)
            return null;

        File cfgFile = new File(publicFolder, ELEMNT_CONFIG_ZIP);

        // A non-null result always names a regular file that existed at the time of the check.
        return cfgFile.isFile() ? cfgFile : null;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////
    // Singleton
    // ///////////////////////////////////////////////////////////////////////////////////////

    @SuppressLint("StaticFieldLeak")
    private static BFileManager sInstance;

    @NonNull
    public static synchronized BFileManager get() {
        // Same lazy, synchronized caching of the instance registered with StdApp.
        if (sInstance == null)
            sInstance = StdApp.getManager(BFileManager.class);

        return sInstance;
    }

}
