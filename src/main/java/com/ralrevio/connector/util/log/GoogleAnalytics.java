package com.ralrevio.connector.util.log;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.capabilities.RunCalibration;
import com.ralrevio.connector.conn.connections.params.ProductType;

/**
 * Wrapper for GoogleAnalytics which appends "-dev" to the event action in debug builds
 */
public abstract class GoogleAnalytics {

    public interface IGoogleAnalyticsSender {
        void sendEvent(@NonNull String category, @NonNull String action, @NonNull String label,
                @Nullable Long value);
    }

    @NonNull
    private final static String DEV_SUFFIX = "-dev";

    @NonNull
    private final static String EVENT_CATEGORY = "api";

    @Nullable
    private static IGoogleAnalyticsSender sSender;

    @NonNull
    private static Logger L = new Logger("GoogleAnalytics");

    /**
     * btConnected() is called when a bluetooth connection is established.
     *
     * @param context Context passed operations
     * @param productType identifies the type of hardware
     */
    public static void btConnected(@NonNull Context context,
                                   @NonNull final ProductType productType) {
        send(context, "btConnected", productType.name(), null);
    }

    /**
     * deviceError() is called when an error has occurred with a device connection.
     *
     * @param context Context passed operations
     * @param productType identifies the type of hardware
     * @param error describes the type of error that has occurred
     */
    public static void deviceError(@NonNull Context context, @NonNull ProductType productType, @NonNull HardwareConnectorEnums.SensorConnectionError error) {
        // Uses toString() of both values here, where most other events use productType.name().
        send(context, "deviceError", (error + " (" + productType + ")"), null);
    }

    /**
     * discoveredDevice() is called when a new hardware device is discovered.
     *
     * @param context Context passed operations
     * @param productType identifies the type of hardware
     */
    public static void discoveredDevice(@NonNull Context context,
                                        @NonNull final ProductType productType) {
        send(context, "discoveredDevice", productType.name(), null);
    }

    /**
     * error() is called when an internal error occurs within the API.
     *
     * @param context Context passed operations
     * @param component  component where the error occurred
     * @param method     particular method where the error occurred
     * @param args       any additional context details about the error
     */
    public static void error(@NonNull Context context, @NonNull String component,
                             @NonNull String method, @NonNull Object... args) {
        // Builds the label "component.method: arg1 arg2"; for example, "Foo", "bar", 1, 2 gives
        // "Foo.bar: 1 2". trim() drops the trailing space, and with no args the label is
        // "Foo.bar:".
        StringBuilder sb = new StringBuilder();
        sb.append(component).append(".").append(method);
        sb.append(": ");
        for (Object arg : args) {
            sb.append(arg).append(" ");
        }
        String label = sb.toString().trim();
        send(context, "error", label, null);
        // Logs locally even when no sender is set, unlike the other events.
        L.e("error", component, label);
    }

    /**
     * firmwareUpgradeResultCp() is called to indicate the result of a CP firmware update.
     *
     * @param context Context passed operations
     * @param productType identifies the type of hardware
     * @param result indicates the success, error or cancellation
     */
    public static void firmwareUpgradeResultCp(@NonNull Context context,
                                               @NonNull final ProductType productType,
                                               @NonNull final String result) {
        send(context, "firmwareUpgradeResultCp", (result + " (" + productType.name() + ")"), null);
    }

    /**
     * firmwareUpgradeResultDfu() is called to indicate the result of a DFU firmware update.
     *
     * @param context Context passed operations
     * @param productType identifies the type of hardware
     * @param result indicates the success, error or cancellation
     * @param existingVersion major/minor version of existing firmware
     * @param newVersion major/minor version of new firmware
     */
    public static void firmwareUpgradeResultDfu(@NonNull Context context,
                                                @NonNull final ProductType productType,
                                                @NonNull final String result, final int existingVersion, final int newVersion) {
        // The value packs both versions as 10000 * existingVersion + newVersion; for example, 3
        // and 7 give 30007. It is computed in int before widening to long, so it only stays exact
        // while that sum fits in an int.
        send(context,
                "firmwareUpgradeResultDfu",
                (result + " (" + productType.name() + ")"),
                (long) ((10000 * existingVersion) + newVersion));
    }

    /**
     * firmwareUpgradeTime() is called to report the duration of a firmware update.
     *
     * @param context Context passed operations
     * @param productType identifies the type of hardware
     * @param seconds duration of the firmware update
     */
    public static void firmwareUpgradeTime(@NonNull Context context,
                                           @NonNull final ProductType productType, final long seconds) {
        send(context, "firmwareUpgradeTime", productType.name(), seconds);
    }

    /**
     * rflktLoadResult() is called when a device load config operation has completed.
     *
     * @param context Context passed operations
     * @param productType identifies the type of hardware
     * @param result result of the load config operation
     */
    public static void rflktLoadResult(@NonNull Context context,
                                       @NonNull final ProductType productType, final Rflkt.LoadConfigResult result) {
        send(context, "rflktLoadResult", (result + " (" + productType.name() + ")"), null);
    }


    /**
     * runCalibrationResult() is called when a run calibration has completed
     *
     * @param result identifies result of calibration
     */
    public static void runCalibrationResult(@NonNull Context context,
                                            @NonNull final RunCalibration.Result result) {
        send(context, "runCalibrationResult", result.name(), null);
    }

    /**
     * runCalibrationValue() is called to specify value of calibrated shift method for shot.
     *
     * @param context Context passed operations
     * @param value   size of shift method for shot
     */
    public static void runCalibrationValue(@NonNull Context context, final double value) {
        // Scales by 100 and truncates toward zero to send a whole number; for example, 1.237 is
        // sent as 123.
        send(context,
                "runCalibrationValue",
                "shiftMethod",
                (long) (value * 100));
    }

    /**
     * spindownComplete() is called to indicate a spindown has completed
     *
     * @param context   context passed operations
     * @param productType identifies the type of hardware
     * @param spindownTimeMS the time the spindown completed in
     */
    public static void spindownComplete(@NonNull Context context,
                                        @NonNull final ProductType productType, final long spindownTimeMS) {
        send(context, "spindownComplete", productType.name(), spindownTimeMS);
    }

    /**
     * Passing null turns reporting off; every event is then dropped until a sender is set again.
     */
    public static synchronized void setSender(IGoogleAnalyticsSender sender) {
        sSender = sender;
    }

    @Nullable
    private static synchronized IGoogleAnalyticsSender getSender() {
        return sSender;
    }

    private static void send(@NonNull Context context, @NonNull String action, @NonNull String label,
            @Nullable Long value) {
        // Read once into a local so one event uses one sender, even if setSender runs
        // concurrently.
        IGoogleAnalyticsSender sender = getSender(); 
        
        // Without a sender, events are dropped silently and nothing is logged.
        if (sender == null) {
            return;
        }
        L.v("send action=", action, "name=", label, "value=", value);

        // Added after logging, so the log shows the action without the debug suffix while the sent
        // event carries it.
        action += AppEnv.isDebug(context) ? DEV_SUFFIX : "";
        sender.sendEvent(EVENT_CATEGORY, action, label, value);
    }
}
