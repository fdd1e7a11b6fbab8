/*
 * Static front for one process-wide ANTServiceBinder. bind creates the binder on first use and
 * binds it; unbind unbinds it and discards it, so the next bind creates a fresh one. Channel
 * acquisition, adapter listing and unbound events are forwarded to the binder, falling back to
 * null, an empty list or doing nothing when there is no binder. getHardwareState combines
 * ANTChecker's status with the adapter count to report whether ANT hardware is usable.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.channel.AdapterInfo;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.util.ant.ANTChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

public class ANTService {

    @NonNull
    private static final Logger L = new Logger("ANTService");

    @SuppressLint("StaticFieldLeak")
    private static final AtomicReference<ANTServiceBinder> sANTServiceBinder = new AtomicReference<>();

    public static void bind(@NonNull Context context) {
        L.i("bind");

        ANTServiceBinder antServiceBinder = sANTServiceBinder.get();

        // Later bind calls reuse the existing binder, ignore their context and call bind on it
        // again.
        if (antServiceBinder == null) {
            // lazily create
            antServiceBinder = new ANTServiceBinder(context);
            sANTServiceBinder.set(antServiceBinder);
        }

        antServiceBinder.bind();
    }

    public static void unbind() {
        ANTServiceBinder antServiceBinder = sANTServiceBinder.get();

        if (antServiceBinder != null) {
            L.i("unbind");
            antServiceBinder.unbind();
            sANTServiceBinder.set(null);
        }
        else {
            L.e("unbind not bound");
        }
    }

    public static boolean isBound() {
        ANTServiceBinder antServiceBinder = sANTServiceBinder.get();
        // A binder that exists but reports no service yet still counts as not bound.
        return (antServiceBinder == null) ? false : antServiceBinder.getAntService() != null;
    }

    /**
     * @param context               The context.
     * @param antChannelCfg         The channel configuration.
     * @param stateChangedListener  The adapter event handler.
     * @param dataReceivedListener  The channel event handler.
     * @return                      The channel, or null if not bound.
     */
    public static @Nullable ANTChannel acquireChannel(@NonNull Context context, @NonNull ANTChannelCfg antChannelCfg,
                                                      @NonNull IAntAdapterEventHandler stateChangedListener,
                                                      @NonNull IAntChannelEventHandler dataReceivedListener) {
        ANTServiceBinder antServiceBinder = sANTServiceBinder.get();
        if (antServiceBinder == null) {
            L.i("acquireChannel not bound");
            return null;
        }
        else {
            return antServiceBinder.acquireChannel(context, antChannelCfg,
                    stateChangedListener, dataReceivedListener);
        }
    }

    /**
     * Shares the ANTService class lock with getAdaptersInfo, so the two never run at the same
     * time.
     */
    public static synchronized void handleEventUnbound() {
        ANTServiceBinder antServiceBinder = sANTServiceBinder.get();
        if (antServiceBinder == null) {
            return;
        }

        antServiceBinder.handleEventUnbound();
    }


    @NonNull
    public static synchronized Collection<AdapterInfo> getAdaptersInfo() {
        ANTServiceBinder antServiceBinder = sANTServiceBinder.get();
        if (antServiceBinder == null) {
            L.w("getAdaptersInfo not bound (yet)");
            // A new empty list, never null, which makes getHardwareState report
            // HARDWARE_NOT_ENABLED.
            return new ArrayList<>();
        }
        else {
            return antServiceBinder.getAdaptersInfo();
        }
    }

    @NonNull
    static HardwareConnectorEnums.HardwareConnectorState getHardwareState(@NonNull Context context) {
        ANTChecker.ANTStatus antStatus = ANTChecker.checkStatus(context);
        // For example SUPPORTED with zero adapters gives HARDWARE_NOT_ENABLED, and with one or
        // more gives HARDWARE_READY.
        switch (antStatus) {
            case NOT_SUPPORTED:
                return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;

            case MISSING_SERVICES:
                return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_ENABLED;

            case SUPPORTED:
                if (ANTService.getAdaptersInfo().size() > 0) {
                    return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_READY;
                }
                else {
                    return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_ENABLED;
                }
        }
        // Reached only for a status missing from the switch, and it is then treated as
        // unsupported.
        Logger.assert_(antStatus);
        return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
    }
}
