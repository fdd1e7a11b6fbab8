/*
 * Abstract base for firmware control-point helpers. The constructor accepts only the firmware
 * control point or the DFU control point characteristic type and throws for any other. Subclasses
 * implement the upgrade, progress, cancel and packet logic, and report through the protected
 * notify methods. Those methods fetch the listener collection from the FCP observer and post the
 * callbacks to a main-thread handler created here. postInterupt likewise defers the observer's
 * interrupt onto that handler.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.packets.Packet;

import java.util.Collection;

/**
 * The Firmware Control Point characteristic helper class.
 */
public abstract class FCP_Helper extends ControlPointHelper {

    @NonNull
    private static final Logger L = new Logger("FCP_Helper");

    /**
     * Every callback and interrupt posted from this class runs on this main-thread handler.
     */
    @NonNull
    private final Handler mCallbackHandler = Handler.main("FCP_Helper");

    /**
     * Keeps the observer as the narrower FCP type, so interrupt and listener lookup need no cast.
     * getObserver returns it through a covariant override.
     */
    @NonNull
    private final Observer mFcpObserver;

    //
    // Observer
    //

    public interface Observer extends ControlPointHelper.Observer {
        /**
         * Called to interrupt, with the given reason.
         */
        void interrupt(@NonNull String reason);

        @NonNull
        Collection<FirmwareUpgrade.Listener> getFirmwareUpgradeListeners();
    }

    @Override
    @NonNull
    protected Observer getObserver() {
        return mFcpObserver;
    }

    public FCP_Helper(@NonNull Observer observer, @NonNull BTLECharacteristic.Type controlPointType) {
        super(observer, controlPointType);
        mFcpObserver = observer;

        // The check runs after the super constructor, so the base has already accepted the type
        // before it is rejected. The message names only one of the two allowed types.
        if (!controlPointType.equals(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT) &&
                !controlPointType.equals(BTLECharacteristic.Type.WAHOO_DFU_CONTROL_POINT))
            throw new IllegalArgumentException(
                    "BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT expected");
    }

    //
    // FirmwareUpgrade
    //

    /**
     * @return progress in percent
     */
    public abstract int getFirmwareDownloadProgess();

    /**
     * @return progress in percent
     */
    public abstract int getFirmwareFlashProgress();

    public abstract boolean isFirmwareUpgradeInProgress();

    @Nullable
    public abstract FirmwareUpgrade.FirmwareUpgradeResult getLastFirmwareResult();

    @NonNull
    public abstract FirmwareUpgrade.FirmwareUpgradeResult upgradeFirmware(
            FirmwareVersion currentVersion);

    public abstract void cancelFirmwareUpgrade();

    //
    // START - super must override
    //

    @Override
    protected abstract void onDeviceNotConnected();

    @Override
    protected abstract void onDeviceConnected();

    @Override
    public abstract void processPacket(@NonNull Packet packet);

    //
    // END - super must override
    //

    //
    // Notifications
    //

    protected void notifyFirmwareDownloadProgressChanged(final int progressPercent,
            final boolean complete) {
        // Logging happens only at multiples of 5, such as 0, 5 and 10, to keep the log short.
        // Listeners still receive every value.
        if (progressPercent % 5 == 0) {
            L.v("notifyFirmwareDownloadProgressChanged", progressPercent, complete);
        }

        // The collection is fetched at call time but iterated later inside the posted Runnable.
        final Collection<FirmwareUpgrade.Listener> listeners = mFcpObserver.getFirmwareUpgradeListeners();
        // When there are no listeners, nothing is posted.
        if (listeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FirmwareUpgrade.Listener listener : listeners) {
                    listener.onFirmwareDownloadProgressChanged(progressPercent, complete);
                }
            }
        });
    }

    protected void notifyFirmwareFlashProgressChanged(final int progressPercent,
            final boolean complete) {
        // Uses the same multiple-of-5 logging rule as download progress.
        if (progressPercent % 5 == 0) {
            L.v("notifyFirmwareFlashProgressChanged", progressPercent, complete);
        }

        final Collection<FirmwareUpgrade.Listener> listeners = mFcpObserver.getFirmwareUpgradeListeners();
        if (listeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FirmwareUpgrade.Listener listener : listeners) {
                    listener.onFirmwareFlashProgressChanged(progressPercent, complete);
                }
            }
        });
    }

    protected void notifyFirmwareUpgradeFailed(@NonNull final FirmwareUpgrade.FirmwareUpgradeResult error) {
        L.v("notifyFirmwareUpgradeFailed", error);

        final Collection<FirmwareUpgrade.Listener> listeners = mFcpObserver.getFirmwareUpgradeListeners();
        // A failure is not posted when no listener is registered, but it is still logged above.
        if (listeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FirmwareUpgrade.Listener listener : listeners) {
                    listener.onFirmwareUpgradeFailed(error);
                }
            }
        });
    }

    protected void postInterupt(@NonNull final String reason) {
        L.i("postInterupt queuing", reason);
        // The interrupt is queued rather than called directly, so the observer's interrupt runs
        // later on the main-thread handler. The queue and action log lines let the delay between
        // them be traced.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                L.i("postInterupt actioning", reason);
                mFcpObserver.interrupt(reason);
            }
        });
    }
}
