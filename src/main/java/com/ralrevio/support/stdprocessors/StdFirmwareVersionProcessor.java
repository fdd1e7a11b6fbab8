package com.ralrevio.support.stdprocessors;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.capabilities.FirmwareVersion;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.conn.characteristics.FirmwareVersionHelper;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.stdworkout.StdValue;

import java.util.Map;

/**
 * Processor for a sensor's FirmwareVersion capability. It exposes the installed and recommended
 * versions and relays upgrade-required events as local broadcasts. It produces no workout values.
 */
public class StdFirmwareVersionProcessor extends StdProcessor implements FirmwareVersion.Listener {
    private static final Logger L = new Logger("StdFirmwareVersionProcessor");

    //
    // FIRMWARE_UPGRADE_REQUIRED
    //

    /**
     * A local broadcast Intent is sent with this action whenever FIRMWARE_UPGRADE_REQUIRED is
     * received.
     * <pre>
     * Extra Keys:
     * - sensorId - The sensorId of the sensor that received the FIRMWARE_UPGRADE_REQUIRED.
     * - currentVersion - The current version.
     * - recommendedVersion - The recommend version.
     * </pre>
     */
    public static class Listener extends LocalIntentListener {

        private static final String PREFIX = "com.ralrevio.support.stdprocessors.StdFirmwareVersionProcessor";
        private static final String FIRMWARE_UPGRADE_REQUIRED = PREFIX + "FIRMWARE_UPGRADE_REQUIRED";

        /**
         * Used only by the outer processor. The extra keys must match those read in onReceive.
         */
        private static void notifyFirmwareUpgradeRequired(@NonNull Context context, int sensorId,
                                                          @NonNull String currentVersion, @NonNull String recommendedVersion) {
            Intent intent = new Intent(FIRMWARE_UPGRADE_REQUIRED);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("currentVersion", currentVersion);
            intent.putExtra("recommendedVersion", recommendedVersion);
            sendLocalBroadcast(context, intent);
        }

        protected void onFirmwareUpgradeRequired(int sensorId, @NonNull String currentVersion,
                                                 @NonNull String recommendedVersion) {
            // No-op
        }

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(FIRMWARE_UPGRADE_REQUIRED);
        }

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
                case FIRMWARE_UPGRADE_REQUIRED: {
                    // A missing sensorId reads as -1, and -1 is treated as absent. The callback
                    // therefore never fires for a sensor whose id is -1.
                    int sensorId = intent.getIntExtra("sensorId", -1);
                    String currentVersion = intent.getStringExtra("currentVersion");
                    String recommendedVersion = intent.getStringExtra("recommendedVersion");
                    // If any extra is missing, the intent is dropped silently instead of calling
                    // the subclass with partial data.
                    if ((sensorId != -1) && (currentVersion != null) && (recommendedVersion != null))
                        onFirmwareUpgradeRequired(sensorId, currentVersion, recommendedVersion);
                    break;
                }
            }
        }
    }

    public interface Parent extends StdProcessor.Parent {
        @NonNull
        public ProductType getProductType();
    }

    // LOCAL

    @NonNull
    private final FirmwareVersion mCap;

    // CTRS

    public StdFirmwareVersionProcessor(@NonNull Parent parent, @NonNull FirmwareVersion cap) {
        super(parent);
        mCap = cap;
        // The processor registers itself so that capability events reach onFirmwareUpgradeRequired
        // below.
        mCap.addListener(this);

        // Only FirmwareVersionHelper implementations receive the parent's product type. Other
        // implementations never get it.
        if (mCap instanceof FirmwareVersionHelper) {
            ((FirmwareVersionHelper)mCap).setProductType(parent.getProductType());
        }
    }

    // PUBLIC API

    /** The firmware version that is currently installed. */
    @Nullable
    public String getCurrentVersion() {
        return mCap.getFirmwareVersion();
    }

    /** The int current firmware version that is currently installed. */
    @Nullable
    public Integer getCurrentVersionInt() {
        String currentVersion = mCap.getFirmwareVersion();
        // Returns null before the sensor has reported a version. Otherwise Convert.versionStrToInt
        // does the conversion.
        return currentVersion == null ? null : Convert.versionStrToInt(currentVersion);
    }

    /** The current firmware of the sensor, this may not have been reported yet, in this case null is returned. */
    @Nullable
    public String getFirmwareVersion() {
        return mCap.getFirmwareVersion();
    }

    /** The current versions of each component of the sensor, some components may not have been reported yet. */
    @NonNull
    public Map<SensorComponent, String> getFirmwareVersions() {
        return mCap.getFirmwareVersions();
    }

    /** The firmware version recommended by the app (only valid if isFirmwareUpgradeRequired is true). */
    @Nullable
    public String getRecommendedVersion() {
        // Returns null whenever no upgrade is required, even if the capability holds a recommended
        // version.
        return mCap.isFirmwareUpgradeRequired() ? mCap.getRecommendedFirmwareVersion() : null;
    }

    /** True if we are running an old sensor firmware version which we highly recommend the user upgrades.*/
    public boolean isFirmwareUpgradeRequired() {
        return mCap.isFirmwareUpgradeRequired();
    }

    // CONNECTABLE CAPABILITY LISTENER

    @Override
    public void onFirmwareUpgradeRequired(@NonNull String currentVersion, @NonNull String recommendedVersion) {
        L.i("<< FirmwareVersion onFirmwareUpgradeRequired", currentVersion, recommendedVersion);
        // Broadcast locally so that any registered Listener gets this processor's sensor id.
        Listener.notifyFirmwareUpgradeRequired(getContext(), getSensorId(), currentVersion, recommendedVersion);
    }

    @Override
    public void onFirmwareVersion(@NonNull String firmwareVersion) {
        L.i("<< FirmwareVersion onFirmwareVersion", firmwareVersion);
    }

    // StdProcessor

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Nullable
    @Override
    public StdValue getValue(@NonNull CruxDefn defn) {
        // This processor contributes no CruxDefn values.
        return null;
    }

    @Override
    public String toString() {
        return "StdFirmwareVersionProcessor []";
    }
}
