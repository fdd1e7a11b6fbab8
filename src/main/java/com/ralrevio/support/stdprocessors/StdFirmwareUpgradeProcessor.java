/*
 * Tracks a firmware upgrade driven by the FirmwareUpgrade capability and rebroadcasts its progress
 * locally. The processor registers itself as a capability listener at construction and keeps
 * download progress, flash progress and the last result in fields. On each progress callback it
 * sends a PROGRESS_CHANGED or COMPLETE broadcast tagged with its sensor id, and the nested
 * Listener forwards valid broadcasts to overridable hooks. The remaining methods delegate to the
 * capability: starting or cancelling the upgrade, checking whether one is running, and adding or
 * removing further capability listeners.
 */
package com.ralrevio.support.stdprocessors;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.stdworkout.StdValue;

public class StdFirmwareUpgradeProcessor extends StdProcessor implements FirmwareUpgrade.Listener {

    @NonNull
    private static final Logger L = new Logger("StdFirmwareUpgradeProcessor");

    @NonNull
    private final FirmwareUpgrade mCap;

    /**
     * Download percentage, -1 when nothing is tracked; it is capped at 99 until the capability
     * reports completion, then set to 100.
     */
    private int mDownloadProgress = -1;
    
    /**
     * Flash percentage, -1 when idle; it is reset to 0 by any download progress and capped at 99
     * while flashing.
     */
    private int mUpgradeProgress = -1;

    @Nullable
    private FirmwareUpgrade.FirmwareUpgradeResult mLastResult;

    public static class Listener extends LocalIntentListener {

        private static final String PREFIX = "com.ralrevio.support.stdprocessors.StdFirmwareUpgradeProcessor";

        private static final String PROGRESS_CHANGED =
                PREFIX + "PROGRESS_CHANGED";

        private static final String COMPLETE =
                PREFIX + "COMPLETE";

        protected void onProgressChanged(int sensorId, int downloadProgress, int upgradeProgress) {
        }

        protected void onComplete(int sensorId, @NonNull FirmwareUpgrade.FirmwareUpgradeResult result) {
        }

        /**
         * The extra keys must match those read in onReceive.
         */
        private static void notifyProgressChanged(@NonNull Context context, int sensorId,
                int downloadProgress, int upgradeProgress) {
            Intent intent = new Intent(PROGRESS_CHANGED);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("downloadProgress", downloadProgress);
            intent.putExtra("upgradeProgress", upgradeProgress);
            sendLocalBroadcast(context, intent);
        }

        private static void notifyComplete(@NonNull Context context, int sensorId,
                @NonNull FirmwareUpgrade.FirmwareUpgradeResult result) {
            Intent intent = new Intent(COMPLETE);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("result", result);
            sendLocalBroadcast(context, intent);
        }

        /**
         * Final, so subclasses react only through onProgressChanged and onComplete.
         */
        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(PROGRESS_CHANGED);
            filter.addAction(COMPLETE);
        }

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            if (action.equals(PROGRESS_CHANGED)) {
                int sensorId = intent.getIntExtra("sensorId", -1);
                int downloadProgress = intent.getIntExtra("downloadProgress", -1);
                int upgradeProgress = intent.getIntExtra("upgradeProgress", -1);
                // -1 marks a missing extra, so any broadcast sent while either progress field is
                // -1 never reaches onProgressChanged.
                if (sensorId != -1 && downloadProgress != -1 && upgradeProgress != -1) {
                  onProgressChanged(sensorId, downloadProgress, upgradeProgress);
                }
            } else if (action.equals(COMPLETE)) {
                int sensorId = intent.getIntExtra("sensorId", -1);
                FirmwareUpgrade.FirmwareUpgradeResult result =
                        (FirmwareUpgrade.FirmwareUpgradeResult) intent.getSerializableExtra("result");
                if (sensorId != -1 && result != null) {
                    onComplete(sensorId, result);
                }
            }
        }
    }

    public StdFirmwareUpgradeProcessor(@NonNull Parent parent, @NonNull FirmwareUpgrade cap) {
        super(parent);
        mCap = cap;
        // Registers this processor so its fields follow the capability; addListener attaches
        // further listeners alongside it.
        mCap.addListener(this);
    }

    public void addListener(@NonNull FirmwareUpgrade.Listener listener) {
        mCap.addListener(listener);
    }

    public void cancelFirmwareUpgrade() {
        mCap.cancelFirmwareUpgrade();
    }

    public int getDownloadProgress() {
        return mDownloadProgress;
    }

    @Nullable
    public FirmwareUpgrade.FirmwareUpgradeResult getLastResult() {
        return mLastResult;
    }

    public int getUpgradeProgress() {
        return mUpgradeProgress;
    }

    public boolean isFirmwareUpgradeInProgress() {
        return mCap.isFirmwareUpgradeInProgress();
    }
    
    @Override
    public void onFirmwareDownloadProgressChanged(int progress, boolean complete) {
        L().v("onFirmwareDownloadProgressChanged", progress, complete);
        // Any download progress resets flash progress to 0, so during download a pair such as 40/0
        // is broadcast.
        mUpgradeProgress = 0;
        // Example: progress 100 with complete false is held at 99; only complete set to true
        // yields 100.
        if (complete) {
            mDownloadProgress = 100;
        } else if (progress > 99) {
            mDownloadProgress = 99;
        } else {
            mDownloadProgress = progress;
        }
        Listener.notifyProgressChanged(getContext(), getSensorId(), mDownloadProgress, mUpgradeProgress);
    }

    @Override
    public void onFirmwareFlashProgressChanged(int progress, boolean complete) {
        L().v("onFirmwareFlashProgressChanged", progress, complete);
        // On completion both progress fields return to -1 and the result becomes SUCCESS; only
        // COMPLETE is broadcast, with no final progress update.
        if (complete) {
            mDownloadProgress = -1;
            mUpgradeProgress = -1;
            mLastResult = FirmwareUpgrade.FirmwareUpgradeResult.SUCCESS;
            Listener.notifyComplete(getContext(), getSensorId(), mLastResult);
        } else {
            // Example: flash progress 100 that is not yet complete is held at 99.
            if (progress > 99) {
                mUpgradeProgress = 99;
            } else {
                mUpgradeProgress = progress;
            }
            // Carries the current download progress alongside; if that value is -1, the receiving
            // Listener discards this broadcast.
            Listener.notifyProgressChanged(getContext(), getSensorId(), mDownloadProgress, mUpgradeProgress);
        }
    }

    @Override
    public void onFirmwareUpgradeFailed(@NonNull FirmwareUpgrade.FirmwareUpgradeResult result) {
        L().i("onFirmwareUpgradeFailed", result);
        // Failure updates the fields but sends no local broadcast, and onComplete is reached only
        // from the success path above.
        mLastResult = result;
        mUpgradeProgress = -1;
        mDownloadProgress = -1;
    }

    public void removeListener(@NonNull FirmwareUpgrade.Listener listener) {
        mCap.removeListener(listener);
    }

    @NonNull
    public FirmwareUpgrade.FirmwareUpgradeResult upgradeFirmware() {
        // The capability's immediate result is returned unchanged; the progress fields change only
        // when its callbacks arrive.
        return mCap.upgradeFirmware();
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Nullable
    @Override
    public StdValue getValue(@NonNull CruxDefn defn) {
        return null;
    }

    @Override
    public String toString() {
        return "StdFirmwareUpgradeProcessor []";
    }
}
