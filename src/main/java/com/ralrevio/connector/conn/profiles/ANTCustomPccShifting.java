package com.ralrevio.connector.conn.profiles;

import android.support.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.pages.antplus.shifting.ANTDataPageShifting;
import com.ralrevio.connector.pages.antplus.shifting.ANTPlusShiftingDataPageFactory;

/**
 * ANTCustomPcc specialized for shifting
 */
public abstract class ANTCustomPccShifting extends ANTCustomPcc {

    private static final Logger L = new Logger("ANTCustomPccShifting");


    public ANTCustomPccShifting(@NonNull ANTConnectionParams antConnectionParams, @NonNull AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver) {
        super(deviceStateChangeReceiver, ANTChannelCfg.fromANTConnectionParams(antConnectionParams), antConnectionParams.getName());
    }

    /**
     * Callback for a shifting ant+ data page
     *
     * @param dp a shifting data page
     */
    protected abstract void onANTDataPageShifting(@NonNull ANTDataPageShifting dp);


    /**
     * Callback for a device specific data page - all device specific pages are fed through
     * the shifting data page factory, assuming that they are all shifting data pages.
     *
     * @param data the raw ant data
     */
    @Override
    protected void onANTDataPageDeviceSpecific(@NonNull byte[] data) {
        // Unlike the moxy class there is no debounce, so every device-specific page is decoded.
        ANTDataPageShifting dp = ANTPlusShiftingDataPageFactory.create(data);
        // A null page is logged and dropped, so onANTDataPageShifting only ever receives decoded
        // pages.
        if (dp == null) {
            L.e("onANTDataPageDeviceSpecific create FAILED");
            return;
        }

        onANTDataPageShifting(dp);
    }

}
