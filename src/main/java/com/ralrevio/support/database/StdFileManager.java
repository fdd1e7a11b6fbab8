/*
 * Resolves the app's private and external-storage folders and files (avatar, fit, logs, plans,
 * routes, maps, tmp) and clears stale ones when onAllStarted is called. Folder getters resolve
 * through checkInitFolder, which joins a relative path to a base folder and creates it if asked,
 * returning null when that fails. Private paths sit under Context.getFilesDir(); public ones sit
 * under the external folder named by publicBaseDir, which getPublicFolder returns only while write
 * permission is held. Several getters switch between the two roots depending on whether a marker
 * file exists, as reported by isSdCfgFileExists. The instance comes from StdApp through get() and
 * is cached in a static field.
 */
package com.ralrevio.support.database;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.WorkerThread;
import android.support.v4.content.FileProvider;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.NetRequest;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanProviderType;
import com.ralrevio.support.app.PermissionHelper;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.io.File;

import javax.annotation.OverridingMethodsMustInvokeSuper;

public class StdFileManager extends StdManager {

    /**
     * Filled on the first get() call so later calls skip the StdApp lookup.
     */
    @SuppressLint("StaticFieldLeak")
    private static StdFileManager sInstance;
    @NonNull
    private static final Logger L = new Logger("StdFileManager");

    /**
     * Relative name handed to FileHelper.getExternalStorageFolder; every public folder and file is
     * resolved beneath it.
     */
    @NonNull
    private final String publicBaseDir;

    public StdFileManager(@NonNull Context context, @NonNull String publicBaseDir) {
        super(context);

        this.publicBaseDir = publicBaseDir;
        // The marker file is read once, at construction, rather than on each request.
        NetRequest.enableLog(isSdCfgFileExists("cfg_NetRequest_Log"));
    }

    @NonNull
    public static synchronized StdFileManager get() {
        // The method is synchronized, so concurrent first callers share a single StdApp lookup.
        if (sInstance == null) {
            sInstance = StdApp.getManager(StdFileManager.class);
        }
        return sInstance;
    }

    // ===========================================================================================
    // PRIVATE
    // ===========================================================================================

    /**
     * Creates a folder in the requested parent folder - if it doesn't yet exist.
     *
     * @param baseFolder    parent folder
     * @param folderName    folder to create (perhaps using subfolders)
     * @param createMissing should missing subdirectories be created - i.e. check isDirectory?
     * @return requested folder or null if it can't be created (e.g. no permission to write to SD Card)
     */
    @Nullable
    protected static File checkInitFolder(@NonNull File baseFolder, @NonNull String folderName, boolean createMissing) {
        // The path is built as a string, so folderName may hold nested subfolders; for example,
        // base /data/files and "plans/3" give /data/files/plans/3.
        String folder = baseFolder.getAbsolutePath() + "/" + folderName;

        File requestedFolder = new File(folder);

        // An existing directory is returned whatever createMissing says.
        if (requestedFolder.isDirectory())
            return requestedFolder;

        // mkdirs also creates missing parents and returns false if the path exists as a file or
        // cannot be made; with createMissing false nothing is attempted, and both cases yield
        // null.
        boolean isCreated = createMissing && requestedFolder.mkdirs();

        return isCreated ? requestedFolder : null;
    }

    // ===========================================================================================
    // APP DATA FILES
    // ===========================================================================================

    @Nullable
    public Uri getFileProviderContentUriForFile(@Nullable File file) {
        // Delegates to the static variant with this manager's Context, so any FileProvider
        // exception ends as null.
        return getFileProviderContentUriForFile(getContext(), file);
    }

    @Nullable
    public File getAvatarFolder() {
        return getPrivateFolder("avatar");
    }

    @Nullable
    public File getFitFolder() {
        return getPrivateFolder("fit");
    }

    @Nullable
    public File getFitDeltasFolder() {
        // With the marker present, fit deltas go to external storage; without write permission
        // that branch returns null instead of falling back to the private folder.
        if (isSdCfgFileExists("cfg_StdFayeLiveTrackPublisher_KeepFits"))
            return getPublicFolderIfPermitted("fitdeltas");
        else
            return getPrivateFolder("fitdeltas");
    }

