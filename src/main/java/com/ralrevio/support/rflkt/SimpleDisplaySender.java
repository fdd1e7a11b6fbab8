/*
 * Shows the current time on a connected display device. The constructor picks a bundled display
 * configuration from the connection's product type. Once start() runs the poller, each poll
 * fetches the ConfirmConnection and Rflkt capabilities, which exist only while connected. In READY
 * state it asks the device to confirm the connection. In ACCEPTED state, and once nothing is
 * loading, it sends the configuration if the device holds a different one; otherwise it pushes the
 * time as HH:mm:ss.
 */
package com.ralrevio.support.rflkt;

import android.content.Context;

import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.support.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Helper class for sending the current time to a display device
 */
public class SimpleDisplaySender {

    private static final Logger L = new Logger("SimpleDisplaySender");
    
    /**
     * SimpleDateFormat keeps internal state; here it is used only from onPoll.
     */
    private final SimpleDateFormat mTimeFormat_hhmmss = new SimpleDateFormat("HH:mm:ss", Locale.US);
    
    private final String mDeviceName;
    private final UUID mAppUuid;
    private final String mAppName;

    private final SensorConnection mSensorConnection;

    private final DisplayConfiguration displayConfiguration;
    /**
     * Runs onPoll repeatedly with a period of 500 until stop() is called.
     */
    private final Poller poller = new Poller(500, "SimpleDisplaySender") {

        @Override
        protected void onPoll() {
            ConfirmConnection cc = getConfirmConnectionCapability();
            Rflkt rc = getRflktCapability();

            // Returns quietly while disconnected or when the product type had no configuration,
            // leaving the poller running but idle.
            if (cc == null || rc == null || displayConfiguration == null) {
                return;
            }

            ConfirmConnection.State cc_state = cc.getState();
            if (cc_state == ConfirmConnection.State.READY) {
                // Asked again on every poll for as long as the state stays READY; the result is
                // only logged.
                boolean requestConfirmation = cc.requestConfirmation(ConfirmConnection.Role.MASTER,
                        mDeviceName, mAppUuid, mAppName);
                L.ie(requestConfirmation, "requestConfirmation", requestConfirmation);
            } else if (cc_state == ConfirmConnection.State.ACCEPTED && !rc.isLoading()) {
                // The configuration on the device is compared by equals; while a load is in
                // progress, the isLoading check skips this whole branch.
                if (displayConfiguration.equals(rc.getDisplayConfiguration())) {
                    Date date = Calendar.getInstance().getTime();
                    String text = mTimeFormat_hhmmss.format(date);
                    // The value is sent under the update key of TIME_CURRENT_HHMMSS, which the
                    // chosen configuration is expected to show.
                    rc.setValue(DisplayDataType.TIME_CURRENT_HHMMSS.getUpdateKey(), text);
                } else {
                    L.i("New config needs to be sent");
                    // After this call, polls wait out the load via isLoading and compare again
                    // once it finishes.
                    rc.loadConfig(displayConfiguration);
                }
            }
        }
    };

    public SimpleDisplaySender(Context context, SensorConnection sensorConnection, String myName, UUID uuid, String appName) {
        this.mSensorConnection = sensorConnection;
        this.mDeviceName = myName;
        this.mAppUuid = uuid;
        this.mAppName = appName;

        ProductType productType = sensorConnection.getProductType();
        // Echo and Boise share one configuration and both RFLKT models share another; any other
        // product leaves displayConfiguration null, so every poll returns early.
        switch (productType) {
            case MAGELLAN_ECHO:
            case MAGELLAN_BOISE:
                this.displayConfiguration = DisplayConfiguration.fromRawResource(context.getResources(), R.raw.display_cfg_echo_simple);
                break;
            case TIMEX_M054:
                this.displayConfiguration = DisplayConfiguration.fromRawResource(context.getResources(), R.raw.display_cfg_timex_simple);
                break;
            case WAHOO_RFLKT:
            case WAHOO_RFLKT_PLUS:
                this.displayConfiguration = DisplayConfiguration.fromRawResource(context.getResources(), R.raw.display_cfg_rflkt_simple);
                break;
            default:
                L.e("Unexpected display device", sensorConnection);
                this.displayConfiguration = null;
                break;
        }
    }

    public void start() {
        poller.start();
    }

    public void stop() {
        poller.stop();
    }

    public boolean isRunning() {
        return poller.isPolling();
    }


    private ConfirmConnection getConfirmConnectionCapability() {
        // Capabilities are asked for only while connected; otherwise null is returned, which
        // onPoll treats as not ready.
        if (mSensorConnection.isConnected())
        {
            return (ConfirmConnection)mSensorConnection.getCurrentCapability(Capability.CapabilityType.ConfirmConnection);
        }
        return null;
    }

    private Rflkt getRflktCapability() {
        if (mSensorConnection.isConnected())
        {
            return (Rflkt)mSensorConnection.getCurrentCapability(Capability.CapabilityType.Rflkt);
        }
        return null;
    }

}
