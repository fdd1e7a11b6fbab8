/*
 * Finds Bolt APK builds stored in numbered folders on external storage and decides whether one
 * should replace the installed Bolt app. getLatestApk scans the base folder, keeps each numeric
 * subfolder that holds a BoltApp file, and returns the one with the highest number as a BApk.
 * getBoltAppUpgradeApk then compares that number with the versionCode of the installed package
 * found by getBoltPackageInfo. All methods are static and hold no state, so the storage and
 * package list are read again on every call.
 */
package com.ralrevio.boltcommon.sys;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;

import java.io.File;
import java.util.Comparator;
import java.util.List;

public class BApkUtils {
    
    private static final Logger L = new Logger("BApkUtils");
    
    private static final String BOLT_PACKAGE_NAME = "com.ralrevio.bolt";
    
    /**
     * Pairs a version number, taken from the name of its folder, with the APK file found inside
     * that folder; both values are fixed at construction.
     */
    public static class BApk {
        
        private final int version;
        
        @NonNull
        private final File file;

        public BApk(int version, @NonNull File file) {
            this.version = version;
            this.file = file;
        }
        
        @NonNull
        public File getFile() {
            return file;
        }
        
        public int getVersion() {
            return version;
        }
        
        @Override
        public String toString() {
            return "BApk{" + version + ", " + file + "}";
        }
    }
    
    /**
     * Returns the APK base folder.
     */
    @Nullable
    public static File getApkBaseDir() {
        return FileHelper.getExternalStorageFolder("/system_update_elemnt/");
    }
    
    /**
     * Returns the APK, this does not check that it exists only where it should be.
     */
    @Nullable
    public static File getApkFile(int version) {
        // Builds the path from the same base folder as getApkBaseDir, with the version as the
        // subfolder and BoltApp as the file name, so getLatestApk can check each folder it finds
        // by its parsed number.
        return FileHelper.getExternalStorageFile("/system_update_elemnt/" + version, "BoltApp");
    }

    /**
     * Returns the BApk to be upgraded to.
     */
    @Nullable
    public static BApk getBoltAppUpgradeApk(@NonNull Context context) {
        final BApk latestApk = getLatestApk();
        if (latestApk != null) {
            final int newVersion = latestApk.getVersion();
            
            final PackageInfo packageInfo = getBoltPackageInfo(context);
            if (packageInfo != null) {
                final int currVersion = packageInfo.versionCode;
                
                // Only a strictly higher folder number counts as an upgrade. With folders up to 15
                // and versionCode 14, the BApk for 15 is returned. With 15 installed the result is
                // null, and with 16 installed it is null and logged as an error.
                if (newVersion > currVersion) {
                    L.v("getBoltAppUpgradeApk upgrade available newVersion=" + newVersion, 
                            "currVersion=" + currVersion);
                    return latestApk;
                    
                } else if (newVersion == currVersion) {
                    L.v("getBoltAppUpgradeApk upgrade not needed newVersion=" + newVersion, 
                            "currVersion=" + currVersion);
                    return null;
                    
                } else {
                    L.e("getBoltAppUpgradeApk downgrade detected newVersion=" + newVersion, 
                            "currVersion=" + currVersion);
                    return null;
                }
            } else {
                L.e("getBoltAppUpgradeApk no package info newVersion=", newVersion);
                return null;
            }
        } else {
            L.v("getBoltAppUpgradeApk no APK found");
            return null;
        }
    }
    
    /**
     * Returns PackageInfo for Bolt, null if Bolt is not installed.
     */
    @Nullable
    public static PackageInfo getBoltPackageInfo(@NonNull Context context) {
        final PackageManager packageManager = context.getPackageManager();
        if (packageManager == null)
            return null;
        // Scans every installed package, requested with flags 0, and matches the package name
        // exactly; if no PackageInfo matches, Bolt is not installed and null is returned.
        final List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        if (packageInfos == null)
            return null;
        for (PackageInfo packageInfo : packageInfos) {
            if ((packageInfo.packageName != null) && packageInfo.packageName.equals(BOLT_PACKAGE_NAME))
                return packageInfo;
        }
        return null;
    }
    
    /**
     * Returns latest APK in the external storage, null if FS cannot be accessed.
     */
    @Nullable
    public static BApk getLatestApk() {
        final File baseDir = getApkBaseDir();
        if (baseDir == null) {
            L.e("getLatestApk FS not accessable");
            return null;
        }
            
        final File[] files = baseDir.listFiles();
        // A missing listing (null) and an empty folder both give null before any parsing or
        // sorting happens.
        if ((files == null) || (files.length == 0)) {
            L.i("getLatestApk base dir is empty", baseDir);
            return null;
        }
        
        final Array<BApk> apks = new Array<>();
        
        for (File file : files) {
            if (file.isDirectory() == false) {
                L.w("getLatestApk not a dir", file);
                continue;
            }
            
            // Folder names must parse as a decimal int, so folders 12, 15 and abc give versions 12
            // and 15, and abc is skipped with a warning.
            final Integer version = getInt(file.getName());
            if (version == null) {
                L.w("getLatestApk not a num", file);
                continue;
            }
            
            final File boltApk = getApkFile(version);
            if ((boltApk == null) || !boltApk.isFile()) {
                L.w("getLatestApk does not contain a BoltApp", file);
                continue;
            }
            
            apks.add(new BApk(version, boltApk));
        }
        
        // Sorts ascending by version so the last element has the highest number; with versions 12
        // and 15 the result is the BApk for 15.
        apks.sortKeepDups(new Comparator<BApk>() {
            @Override
            public int compare(BApk lhs, BApk rhs) {
                return lhs.version - rhs.version;
            }
        });
        
        return apks.getLast();
    }
    
    @Nullable
    private static Integer getInt(String str) {
        // Returns null instead of throwing for names that are not whole numbers, which
        // getLatestApk treats as a folder to skip.
        try {
            return Integer.parseInt(str);
        } catch(NumberFormatException ignore) {}
        return null;
    }
}