    @Nullable
    public File getLogFolder() {
        // Same switch as for fit deltas: with the marker but no write permission, callers get null
        // rather than the private logs folder.
        if (isSdCfgFileExists("cfg_StdFileManager_LogToSD"))
            return getPublicFolderIfPermitted("logs");
        else
            return getPrivateFolder("logs");
    }

    @Nullable
    public File getLogFile(@NonNull String filename, boolean includeTimestamp) {
        File logFolder = getLogFolder();
        if (logFolder == null)
            return null;

        String actualFilename;
        if (includeTimestamp) {
            final TimeInstant now = TimeInstant.now();
            // The yyyyMMdd_HHmmss_ pattern adds a 16-character prefix (8 + 1 + 6 + 1), so names
            // sort by creation time and files created in different seconds do not collide.
            actualFilename = now.format("yyyyMMdd_HHmmss_") + filename;
        } else {
            actualFilename = filename;
        }

        // Only the logs folder is created on disk; the returned File is just a path.
        return new File(logFolder, actualFilename);
    }

    @Nullable
    public File getPlanFile(@NonNull CruxPlanId cruxPlanId) {
        // A plan is stored in a subfolder for its provider type, under the name built by
        // getPlanFilename.
        return getPlanFile(cruxPlanId.getCruxPlanProviderType(), getPlanFilename(cruxPlanId));
    }

    @Nullable
    public File getPlanFile(@NonNull CruxPlanProviderType cruxPlanProviderType,
                            @NonNull String filename) {
        File plansFolder = getPlansFolder(cruxPlanProviderType);
        if (plansFolder == null)
            return null;

        return new File(plansFolder, filename);
    }

    @NonNull
    public String getPlanFilename(@NonNull CruxPlanId cruxPlanId) {
        // For example, provider id 42 gives "42.plan".
        return cruxPlanId.getProviderId() + ".plan";
    }

    @Nullable
    public File getPlansFolder(@NonNull CruxPlanProviderType cruxPlanProviderType) {
        File plansFolder;
        // The cfg_StdFileManager_PlansOnSd marker selects external storage, whereas
        // getPlansSdFolder ignores the marker and always looks there.
        if (isSdCfgFileExists("cfg_StdFileManager_PlansOnSd"))
            plansFolder = getPublicFolderIfPermitted("plans");
        else
            plansFolder = getPrivateFolder("plans");
        if (plansFolder == null)
            return null;

        // Appending "" turns whatever getCode returns into a string, so code 3 becomes subfolder
        // "3", created if missing.
        return checkInitFolder(plansFolder, cruxPlanProviderType.getCode() + "", true);
    }

    @Nullable
    public File getPlansSdFolder() {
        return getPublicFolderIfPermitted("plans");
    }

    @Nullable
    public File getRoutesFolder() {
        return getPrivateFolder("routes");
    }
    
    @Nullable
    public File getPublicRoutesFolder() {
        return getPublicFolderIfPermitted("routes");
    }

    @RequiresPermission(anyOf = { Manifest.permission.WRITE_EXTERNAL_STORAGE })
    @Nullable
    public File getPublicTmpFile(@NonNull String filename) {
        return getPublicTmpFile(filename, false);
    }

    @RequiresPermission(anyOf = { Manifest.permission.WRITE_EXTERNAL_STORAGE })
    @Nullable
    public File getPublicTmpFile(@NonNull String filename, boolean includeTimestamp) {
        File tmpFolder = getPublicTmpFolder();
        if (tmpFolder == null)
            return null;

        String actualFilename;
        if (includeTimestamp) {
            final TimeInstant now = TimeInstant.now();
            actualFilename = now.format("yyyyMMdd_HHmmss_") + filename;
        } else {
            actualFilename = filename;
        }

        // The tmp folder is created on demand, but the file itself is not.
        return new File(tmpFolder, actualFilename);
    }

    @RequiresPermission(anyOf = { Manifest.permission.WRITE_EXTERNAL_STORAGE })
    @Nullable
    public File getPublicTmpFolder() {
        return getPublicFolder("tmp");
    }

    @RequiresPermission(anyOf = { Manifest.permission.WRITE_EXTERNAL_STORAGE })
    @Nullable
    public File getPublicTmpFolder(@NonNull String tmpFolder) {
        File permittedTmpFolder = getPublicTmpFolder();
        if (permittedTmpFolder == null)
            return null;

        // Nested under the public tmp folder, so "export" resolves to the public root followed by
        // tmp/export.
        return checkInitFolder(permittedTmpFolder, tmpFolder, true);
    }

