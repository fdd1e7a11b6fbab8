/*
 * Backs up and restores Bolt configuration as a zip of preference files, each on a background
 * thread from AsyncTask's thread pool. Backup gathers selected user-wide settings and every app
 * profile's settings into a CruxBoltPrefs, skipping those that isBackedUp excludes. It saves them
 * to a temporary folder, zips that folder's files to BFileManager's backup zip and deletes the
 * folder. Restore unzips the given file, loads the prefs from it and applies them through
 * BACfgManager.setValuesFromBxCA. Both calls return at once, and their outcome is only logged.
 */
package com.ralrevio.bolt.service.sys;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.io.ZipHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BBoltCfg;
import com.ralrevio.connector.capabilities.bolt.BoltCfg.BCompCfg;
import com.ralrevio.connector.packets.bolt.cfg.BBoltCfgPacket;
import com.ralrevio.connector.packets.bolt.cfg.BCompCfgPacket;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;
import com.ralrevio.crux.utility.CruxPrefs;

import java.io.File;

@SuppressLint("SdCardPath")
public class BACfgBackupUtils {
    @NonNull
    private final static Logger L = new Logger("BACfgBackupUtils");

    /**
     * backupFolder is only the parent of the temporary "tmp" working folder; the zip is written to
     * BFileManager's backup zip file instead.
     */
    @SuppressLint("StaticFieldLeak")
    public static void backup(@NonNull final File backupFolder) {
        L.v(">> AsyncTask executeOnExecutor in backup");
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            @NonNull
            protected Boolean doInBackground(Void... voids) {
                L.v("<< AsyncTask executeOnExecutor in backup");

                final long startTimeMs = TimePeriod.upTimeMs();

                // Delete old backup if it exists
                File cfgBackupZipFile = BFileManager.get().getCfgBackupZipFile();
                // Without a backup zip location nothing is written, not even the temporary folder.
                if (null == cfgBackupZipFile) {
                    L.e("backup FS error");
                    return false;
                }
                // The stale zip is deleted first; if the delete fails, this only warns and carries
                // on.
                if (cfgBackupZipFile.isFile()) {
                    if (!cfgBackupZipFile.delete()) {
                        L.w("backup delete FAILED", cfgBackupZipFile);
                    }
                }

                // A leftover tmp folder from an earlier run is removed so that old pref files
                // don't end up in the new zip.
                final File backupPrefsFolder = new File(backupFolder, "tmp");
                if (backupPrefsFolder.isDirectory()) {
                    FileHelper.deleteFolder(backupPrefsFolder);
                }

                if (!backupPrefsFolder.isDirectory()) {
                    if (!backupPrefsFolder.mkdirs()) {
                        L.e("backup mkdirs FAILED");
                        return false;
                    }
                }

                final BCfgManager bCfgManager = BCfgManager.get();

                final CruxBoltPrefs boltPrefs = new CruxBoltPrefs();

                // A null user section skips the seven user-wide settings, but profile settings are
                // still backed up.
                final CruxPrefs userPrefs = boltPrefs.registerUserPrefs();
                if (userPrefs != null) {
                    add(bCfgManager, userPrefs, BCompCfg.METRIC_ELEVATION);
                    add(bCfgManager, userPrefs, BCompCfg.METRIC_SPEED_DISTANCE);
                    add(bCfgManager, userPrefs, BCompCfg.METRIC_TEMPERATURE);
                    add(bCfgManager, userPrefs, BCompCfg.METRIC_WEIGHT);
                    add(bCfgManager, userPrefs, BCompCfg.LOCALE);
                    add(bCfgManager, userPrefs, BCompCfg.TIME_FMT);
                    add(bCfgManager, userPrefs, BCompCfg.BOLT_TIME_ZONE);
                }

                // Each profile gets its own prefs section; a profile whose section comes back null
                // is skipped.
                for (Integer profileId : bCfgManager.getAppProfileIds(null, true)) {
                    final CruxPrefs appPrefs = boltPrefs.registerAppPrefs(profileId);
                    if (appPrefs == null)
                        continue;

                    for (BBoltCfg bBoltCfg : BBoltCfg.VALUES) {
                        if (isBackedUp(bBoltCfg))
                            add(bCfgManager, appPrefs, profileId, bBoltCfg);
                    }
                }

                // On a save failure the temporary folder is removed. The old zip was already
                // deleted above, so no backup file remains.
                if (!boltPrefs.save(backupPrefsFolder.getAbsolutePath())) {
                    L.e("backup prefs save FAILED");
                    FileHelper.deleteFolder(backupPrefsFolder);
                    return false;
                }

                final File[] filesToZip = backupPrefsFolder.listFiles();

                // listFiles returns null when the folder can't be listed; that case and an empty
                // folder both end the backup without a zip.
                if ((filesToZip == null) || (filesToZip.length <= 0)) {
                    L.e("backup no files to zip", backupPrefsFolder);
                    FileHelper.deleteFolder(backupPrefsFolder);
                    return false;
                } else {
                    final boolean ok = ZipHelper.zipFiles(filesToZip, cfgBackupZipFile);
                    L.ve(ok, "backup zipFolder", ToString.ok(ok));

                    // The temporary folder is deleted after zipping whatever the zip result.
                    FileHelper.deleteFolder(backupPrefsFolder);

                    final long overallMs = TimePeriod.upTimeElapsedMs(startTimeMs);
                    L.v("backup took", overallMs, "ms");
                    return true;
                }
            }

            @Override
            protected void onPostExecute(@NonNull Boolean ok) {
                L.ve(ok, "<< AsyncTask onPostExecute in backup", ToString.ok(ok));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns false for exactly the seven listed values and true for every other value, so any
     * BBoltCfg not named here is backed up by default.
     */
    public static boolean isBackedUp(@NonNull BBoltCfg bBoltCfg) {
        switch (bBoltCfg) {
            case UPGRADE_STATE:
            case UPGRADE_DOWNLOAD_PERCENT:
            case BOLT_BATTERY:
            case BOLTAPP_VERSION:
            case PAGE_DEFN:
            case BUZZ_MARIO:
            case FIRST_RUN_STATE:
                return false;
            default:
                return true;
        }
    }

    @SuppressLint("StaticFieldLeak")
    public static void restore(@NonNull final File restoreZipFile) {
        L.v(">> AsyncTask executeOnExecutor in restore");
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            @NonNull
            protected Boolean doInBackground(Void... voids) {
                L.v("<< AsyncTask doInBackground in restore");

                final long startTimeMs = TimePeriod.upTimeMs();

                // The returned folder holds the extracted pref files; null means extraction failed
                // and nothing is applied.
                final File restorePrefsFolder = ZipHelper.unzipFile(restoreZipFile);
                if (restorePrefsFolder == null) {
                    L.e("restore unzip failed", restoreZipFile);
                    return false;
                }

                final CruxBoltPrefs boltPrefs = new CruxBoltPrefs();

                L.v("restore restoring", restorePrefsFolder);

                // On a load failure the extracted folder is deleted and no values are applied.
                if (!boltPrefs.load(restorePrefsFolder.getAbsolutePath())) {
                    L.e("restore prefs load FAILED", restorePrefsFolder);
                    FileHelper.deleteFolder(restorePrefsFolder);
                    return false;
                }

                final BACfgManager baCfgManager = BACfgManager.get();

                baCfgManager.setValuesFromBxCA(boltPrefs, null);

                // The extracted folder is removed only after the values have been applied.
                FileHelper.deleteFolder(restorePrefsFolder);

                final long overallMs = TimePeriod.upTimeElapsedMs(startTimeMs);
                L.v("restore took", overallMs, "ms");
                return true;
            }

            @Override
            protected void onPostExecute(@NonNull Boolean ok) {
                L.ve(ok, "<< AsyncTask onPostExecute in restore", ToString.ok(ok));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads one profile's value for the setting and encodes it into that profile's prefs section;
     * despite its name, the boltPrefs parameter is the section returned by registerAppPrefs.
     */
    private static void add(@NonNull BCfgManager bCfgManager,
                            @NonNull CruxPrefs boltPrefs,
                            int profileId,
                            @NonNull BBoltCfg bBoltCfg) {
        final Object value = bCfgManager.getValue(null, profileId, bBoltCfg);
        BBoltCfgPacket.encodeToCruxPrefs(boltPrefs, bBoltCfg, value);
    }

    /**
     * User-wide overload: the bBoltCfg parameter holds a BCompCfg, whose current value is encoded
     * with BCompCfgPacket into the user prefs section.
     */
    private static void add(@NonNull BCfgManager bCfgManager,
                            @NonNull CruxPrefs boltPrefs,
                            @NonNull BCompCfg bBoltCfg) {
        BCompCfgPacket.encodeToCruxPrefs(boltPrefs, bBoltCfg, bCfgManager.getValue(bBoltCfg));
    }
}
