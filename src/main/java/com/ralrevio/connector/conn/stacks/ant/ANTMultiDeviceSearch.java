/*
 * Shares one ANT+ multi-device search among any number of listeners and turns its results into
 * ANTMultiDeviceSearchResult values. start registers a listener and opens the search only if none
 * is running. stop unregisters a listener and, once none remain, closes the search and clears
 * cached results. A found device is converted, cached by its result ID and sent to every listener
 * with an RSSI of 0. Later RSSI updates look up that cached entry by ID and send it again with the
 * real RSSI, and the search handle and cache are only touched while holding the ML lock.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;

import java.util.EnumSet;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Encapsulate ANT+ multi-device search over the sensor types in {@link #DEVICE_TYPES}.
 **/
public class ANTMultiDeviceSearch {

    private static ANTMultiDeviceSearch sInstance;

    @NonNull
    public static ANTMultiDeviceSearch get() {
        // Locking on the class makes lazy creation race-free, so every caller gets the same
        // instance and therefore shares one search and one listener set.
        synchronized (ANTMultiDeviceSearch.class) {
            if (sInstance == null) {
                sInstance = new ANTMultiDeviceSearch();
            }
            return sInstance;
        }
    }

    /**
     * Types requested from the search; a result is still dropped in create if ANTSensorType has no
     * mapping for its type.
     */
    @NonNull
    public static final EnumSet<DeviceType> DEVICE_TYPES =
            EnumSet.of(DeviceType.BIKE_CADENCE, DeviceType.BIKE_POWER, DeviceType.BIKE_SPD,
                    DeviceType.BIKE_SPDCAD, DeviceType.HEARTRATE, DeviceType.STRIDE_SDM);

    public static class ANTMultiDeviceSearchResult {

        @NonNull
        public final ANTSensorType antSensorType;

        public final int antDeviceNumber;

        public ANTMultiDeviceSearchResult(@NonNull ANTSensorType antSensorType,
                                          int antDeviceNumber) {
            this.antSensorType = antSensorType;
            this.antDeviceNumber = antDeviceNumber;
        }

        @Override
        public String toString() {
            return "ANTMultiDeviceSearchResult [antSensorType=" + antSensorType + " antDeviceNumber=" + antDeviceNumber + "]";
        }

        /**
         * Returns null when the library result has no device type or when
         * ANTSensorType.fromAntPlusDeviceType cannot map it; the search callback then skips that
         * device without caching or notifying.
         */
        @Nullable
        public static ANTMultiDeviceSearchResult
        create(@NonNull com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult multiDeviceSearchResult) {
            DeviceType deviceType = multiDeviceSearchResult.getAntDeviceType();
            if (deviceType == null) {
                return null;
            }

            ANTSensorType antSensorType = ANTSensorType.fromAntPlusDeviceType(deviceType);
            if (antSensorType == null) {
                return null;
            }
            int antDeviceNumber = multiDeviceSearchResult.getAntDeviceNumber();

            return new ANTMultiDeviceSearchResult(antSensorType, antDeviceNumber);
        }

    }

    /**
     * Called once per newly found device with rssi 0 and again on each RSSI update for it, always
     * while the ML lock is held.
     */
    public interface Listener {
        void onDeviceFound(@NonNull ANTMultiDeviceSearchResult antDeviceInfo, int rssi);
    }

    @NonNull
    private static final Logger L = new Logger("ANTMultiDeviceSearch");

    /**
     * Iterated inside the search callbacks; the copy-on-write set gives each loop a snapshot and
     * ignores duplicate adds.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Both fields are read and written only inside synchronized (ML) blocks.
     */
    private static class MustLock {
        MultiDeviceSearch multiDeviceSearch;
        /**
         * Keyed by the library's resultID, which RSSI updates refer to instead of the device
         * itself.
         */
        final SparseArray<ANTMultiDeviceSearchResult> multiDeviceSearchResults = new SparseArray<>();
    }

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * @param listener The listener for search result.
     */
    public void start(@NonNull Context context,
                      @NonNull final Listener listener) {
        synchronized (ML) {
            // Adding the same listener twice leaves one entry, so a single stop removes it.
            mListeners.add(listener);

            L.i("start", mListeners.size(), "listeners");

            // A second caller only joins the running search; its context is not used.
            if (ML.multiDeviceSearch != null) {
                return;
            }

            ML.multiDeviceSearch = new MultiDeviceSearch(context, DEVICE_TYPES, mSearchCallbacks, mRssiCallback);
        }
    }

    /**
     * Removes the listener. The search is closed once no listeners remain.
     */
    public void stop(@NonNull Listener listener) {
        synchronized (ML) {
            mListeners.remove(listener);

            L.i("stop", mListeners.size(), "listeners remaining");

            // The search stays open while any listener is registered; stopping a listener that was
            // never added still reaches this check.
            if (mListeners.isEmpty()) {
                L.i("stop no more listeners, stopping");

                if (ML.multiDeviceSearch != null) {
                    ML.multiDeviceSearch.close();
                    ML.multiDeviceSearch = null;
                    // Clearing drops IDs from the closed search, so stray RSSI updates for them
                    // are ignored.
                    ML.multiDeviceSearchResults.clear();
                }
                else {
                    L.assert_("stop search should have been running");
                }
            }
        }
    }

    @NonNull
    private final MultiDeviceSearch.RssiCallback mRssiCallback = new MultiDeviceSearch.RssiCallback() {
        @Override
        public void onRssiUpdate(int resultID, int rssi) {
            synchronized (ML) {
                ANTMultiDeviceSearchResult multiDeviceSearchResult = ML.multiDeviceSearchResults.get(resultID);
                // IDs not yet reported through onDeviceFound, or dropped by create or by stop,
                // have no entry and are ignored.
                if (multiDeviceSearchResult == null) {
                    return;
                }

                L.i("<< MULTI onRssiUpdate", multiDeviceSearchResult, rssi);

                for (Listener listener : mListeners) {
                    listener.onDeviceFound(multiDeviceSearchResult, rssi);
                }
            }
        }
    };

    @NonNull
    private final MultiDeviceSearch.SearchCallbacks mSearchCallbacks = new MultiDeviceSearch.SearchCallbacks() {
        @Override
        public void onDeviceFound(com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult multiDeviceSearchResult) {
            if (multiDeviceSearchResult == null) {
                return;
            }

            // Conversion runs outside the lock because it touches no shared state.
            ANTMultiDeviceSearchResult antMultiDeviceSearchResult =
                    ANTMultiDeviceSearchResult.create(multiDeviceSearchResult);
            if (antMultiDeviceSearchResult == null) {
                return;
            }

            L.i("<< MULTI onDeviceFound", antMultiDeviceSearchResult);

            synchronized (ML) {
                ML.multiDeviceSearchResults.put(multiDeviceSearchResult.resultID, antMultiDeviceSearchResult);

                for (Listener listener : mListeners) {
                    // No signal strength is known at discovery, so 0 is passed until an RSSI
                    // update arrives.
                    listener.onDeviceFound(antMultiDeviceSearchResult, 0);
                }
            }
        }

        // Search start and stop are only logged; listeners are not told.
        @Override
        public void onSearchStarted(MultiDeviceSearch.RssiSupport rssiSupport) {
            L.i("<< MULTI onSearchStarted");
        }

        @Override
        public void onSearchStopped(RequestAccessResult requestAccessResult) {
            L.i("<< MULTI onSearchStopped");
        }
    };

}
