package com.ralrevio.connector.conn.profiles;

import android.support.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTDataPageMoxy;

/**
 * ANTCustomPcc specialized for moxy
 */
public abstract class ANTCustomPccMoxy extends ANTCustomPcc {

    private static final Logger L = new Logger("ANTCustomPccMoxy");

    // only pass up moxy data pages every 2s
    private static final int MOXY_DEBOUNCE_MS = 2000;

    /**
     * 0 means no page has been accepted yet, so the first page always passes.
     */
    private static class MustLock {
        long lastMoxyMeasurement = 0;  // upTimeMs
    }

    @NonNull
    private final MustLock ML = new MustLock();

    public ANTCustomPccMoxy(@NonNull ANTConnectionParams antConnectionParams, @NonNull AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver) {
        super(deviceStateChangeReceiver, ANTChannelCfg.fromANTConnectionParams(antConnectionParams), antConnectionParams.getName());
    }

    /**
     * Callback for a moxy ant+ data page
     *
     * @param dp a moxy data page
     */
    protected abstract void onANTDataPageMoxy(@NonNull ANTDataPageMoxy dp);

    /**
     * Callback for a device specific data page - all device specific pages are fed through
     * the moxy data page constructor, assuming that they are all moxy data pages.
     *
     * @param data the raw ant data
     */
    @Override
    protected void onANTDataPageDeviceSpecific(@NonNull byte[] data) {
        // Drops any device-specific page arriving within 2000 ms of the last accepted one.
        // Example: if a page is accepted at 10000 ms uptime, pages up to 12000 ms are dropped. The
        // timestamp is set before decoding, so a page that fails to decode still starts a new
        // window.
        synchronized (ML) {
            if ((ML.lastMoxyMeasurement != 0)
                    && (TimePeriod.upTimeElapsedMs(ML.lastMoxyMeasurement) <= MOXY_DEBOUNCE_MS)) {
                return;
            } else {
                ML.lastMoxyMeasurement = TimePeriod.upTimeMs();
            }
        }

        // A null result means the data could not be decoded. It is logged and no callback is made.
        ANTDataPageMoxy dp = ANTDataPageMoxy.create(data);
        if (dp == null) {
            L.e("onANTDataPageDeviceSpecific create FAILED");
            return;
        }

        onANTDataPageMoxy(dp);
    }

}