    /**
     * The IfPermitted variants only suppress the lint permission check and delegate unchanged;
     * without permission they return null, because getPublicFolder checks at runtime.
     */
    @SuppressLint("MissingPermission")
    @Nullable
    public File getPublicTmpFolderIfPermitted(@NonNull String tmpFolder) {
        return getPublicTmpFolder(tmpFolder);
    }

    @SuppressLint("MissingPermission")
    @Nullable
    public File getPublicTmpFolderIfPermitted() {
        return getPublicTmpFolder();
    }

    @SuppressLint("MissingPermission")
    @Nullable
    public File getPublicTmpFileIfPermitted(@NonNull String filename) {
        return getPublicTmpFile(filename);
    }

    @SuppressLint("MissingPermission")
    @Nullable
    public File getPublicTmpFileIfPermitted(@NonNull String filename, boolean includeTimestamp) {
        return getPublicTmpFile(filename, includeTimestamp);
    }

    // ===========================================================================================
    // PRIVATE DATA FILES
    // ===========================================================================================

    @Nullable
    public File getPrivateFolder(@NonNull String folder) {
        // getFilesDir is internal app storage and needs no permission; the null check covers the
        // case where it cannot be obtained.
        File privateFolder = getContext().getFilesDir();
        if (privateFolder == null)
            return null;

        return checkInitFolder(privateFolder, folder, true);
    }

    @Nullable
    public File getPrivateFile(@NonNull String filename) {
        File privateFolder = getContext().getFilesDir();
        if (privateFolder == null)
            return null;

        // Unlike getPrivateFolder, the file sits directly in the files root and nothing is created
        // on disk.
        return new File(privateFolder, filename);
    }

    @Nullable
    public File getPrivateTmpFolder() {
        return getPrivateFolder("tmp");
    }

    @Nullable
    public File getPrivateTmpFolder(@NonNull String tmpFolder) {
        File privateTmpFolder = getPrivateTmpFolder();
        if (privateTmpFolder == null)
            return null;

        // Gives a named subfolder under private tmp, created if missing, so "upload" maps to
        // files/tmp/upload.
        return checkInitFolder(privateTmpFolder, tmpFolder, true);
    }

    @Nullable
    public File getPrivateTmpFile(@NonNull String filename) {
        return getPrivateTmpFile(filename, false);
    }

    @Nullable
    public File getPrivateTmpFile(@NonNull String filename, boolean includeTimestamp) {
        File tmpFolder = getPrivateTmpFolder();
        if (tmpFolder == null)
            return null;

        String actualFilename;
        if (includeTimestamp) {
            final TimeInstant now = TimeInstant.now();
            actualFilename = now.format("yyyyMMdd_HHmmss_") + filename;
        } else {
            actualFilename = filename;
        }

        // Same timestamp scheme as getLogFile, but under the private tmp folder, whose old files
        // onDeleteOldFiles clears.
        return new File(tmpFolder, actualFilename);
    }

    @Nullable
    public File getMapPackDataFile() {
        File privateMapsFolder = getPrivateMapsFolder();
        if (privateMapsFolder == null) {
            // The failure is logged before null is returned.
            L.e("getMapPackDataFile FS error");
            return null;
        }
        // The same name that getMapPackDataFileName returns.
        return new File(privateMapsFolder, "mappack-gzip.json");
    }

    @Nullable
    public File getPrivateMapsFolder() {
        return getPrivateFolder("maps");
    }

    // ===========================================================================================
    // PUBLIC DATA FILES
    // ===========================================================================================

    /**
     * @return the public folder on external storage, or null if writing to it is not permitted
     */
    @RequiresPermission(anyOf = { Manifest.permission.WRITE_EXTERNAL_STORAGE })
    @Nullable
    public File getPublicFolder() {
        // Permission is checked on every call, so the public root appears or disappears as the
        // user grants or revokes write access.
        if (PermissionHelper.hasWriteExternalStorage(getContext())) {
            return FileHelper.getExternalStorageFolder(publicBaseDir);
        } else {
            L.e("getPublicFolder not permitted");
            return null;
        }
    }

