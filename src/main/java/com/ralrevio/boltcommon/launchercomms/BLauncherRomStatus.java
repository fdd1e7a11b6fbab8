/*
 * Holds one ROM update snapshot, made of a status code plus current and recommended version
 * strings, and moves it through intents. populateIntent writes it as extras on the sending side,
 * and fromIntent rebuilds an equal object on the receiving side. The status code is either a
 * download percentage or one of the negative ROM_STATUS_ constants. getUpgradeState and the
 * private toString(int) both test for the 0..100 range before switching on those constants.
 * Instances are immutable, with value-based equals and hashCode.
 */
package com.ralrevio.boltcommon.launchercomms;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * ROM status that can be carried in an Intent.
 */
public class BLauncherRomStatus {
    
    /** Special romUpdate value indicating ROM is checking for upgrades. */
    public static final int ROM_STATUS_CHECKING = -10;
    
    /** Special romUpdate value indicating ROM is upto-date. */
    public static final int ROM_STATUS_UPTODATE = -2;
    
    /** Special romUpdate value indicating ROM is ready to download. */
    public static final int ROM_STATUS_READY_TO_DOWNLOAD = -3;
    
    /** Special romUpdate value indicating ROM download failed. */
    public static final int ROM_STATUS_READY_TO_DOWNLOAD_FAIL = -4;
    
    /**
     * Special romUpdate value indicating an network error occurred.
     */
    public static final int ROM_STATUS_NETWORK_ERROR = -5;

    /**
     * Special romUpdate value indicating a storage error occurred.
     */
    public static final int ROM_STATUS_STORAGE_ERROR = -6;
    
    /**
     * Special romUpdate value indicating a package error occurred.
     */
    public static final int ROM_STATUS_PACKAGE_ERROR = -7;
    
    /** Special romUpdate value indicating ROM ready for install. */
    public static final int ROM_STATUS_READY_TO_INSTALL = -8;
    
    /** Special romUpdate value indicating a non-specific error occurred. */
    public static final int ROM_STATUS_UNSPECIFIED_ERROR = -9;
    
    /** Special romUpdate value indicating the status is unknown. */
    public static final int ROM_STATUS_UNKNOWN = -1;
    
    /** The current rom version */
    @Nullable
    private final String currentVersion;
    
    /** The recommended rom version. */
    @Nullable
    private final String recommendedVersion;
    
    @Nullable
    public String getCurrentVersion() {
        return currentVersion;
    }

    @Nullable
    public String getRecommendedVersion() {
        return recommendedVersion;
    }

    public int getRomStatus() {
        return romStatus;
    }

    /**
     * The ROM download status (0 - 100 for download percentage, 
     * or one of the ROM_STATUS_* values for other states)
     */
    private final int romStatus;
    
    /**
     * No range check is made, so any int is kept. A value outside 0..100 that matches no constant
     * becomes UNKNOWN in getUpgradeState and prints as "? n".
     */
    public BLauncherRomStatus(int romStatus, @Nullable String currentVersion, @Nullable String recommendedVersion) {
        this.currentVersion = currentVersion;
        this.recommendedVersion = recommendedVersion;
        this.romStatus = romStatus;
    }
    
    void populateIntent(@NonNull Intent intent) {
        // currentVersion is written even when null, while recommendedVersion is skipped when null.
        // Either way fromIntent reads null back, so a null version survives the round trip.
        intent.putExtra("currentVersion", currentVersion);
        if (recommendedVersion != null) {
            intent.putExtra("recommendedVersion", recommendedVersion);
        }
        intent.putExtra("romStatus", romStatus);
    }
    
