/*
 * A plain stand-in for the device's launcher (package com.ralrevio.boltlauncher), another program on the device that
 * is not rebuilt here. It receives what the app broadcasts to it and answers as the launcher does: it sets the clock,
 * powers the device off or restarts it, installing first the app update the app downloaded (as the launcher does when
 * the device starts again), and answers the ROM requests with the ROM's status. It serves no ROM images: a check finds
 * nothing newer, a download or install has nothing to work on.
 */
package com.ralrevio.boltlauncher;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.NonNull;

import com.ralrevio.boltcommon.launchercomms.BLauncherRomClient;
import com.ralrevio.boltcommon.launchercomms.BLauncherRomServer;
import com.ralrevio.boltcommon.launchercomms.BLauncherRomStatus;
import com.ralrevio.boltcommon.sys.BApkUtils;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.support.database.StdCfgManager;

/** Stand-in for the launcher's service: started once, as the device starts its launcher before the app. */
public class BLService {

    static final String PREFIX = "com.ralrevio.boltlauncher.BLService.";
    static final String SET_TIME = PREFIX + "SET_TIME";
    static final String SHUTDOWN = PREFIX + "SHUTDOWN";
    static final String REBOOT = PREFIX + "REBOOT";

    /** What the device does when the launcher turns it off or restarts it. */
    public interface Power {
        void powerOff();

        void reboot();

        /** Installs an app package of the given version. */
        void install(@NonNull java.io.File apk, int versionCode);
    }

    @NonNull
    private final Context mContext;

    @NonNull
    private final Power mPower;

    /** The ROM status last reported; the launcher starts knowing only its own version. */
    private int mRomStatus = BLauncherRomStatus.ROM_STATUS_UNKNOWN;

    private StdCfgManager.StdUserProfile mStdUserProfile;

    public BLService(@NonNull Context context, @NonNull Power power) {
        mContext = context;
        mPower = power;
    }

    public void start() {
        mSystemReceiver.start(mContext);
        mRomServer.start(mContext);
    }

    /** The ROM running: the system the launcher runs on, its Android release and API level. */
    @NonNull
    static String getRomVersion() {
        return Build.VERSION.RELEASE + "." + Build.VERSION.SDK_INT;
    }

    /** The user profile the app last sent, or null before it sent one. */
    public StdCfgManager.StdUserProfile getStdUserProfile() {
        return mStdUserProfile;
    }

    /** The app update waiting in the device's storage, newer than the app installed, is installed and removed. */
    private void installAppUpgrade() {
        BApkUtils.BApk apk = BApkUtils.getBoltAppUpgradeApk(mContext);
        if (apk != null) {
            mPower.install(apk.getFile(), apk.getVersion());
            FileHelper.deleteFolder(apk.getFile().getParentFile());
        }
    }

    private void notifyStatus(int romStatus) {
        mRomStatus = romStatus;
        BLauncherRomClient.notifyStatus(mContext, new BLauncherRomStatus(romStatus, getRomVersion(), null));
    }

    @NonNull
    private final GlobalIntentListener mSystemReceiver = new GlobalIntentListener() {
        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(SET_TIME);
            filter.addAction(SHUTDOWN);
            filter.addAction(REBOOT);
        }

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            if (SET_TIME.equals(action)) {
                long timeMs = intent.getLongExtra("timeMs", -1);
                if (timeMs > 0) {
                    ((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).setTime(timeMs);
                }
            } else if (SHUTDOWN.equals(action)) {
                installAppUpgrade();
                mPower.powerOff();
            } else if (REBOOT.equals(action)) {
                installAppUpgrade();
                mPower.reboot();
            }
        }
    };

    @NonNull
    private final BLauncherRomServer mRomServer = new BLauncherRomServer() {
        @Override
        protected void onReq_CheckRom() {
            notifyStatus(BLauncherRomStatus.ROM_STATUS_CHECKING);
            notifyStatus(BLauncherRomStatus.ROM_STATUS_UPTODATE);
        }

        @Override
        protected void onReq_Status() {
            notifyStatus(mRomStatus);
        }

        @Override
        protected void onReq_UpgradeRom() {
            notifyStatus(BLauncherRomStatus.ROM_STATUS_PACKAGE_ERROR);
        }

        @Override
        protected void onReq_DownloadRom() {
            notifyStatus(BLauncherRomStatus.ROM_STATUS_READY_TO_DOWNLOAD_FAIL);
        }

        @Override
        protected void onReq_StdUserProfile(@NonNull StdCfgManager.StdUserProfile stdUserProfile) {
            mStdUserProfile = stdUserProfile;
        }
    };
}
