/*
 * Connects a stride-based running sensor through the AntPlusStrideSdmPcc plugin and turns its
 * events into RSCM packets. requestAccess asks the plugin for access using this device's number.
 * The result receiver first reports the outcome to the base device and, if a PCC was returned,
 * subscribes four event receivers. Each receiver builds an RSCM_Packet with one field set and
 * passes it to processPacket. Speed and cadence are forwarded only after the first positive value
 * for that measurement, with the flags kept in stateLock. Distance is forwarded only when it is
 * positive.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.conn.characteristics.RSCM_Helper;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;

import java.math.BigDecimal;
import java.util.EnumSet;

class ANTDeviceStride extends ANTDevice {

    /**
     * Each flag starts false and becomes true at the first positive reading for its measurement.
     * It is never reset, so later zero readings are still forwarded. Both flags are read and
     * written only while synchronized on stateLock.
     */
    private static class MustLock {
        boolean detectedCadenceSupport = false;
        boolean detectedSpeedSupport = false;
    }

    @NonNull
    private final String TAG;

    @NonNull
    private final MustLock stateLock = new MustLock();

    private final AntPlusStrideSdmPcc.IStrideCountReceiver mStrideCountReceiver = new AntPlusStrideSdmPcc.IStrideCountReceiver() {
        @Override
        public void onNewStrideCount(long estTimestamp, EnumSet<EventFlag> eventFlags, long strideCount) {
            RSCM_Packet packet = new RSCM_Packet();
            // For example, 150 strides give 300 accumulated steps.
            packet.setAccumulatedSteps(strideCount * 2); // two feet, one sensor
            processPacket(packet);
        }
    };

    private final AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver mInstantaneousCadenceReceiver = new AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver() {
        @Override
        public void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal cadence) {
            synchronized (stateLock) {
                // compareTo returns 1 only when cadence is strictly above zero. For example,
                // readings 0, 0, 80, 0 forward only 80 and the last 0.
                if (cadence.compareTo(BigDecimal.ZERO) == 1) {
                    stateLock.detectedCadenceSupport = true;
                }
                if (stateLock.detectedCadenceSupport) {
                    RSCM_Packet packet = new RSCM_Packet();
                    // intValue truncates after the doubling, e.g. 40.7 becomes 81.4 and then 81
                    // rpm.
                    packet.setCadenceRpm(cadence.multiply(new BigDecimal(2)).intValue()); // x2 for two feet
                    processPacket(packet);
                }
            }
        }
    };

    private final AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver mInstantaneousSpeedReceiver = new AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver() {
        @Override
        public void onNewInstantaneousSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal speed) {
            synchronized (stateLock) {
                // This uses the same latch as cadence: zero speeds are dropped until the first
                // positive speed, and all speeds are forwarded after it.
                if (speed.compareTo(BigDecimal.ZERO) == 1) {
                    stateLock.detectedSpeedSupport = true;
                }
                if (stateLock.detectedSpeedSupport) {
                    RSCM_Packet packet = new RSCM_Packet();
                    packet.setSpeedMps(speed.doubleValue());
                    processPacket(packet);
                }
            }
        }
    };

    private final AntPlusStrideSdmPcc.IDistanceReceiver mDistanceReceiver = new AntPlusStrideSdmPcc.IDistanceReceiver() {
        @Override
        public void onNewDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal distance) {
            // Zero distances are always dropped here, since distance has no latch. For example,
            // 123.45 m times 10 is 1234.5, which longValue truncates to 1234 tenths of a metre.
            if (distance.compareTo(BigDecimal.ZERO) == 1) {
                RSCM_Packet packet = new RSCM_Packet();
                packet.setTotalDistance_1_10m(distance.multiply(new BigDecimal(10)).longValue());
                processPacket(packet);
            }
        }
    };

    @NonNull
    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc> mPluginAccessResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc>() {
        @Override
        public void onResultReceived(AntPlusStrideSdmPcc pcc,
                                     RequestAccessResult resultCode, DeviceState initialDeviceState) {

            Log.i(TAG, "<< PCC onResultReceived", resultCode, initialDeviceState);

            // With a null result code the base device is never told about the access attempt.
            if (resultCode == null) {
                Log.e(TAG, "onResultReceived requestAccessResult null");
                return;
            }

            // The base device is told the result even on failure. A null PCC then stops the method
            // before any subscription is made.
            onRequestAccessResult(pcc, resultCode, initialDeviceState);

            if (pcc == null)
                return;

            // All four subscriptions are made on every result that comes with a PCC.
            Log.d(TAG, ">> PCC subscribeStrideCountEvent");
            pcc.subscribeStrideCountEvent(mStrideCountReceiver);

            Log.d(TAG, ">> PCC subscribeInstantaneousCadenceEvent");
            pcc.subscribeInstantaneousCadenceEvent(mInstantaneousCadenceReceiver);

            Log.d(TAG, ">> PCC subscribeInstantaneousSpeedEvent");
            pcc.subscribeInstantaneousSpeedEvent(mInstantaneousSpeedReceiver);

            Log.d(TAG, ">> PCC subscribeDistanceEvent");
            pcc.subscribeDistanceEvent(mDistanceReceiver);
        }
    };

    /*
     * lifecycle
     */

    public ANTDeviceStride(@NonNull Context context,
                           @NonNull ANTConnectionParams antConnectionParams,
                           @NonNull BaseDevice.Observer observer) {
        super(context, antConnectionParams, observer, true);
        TAG = "ANTDeviceStride:" + antConnectionParams.getDeviceNumber();
    }

    @Override
    public void init() {
        super.init();
        // The helper is created inline and not kept in a field.
        registerHelper(new RSCM_Helper(getHelperObserver()));
    }

    /*
     * abstract ANTDevice implementation
     */

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void requestAccess(@NonNull Context context) {

        Log.d(TAG, ">> PCC requestAccess AntPlusStrideSdmPcc");

        // The plugin answers through mPluginAccessResultReceiver and reports later state changes
        // to the base class's mDeviceStateChangeReceiver.
        AntPlusStrideSdmPcc.requestAccess(context, getDeviceNumber(), 0,
                mPluginAccessResultReceiver, mDeviceStateChangeReceiver);
    }

    @Override
    protected boolean sendAcknowledgedData(@NonNull Object cmdId, @NonNull byte[] data) {
        // Returning false tells the caller that nothing was sent.
        Log.e(TAG, "sendAcknowledgedData unexpected");
        return false;
    }
}