    @NonNull 
    static BLauncherRomStatus fromIntent(@NonNull Intent intent) {
        // A missing romStatus extra falls back to -1, which equals ROM_STATUS_UNKNOWN.
        int romStatus = intent.getIntExtra("romStatus", -1);
        String currentVersion = intent.getStringExtra("currentVersion");
        String recommendedVersion = intent.getStringExtra("recommendedVersion");
        return new BLauncherRomStatus(romStatus, currentVersion, recommendedVersion);
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines the same three fields that equals compares, with a null version counting as 0,
        // so equal statuses hash alike.
        result = prime * result
                + ((currentVersion == null) ? 0 : currentVersion.hashCode());
        result = prime * result + romStatus;
        result = prime * result
                + ((recommendedVersion == null) ? 0 : recommendedVersion.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BLauncherRomStatus other = (BLauncherRomStatus) obj;
        if (currentVersion == null) {
            if (other.currentVersion != null)
                return false;
        } else if (!currentVersion.equals(other.currentVersion))
            return false;
        if (romStatus != other.romStatus)
            return false;
        if (recommendedVersion == null) {
            if (other.recommendedVersion != null)
                return false;
        } else if (!recommendedVersion.equals(other.recommendedVersion))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "BLauncherRomStatus [current=" + currentVersion + ", recommended=" + recommendedVersion +
                ", romStatus=" + romStatus + " " + toString(romStatus) + "]";
    }

    /**
     * Reduces the status to one of six USER_ROM_OPTION_ values. For example, 42 (a download at
     * 42%) gives 3, and ROM_STATUS_READY_TO_INSTALL (-8) gives 5. The error codes -4 to -7 and -9
     * fall to default and give 0, the same as UNKNOWN.
     */
    public int getUpgradeState() {
        if (romStatus >= 0 && romStatus <= 100) {
            return USER_ROM_OPTION_DOWNLOADING;
        }
        
        switch (romStatus) {
            case ROM_STATUS_CHECKING:
                return USER_ROM_OPTION_CHECKING;
            case ROM_STATUS_READY_TO_DOWNLOAD:
                return USER_ROM_OPTION_DOWNLOAD;
            case ROM_STATUS_READY_TO_INSTALL:
                return USER_ROM_OPTION_INSTALL;
            case ROM_STATUS_UNKNOWN:
            // default shares its return with ROM_STATUS_UNKNOWN. The UPTODATE case below it still
            // matches -2, because case order does not affect matching.
            default:
                return USER_ROM_OPTION_UNKNOWN;
            case ROM_STATUS_UPTODATE:
                return USER_ROM_OPTION_UP_TO_DATE;
        }
    }
    
    /**
     * These are the values returned by getUpgradeState. They are private, so callers only ever see
     * the bare ints 0 to 5.
     */
    private static final int USER_ROM_OPTION_UNKNOWN = 0;
    private static final int USER_ROM_OPTION_CHECKING = 1;
    private static final int USER_ROM_OPTION_UP_TO_DATE = 2;
    private static final int USER_ROM_OPTION_DOWNLOADING = 3;
    private static final int USER_ROM_OPTION_DOWNLOAD = 4;
    private static final int USER_ROM_OPTION_INSTALL = 5;

    /**
     * Gives a readable label for logging. A value in 0..100 prints as a percentage, so 42 gives
     * "42%". Each known constant gets a short tag, and anything else, such as 150, gives "? 150".
     */
    private static String toString(int romStatus) {
        if (romStatus >= 0 && romStatus <= 100) {
            return romStatus + "%";
        }
        switch (romStatus) {
            case ROM_STATUS_CHECKING:
                return "CHECKING";
            case ROM_STATUS_UPTODATE:
                return "UP-TO-DATE";
            case ROM_STATUS_READY_TO_DOWNLOAD:
                return "RDY_TO_DL";
            case ROM_STATUS_READY_TO_DOWNLOAD_FAIL:
                return "RDY_TO_DL_FAIL";
            case ROM_STATUS_NETWORK_ERROR:
                return "NW_ERR";
            case ROM_STATUS_STORAGE_ERROR:
                return "IO_ERR";
            case ROM_STATUS_PACKAGE_ERROR:
                return "PKG_ERR";
            case ROM_STATUS_READY_TO_INSTALL:
                return "RDY_TO_INSTALL";
            case ROM_STATUS_UNSPECIFIED_ERROR:
                return "ERR";
            case ROM_STATUS_UNKNOWN:
                return "UNKNOWN";
            default:
                return "? " + romStatus;
        }
    }

}