    @RequiresPermission(anyOf = { Manifest.permission.WRITE_EXTERNAL_STORAGE })
    @Nullable
    public File getPublicFolder(@NonNull String folder) {
        // Missing folders are created by default.
        return getPublicFolder(folder, true);
    }

    @RequiresPermission(anyOf = { Manifest.permission.WRITE_EXTERNAL_STORAGE })
    @Nullable
    public File getPublicFolder(@NonNull String folder, boolean createMissing) {
        File publicFolder = getPublicFolder();
        if (publicFolder == null)
            return null;

        return checkInitFolder(publicFolder, folder, createMissing);
    }

    @SuppressLint("MissingPermission")
    @Nullable
    public File getPublicFolderIfPermitted(@NonNull String folder) {
        return getPublicFolder(folder);
    }

    @SuppressLint("MissingPermission")
    @Nullable
    public File getPublicFolderIfPermitted(@NonNull String folder, boolean createMissing) {
        return getPublicFolder(folder, createMissing);
    }

    @SuppressLint("MissingPermission")
    @Nullable
    public File getPublicFolderIfPermitted() {
        return getPublicFolder();
    }

    // ================================================================================================
    // MAPS
    // ================================================================================================

    @NonNull
    public String getMapPackDataFileName() {
        return "mappack-gzip.json";
    }

    @Nullable
    public File getMapTilesFolder() {
        // Always null here, so callers must handle the absence of a tiles folder.
        return null;
    }

    // ===========================================================================================
    // TOOLS
    // ===========================================================================================

    @WorkerThread
    protected void onDeleteOldFiles() {
        // Enforces the worker-thread requirement declared by @WorkerThread, since everything below
        // touches the file system.
        ThreadChecker.assertWorker();

        // Files older than two days count as stale in the logs folder and in both tmp folders.
        final TimePeriod oldFileAge = TimePeriod.fromDays(2);

        final File logFolder = getLogFolder();
        FileHelper.deleteOldFiles(logFolder, oldFileAge);

        File tmpFolder = getPrivateTmpFolder();
        FileHelper.deleteOldFiles(tmpFolder, oldFileAge);

        // Public tmp is only reachable with write permission; without it the folder passed on is
        // null.
        tmpFolder = getPublicTmpFolderIfPermitted();
        FileHelper.deleteOldFiles(tmpFolder, oldFileAge);

        // Fit deltas are removed wholesale, whatever their age. Because getFitDeltasFolder creates
        // the folder if it is missing, the folder may be made here only to be deleted.
        File fitDeltasFolderToDelete = getFitDeltasFolder();
        FileHelper.deleteFolder(fitDeltasFolderToDelete);
    }

    // ===========================================================================================
    // StdManager
    // ===========================================================================================

    @OverridingMethodsMustInvokeSuper
    @Override
    protected void onStart() {
    }

    @Override
    public void onAllStarted() {
        // Cleanup starts only after every manager has started, and runs off the main thread.
        deleteOldFilesAsync();
    }

    @OverridingMethodsMustInvokeSuper
    @Override
    protected void onStop() {
    }

    @SuppressLint("StaticFieldLeak")
    private void deleteOldFilesAsync() {
        L.i(">> AsyncTask executeOnExecutor in deleteOldFilesAsync");
        // Runs on the shared THREAD_POOL_EXECUTOR, so it can proceed in parallel with other
        // AsyncTasks instead of queuing behind them on the serial executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                L.i("<< AsyncTask doInBackground in deleteOldFilesAsync");
                onDeleteOldFiles();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ===========================================================================================
    // TOOLS
    // ===========================================================================================

    @Nullable
    public static Uri getFileProviderContentUriForFile(@NonNull Context context, @Nullable File file) {
        try {
            // The authority is the package name plus ".fileprovider", which has to match the
            // FileProvider declared in the manifest. Any exception, such as a file outside the
            // provider's configured roots, is printed and turned into null.
            final String authority = context.getPackageName() + ".fileprovider";
            return FileProvider.getUriForFile(context, authority, file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isSdCfgFileExists(@NonNull String filename) {
        // Whether the named file exists, as reported by FileHelper.isSdRootFileExists, acts as an
        // on/off switch for several behaviours in this class.
        return FileHelper.isSdRootFileExists(filename);
    }
}
