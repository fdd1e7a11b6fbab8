/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.EnumSet;

/**
 * Stand-in for the plugins' search for several ANT+ device types at once. It starts when the
 * ANT+ plugins app is installed; devices are found only when the caller playing the radio reports them.
 */
public class MultiDeviceSearch {

    public enum RssiSupport {
        UNAVAILABLE
    }

    public interface SearchCallbacks {
        void onDeviceFound(MultiDeviceSearchResult deviceFound);

        void onSearchStarted(RssiSupport rssiSupport);

        void onSearchStopped(RequestAccessResult reason);
    }

    public interface RssiCallback {
        void onRssiUpdate(int resultID, int rssi);
    }

    /** A device the search found. */
    public static class MultiDeviceSearchResult {

        public final int resultID;
        private final DeviceType mDeviceType;
        private final int mDeviceNumber;

        public MultiDeviceSearchResult(int resultID, DeviceType deviceType, int deviceNumber) {
            this.resultID = resultID;
            mDeviceType = deviceType;
            mDeviceNumber = deviceNumber;
        }

        public DeviceType getAntDeviceType() {
            return mDeviceType;
        }

        public int getAntDeviceNumber() {
            return mDeviceNumber;
        }
    }

    private final SearchCallbacks mSearchCallbacks;
    private final RssiCallback mRssiCallback;
    private boolean mClosed = false;

    public MultiDeviceSearch(Context context, EnumSet<DeviceType> deviceTypes, final SearchCallbacks searchCallbacks, RssiCallback rssiCallback) {
        mSearchCallbacks = searchCallbacks;
        mRssiCallback = rssiCallback;
        final boolean installed = AntPluginPcc.isPluginsInstalled(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (installed) {
                    searchCallbacks.onSearchStarted(RssiSupport.UNAVAILABLE);
                } else {
                    searchCallbacks.onSearchStopped(RequestAccessResult.DEPENDENCY_NOT_INSTALLED);
                }
            }
        });
    }

    /**
     * Only records the flag, which nothing here reads. A start or stop callback that has already
     * been posted still runs.
     */
    public void close() {
        mClosed = true;
    }
}
