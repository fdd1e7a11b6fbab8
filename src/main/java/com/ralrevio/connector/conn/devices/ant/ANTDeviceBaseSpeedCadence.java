/*
 * Connects to ANT+ bike speed and/or cadence sensors through the ANT+ plugin PCC classes and turns
 * their raw data events into CSCM_Packet objects passed to processPacket. requestAccess asks for
 * the speed PCC, the cadence PCC, or, for a combined sensor, the speed PCC first while storing the
 * device number. The speed access callback then requests the cadence PCC on that same device. Each
 * access callback reports the result through onRequestAccessResult and subscribes the matching raw
 * data receiver. Speed events fill the wheel fields of the packet and cadence events fill the
 * crank fields, and init registers a CSCM_Helper to handle them.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.cpm_csc.cscm.CSCM_Packet;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Manages connection to ANT+ speed sensors, cadence sensors and combined speed/cadence sensors.
 * 
 * <ul>
 * <li>ANTDeviceBaseSpeedCadence provides the plumbing</li>
 * <li>ANTDeviceCadence supports a CADENCE only device</li>
 * </ul>
 */
abstract class ANTDeviceBaseSpeedCadence extends ANTDevice {
    
    /**
     * Set once by the constructor; with mHasCadence it decides which PCCs requestAccess asks for.
     */
    private final boolean mHasSpeed;
    
    private final boolean mHasCadence;
    
    /**
     * Holds state that is read and written only while synchronized on mustLock. A value of -1
     * means no cadence request is waiting for speed access.
     */
    private class MustLock {
        int pendingAccessDeviceNumber = -1;
    }
    
    @NonNull
    private final MustLock mustLock = new MustLock();

    /**
     * Used only for the deferred cadence request of a combined sensor, so that PCC's state changes
     * are ignored and only the speed PCC reports to mDeviceStateChangeReceiver.
     */
    @NonNull
    private static final AntPluginPcc.IDeviceStateChangeReceiver DEVICE_STATE_CHANGE_RCVER_STUB = new AntPluginPcc.IDeviceStateChangeReceiver() {
        @Override
        public void onDeviceStateChange(DeviceState state) {
            // ignore
        }
    };

    final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> mSpeedPluginAccessResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc>() {

        @Override
        public void onResultReceived(
                final AntPlusBikeSpeedDistancePcc antPlusBikeSpeedPcc,
                final RequestAccessResult requestAccessResult, final DeviceState deviceState) {

            Log.i(TAG(), "<< PCC onResultReceived", requestAccessResult, deviceState);

            // A null result returns before the lock is taken, so pendingAccessDeviceNumber keeps
            // its value.
            if (requestAccessResult == null) {
                Log.e(TAG(), "onResultReceived requestAccessResult null");
                return;
            }

            onRequestAccessResult(antPlusBikeSpeedPcc, requestAccessResult, deviceState);

            // requestAccess issues the speed request and then stores pendingAccessDeviceNumber
            // while it holds this same lock. Locking here makes this callback wait until that
            // number is stored.
            synchronized (mustLock) {
                if (antPlusBikeSpeedPcc != null) {
                    Log.d(TAG(), ">> PCC subscribeRawSpeedAndDistanceDataEvent");
                    antPlusBikeSpeedPcc.subscribeRawSpeedAndDistanceDataEvent(mRawSpeedAndDistanceDataReceiver);

                    // combined sensor: cadence access is requested once speed access has been granted
                    if (mustLock.pendingAccessDeviceNumber != -1) {
                        Log.i(TAG(), "onResultReceived pendingAccessDeviceNumber found", mustLock.pendingAccessDeviceNumber);
                        final Context context = getContext();
                        Log.i(TAG(), ">> PCC requestAccess AntPlusBikeCadencePcc");
                        // The cadence request uses the device number saved by requestAccess, not a
                        // fresh getDeviceNumber() call.
                        AntPlusBikeCadencePcc.requestAccess(context,
                                mustLock.pendingAccessDeviceNumber,
                                0, true, mCadencePluginAccessResultReceiver, DEVICE_STATE_CHANGE_RCVER_STUB);
                    }
                } else {
                    Log.e(TAG(), "onResultReceived antPlusBikeSpeedPcc null");
                }
                // The reset runs whether or not a PCC was granted, so the cadence request is made
                // at most once per requestAccess. If speed access fails, cadence is never
                // requested.
                mustLock.pendingAccessDeviceNumber = -1;
            }
        }
    };
    
    private final AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver mRawSpeedAndDistanceDataReceiver = new AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver() {

        @Override
        public void onNewRawSpeedAndDistanceData(long estTimestamp, 
                EnumSet<EventFlag> eventFlags,
                BigDecimal timestampOfLastEvent, long cumulativeRevolutions) {
            
            // Events with no event time are dropped, and no packet is produced for them.
            if (timestampOfLastEvent == null) return;
            
            // The int cast truncates. For example, an event time of 2.5 s gives 2.5 * 1024 = 2560.
            final int wheelEventTime1024ths = (int) (timestampOfLastEvent.doubleValue() * 1024);
            // Only wheel data is set: revolutions and wheel event time go in the last two
            // arguments, and the crank fields stay null.
            final CSCM_Packet packet = new CSCM_Packet(null, null, cumulativeRevolutions, wheelEventTime1024ths);
            processPacket(packet);
        }
    };
    
    private final AntPlusBikeCadencePcc.IRawCadenceDataReceiver mRawCadenceDataReceiver = new AntPlusBikeCadencePcc.IRawCadenceDataReceiver() {
        
        @Override
        public void onNewRawCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent, long cumulativeRevolutions) {
            
            if (timestampOfLastEvent == null) return;
            
            // For example, an event time of 90.5 s gives 92672. The int cast on
            // cumulativeRevolutions drops the high bits of counts above Integer.MAX_VALUE.
            final int crankEventTime1024ths = (int)(timestampOfLastEvent.doubleValue() * 1024);
            final CSCM_Packet packet = new CSCM_Packet((int)cumulativeRevolutions, crankEventTime1024ths, null, null);
            processPacket(packet);
        }
        
    };
    
    /**
     * Needs no lock because it does not touch pendingAccessDeviceNumber.
     */
    @NonNull
    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc> mCadencePluginAccessResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc>() {

        @Override
        public void onResultReceived(
                final AntPlusBikeCadencePcc antPlusBikeCadencePcc,
                final RequestAccessResult requestAccessResult, final DeviceState deviceState) {

            Log.i(TAG(), "<< PCC onResultReceived", requestAccessResult, deviceState);

            if (requestAccessResult == null) {
                Log.e(TAG(), "onResultReceived requestAccessResult null");
                return;
            }

            onRequestAccessResult(antPlusBikeCadencePcc, requestAccessResult, deviceState);

            // A null PCC only logs, so no cadence data is ever subscribed for this request.
            if (antPlusBikeCadencePcc != null) {
                Log.d(TAG(), ">> PCC subscribeRawCadenceDataEvent");
                antPlusBikeCadencePcc.subscribeRawCadenceDataEvent(mRawCadenceDataReceiver);
            } else {
                Log.e(TAG(), "onResultReceived antPlusBikeCadencePcc null");
            }
        }
    };

    @Override
    public void init() {
        super.init();
        // The CSCM_Helper is registered after the base init so it can consume the packets that
        // processPacket produces.
        registerHelper(new CSCM_Helper(getHelperObserver()));
    }
    
    protected ANTDeviceBaseSpeedCadence(@NonNull Context context, @NonNull ANTConnectionParams antConnectionParams, @NonNull BaseDevice.Observer observer, boolean hasSpeed,
            boolean hasCadence) {
        
        super(context, antConnectionParams, observer, true);
        mHasSpeed = hasSpeed;
        mHasCadence = hasCadence;
    }
    
    @Override
    protected void requestAccess(@NonNull Context context) {
        // True only for a combined sensor; it is passed to the speed request and also selects the
        // deferred cadence path.
        final boolean wantRawData = mHasSpeed && mHasCadence;
        final int deviceNumber = getDeviceNumber();

        synchronized (mustLock) {
            // Clears any number left from an earlier call, so a stale value cannot trigger an
            // extra cadence request.
            mustLock.pendingAccessDeviceNumber = -1;
            if (mHasSpeed) {
                Log.i(TAG(), ">> PCC requestAccess AntPlusBikeSpeedDistancePcc");
                AntPlusBikeSpeedDistancePcc.requestAccess(context, deviceNumber, 0, wantRawData, mSpeedPluginAccessResultReceiver, mDeviceStateChangeReceiver);
            }
            if (wantRawData) {
                // Combined sensor: the cadence request waits for the speed callback. For example,
                // speed+cadence requests speed and stores deviceNumber, while cadence-only skips
                // speed, requests cadence directly and leaves the value at -1.
                mustLock.pendingAccessDeviceNumber = deviceNumber;
            } else {
                if (mHasCadence) {
                    Log.i(TAG(), ">> PCC requestAccess AntPlusBikeCadencePcc");
                    AntPlusBikeCadencePcc.requestAccess(context, deviceNumber, 0, false, mCadencePluginAccessResultReceiver, mDeviceStateChangeReceiver);
                }
            }
        }
    }
}
