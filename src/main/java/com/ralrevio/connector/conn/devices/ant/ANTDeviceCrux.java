/*
 * Connects to an ANT device through an ANTCustomPcc and feeds each device-specific data page into
 * a CruxSensor. The CruxSensor reports decoded packets, acknowledged data to send, and
 * capabilities back through mCruxSensorParent. The device also tracks the sensor's manufacturer.
 * It loads the manufacturer from Prefs, keyed by device type and number, or learns it from the
 * first ANTManufacturerIdentificationPacket and then saves it. For PIONEER it also decodes data
 * pages as PPM_Packet and registers a PioneerPedalMonitorHelper, which Pioneer sensor types get as
 * well. Two files on external storage switch on packet logging and the forwarding of raw pages as
 * RawAntPacket.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.conn.characteristics.ANTHelper;
import com.ralrevio.connector.conn.characteristics.CruxCapabilityHelper;
import com.ralrevio.connector.conn.characteristics.ant.RawAntHelper;
import com.ralrevio.connector.conn.characteristics.crux.CruxManualZeroCalibrationHelper;
import com.ralrevio.connector.conn.characteristics.pioneer.PioneerPedalMonitorHelper;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.profiles.ANTCustomPcc;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.ant.RawAntPacket;
import com.ralrevio.connector.packets.general.ANTManufacturerIdentificationPacket;
import com.ralrevio.connector.packets.ppm.PPM_Packet;
import com.ralrevio.crux.sensor.CruxSensor;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class ANTDeviceCrux extends ANTDevice {
    
    /**
     * Manufacturer-specific pages whose first byte equals this value are not logged, even when
     * mLogPackets is set.
     */
    public static final byte PIONEER_DEBUG_PAGE_NUM = (byte) 0xFA;
    
    /**
     * Fixed at construction by whether its file exists; it gates the verbose page logging in both
     * page callbacks.
     */
    private final boolean mLogPackets;

    /**
     * Fixed at construction; when set, every page received in both callbacks is also passed on as
     * a RawAntPacket.
     */
    private final boolean mEnableRawAnt;
    
    /**
     * Gives true only when the path names an existing regular file, so a directory of that name
     * gives false.
     */
    public boolean isSdCardCfgFileExists(@NonNull String filePath) {
        boolean fileExists = false;
        try {
            final File cfgFile = new File(filePath);
            fileExists = cfgFile.isFile();
        } catch (Exception e) { // treated as a missing file
        }
        return fileExists;
    }

    @NonNull
    private final String TAG;

    @NonNull
    private final ANTCustomPcc mANTCustomPcc;

    @NonNull
    private final CruxSensor mCruxSensor;

    /**
     * Manufacturer is null while unknown and is read and written only while synchronized on
     * mustLock.
     */
    private static class MustLock {
        ANTPlusManufacturer manufacturer;
    }

    @NonNull
    private final MustLock mustLock = new MustLock();

    @Override
    public void init() {
        super.init();
        
        ANTHelper.Observer helperObserver = getHelperObserver();
        
        registerHelper(new CruxCapabilityHelper(helperObserver));
        // Here the manufacturer comes only from Prefs or the sensor type; a later identification
        // packet can still register the helper.
        checkRegisterPioneerPedalMonitorHelper();
        registerHelper(new RawAntHelper(helperObserver));
    }
    
    @SuppressLint("SdCardPath") // ok since just checking to see if file exists
    public ANTDeviceCrux(@NonNull Context context, @NonNull ANTConnectionParams antConnectionParams, @NonNull BaseDevice.Observer observer, 
            @NonNull final String key, boolean isConnected) {
        super(context, antConnectionParams, observer, isConnected);
        
        TAG = "ANTDeviceCrux:" + key;

        ANTChannelCfg antChannelCfg = ANTChannelCfg.fromANTConnectionParams(antConnectionParams);

        // Routes the PCC's log tag, handler thread and incoming pages back to this device.
        mANTCustomPcc = new ANTCustomPcc(mDeviceStateChangeReceiver, antChannelCfg, key) {

            @Override
            public String toString() {
                return ANTDeviceCrux.this.TAG;
            }

            @NonNull
            @Override
            protected String TAG() {
                return ANTDeviceCrux.this.TAG;
            }

            @NonNull
            @Override
            protected Handler getThread() {
                return ANTDeviceCrux.this.getThread();
            }
            
            @Override
            protected void onANTDataPageDeviceSpecific(@NonNull byte[] data) {
                // The arrival time is taken once and passed with the page to CruxSensor.
                final long estTimestamp = TimePeriod.upTimeMs();
                
                if (mLogPackets) {
                    Log.v(ANTDeviceCrux.this.TAG, "<< PCC onANTDataPageDeviceSpecific", estTimestamp, ToString.hex(data));
                }
                
                mCruxSensor.addPacketAnt(estTimestamp, data);
                
                // Pioneer decoding runs after CruxSensor has seen the page and before any raw
                // forwarding.
                checkHandlePioneerData(data);

                if (mEnableRawAnt) {
                    ANTConnectionParams antSensorConnectionParams = getANTSensorConnectionParams();
                    ANTDeviceCrux.this.processPacket(new RawAntPacket(antSensorConnectionParams, data));
                }
            }

            @Override
            protected void onANTDataPageManufacturerSpecific(@NonNull byte[] data) {
                if (mLogPackets && data[0] != PIONEER_DEBUG_PAGE_NUM) {
                    Log.v(ANTDeviceCrux.this.TAG, "<< PCC onANTDataPageManufacturerSpecific", ToString.hex(data));
                }

                checkHandlePioneerData(data);

                if (mEnableRawAnt) {
                    ANTConnectionParams antSensorConnectionParams = getANTSensorConnectionParams();
                    ANTDeviceCrux.this.processPacket(new RawAntPacket(antSensorConnectionParams, data));
                }
            }
        };
        
        final int deviceType = antChannelCfg.getDeviceType();
        // The CruxSensor is built with the device type from the channel configuration, and its
        // callbacks go to mCruxSensorParent.
        mCruxSensor = new CruxSensor(deviceType, mCruxSensorParent);

        mLogPackets = isSdCardCfgFileExists("/sdcard/cfg_ANTDeviceCrux_LogPackets");
        mEnableRawAnt = isSdCardCfgFileExists("/sdcard/cfg_ANTDeviceCrux_EnableRawAnt");

        // A missing stored value falls back to the INVALID code.
        mustLock.manufacturer = ANTPlusManufacturer.fromCode(
                getManufacturerPrefs(getContext()).getInt(getManufacturerKey(antConnectionParams), ANTPlusManufacturer.INVALID.getCode()));
        
        // INVALID becomes null so processPacket will take the manufacturer from the next
        // identification packet.
        if (mustLock.manufacturer == ANTPlusManufacturer.INVALID)
            mustLock.manufacturer = null;
        
        Log.v(TAG, "ANTDeviceCrux manufacturer", mustLock.manufacturer);
        
        ANTSensorType antSensorType = antConnectionParams.getANTSensorType();
        // interrupt(10000L) is called only for the two Pioneer power meter sensor types; any other
        // type does nothing here.
        switch (antSensorType) {
            case ANT_PIONEER_PM_L:
            case ANT_PIONEER_PM_R:
                interrupt(10000L);
                break;
        }
    }
    
    @NonNull
    private final CruxSensor.Parent mCruxSensorParent = new CruxSensor.Parent() {

        // Gives each acknowledged send a distinct tag: the first is "TAG:0", the next "TAG:1", and
        // so on.
        @NonNull
        private final AtomicInteger mAckNum = new AtomicInteger();
        
        @Override
        public void onPacket(@NonNull Packet packet) {
            processPacket(packet);
        }

        @Override
        public void onSendAcknowledgedData(@NonNull byte[] data) {
            sendAcknowledgedData("TAG:" + mAckNum.getAndIncrement(), data);
        }

        @Override
        public void onCapability(int capability) {
            // Only capability 2 has an effect, registering the manual zero calibration helper;
            // other values are ignored.
            switch (capability) {
                case 2: // manual zero calibration
                    registerHelper(new CruxManualZeroCalibrationHelper(mCruxSensor, getHelperObserver()));
                    break;
            }
        }
    };

    /**
     * The manufacturer is taken from an identification packet only while it is still unknown.
     * Afterwards every packet, including that one, is passed to the base class.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case ANTManufacturerIdentificationPacket: {
                synchronized (mustLock) {
                    if (mustLock.manufacturer == null) {
                        ANTManufacturerIdentificationPacket antManufacturerIdentificationPacket = (ANTManufacturerIdentificationPacket) packet;
                        mustLock.manufacturer = antManufacturerIdentificationPacket.getAntPlusManufacturer();
                        
                        ANTConnectionParams antSensorConnectionParams = getANTSensorConnectionParams();
                        // The learned code is saved so a later construction for the same device
                        // type and number starts with the manufacturer known.
                        getManufacturerPrefs(getContext()).putInt(getManufacturerKey(antSensorConnectionParams), mustLock.manufacturer.getCode());
                        
                        // Now that the manufacturer is known, a Pioneer helper may be registered
                        // if the sensor type did not already cause one.
                        checkRegisterPioneerPedalMonitorHelper();
                    }
                    break;
                }
            }
            
            default:
                break;
        }
        super.processPacket(packet);
    }
    
    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }
    
    @Override
    protected void onPoll(long secondsSinceFirstPoll) {
        super.onPoll(secondsSinceFirstPoll);
        // The base poll runs first, then the CruxSensor gets its own poll tick.
        mCruxSensor.onPoll();
    }
    
    @Override
    protected void onSensorConnectionStateChanged(@NonNull HardwareConnectorEnums.SensorConnectionState scs) {
        super.onSensorConnectionStateChanged(scs);
        // The base class sees the new state before the CruxSensor is told.
        mCruxSensor.setConnectionState(scs);
    }

    @Override
    protected void requestAccess(@NonNull final Context context) {
        // Uses the base access flow with this device's custom PCC rather than a standard ANT+
        // plugin.
        requestAccess(context, mANTCustomPcc);
    }

    @Override
    protected boolean sendAcknowledgedData(@NonNull Object tag, @NonNull byte[] data) {
        return mANTCustomPcc.sendAcknowledgedData(tag, data);
    }
    
    private void checkHandlePioneerData(@NonNull byte[] data) {
        synchronized (mustLock) {
            // Any manufacturer other than PIONEER, or an unknown one, returns before any decoding.
            if (mustLock.manufacturer == null || mustLock.manufacturer != ANTPlusManufacturer.PIONEER)
                return;
        
            Decoder decoder = sDecoderRef.get();
            // The decoder from sDecoderRef is reset to this page before PPM_Packet.decode reads
            // it; a null result is skipped.
            decoder.reset(data);
            
            PPM_Packet ppmPacket = PPM_Packet.decode(decoder);
            if (ppmPacket != null) {
                // processPacket is called while mustLock is held. Java locks are reentrant, so its
                // own synchronized block on mustLock does not block.
                processPacket(ppmPacket);
            }
        }
    }

    private void checkRegisterPioneerPedalMonitorHelper() {
        synchronized (mustLock) {
        
            // Prevents a second registration when both init and a later identification packet
            // reach this method.
            if (getCharacteristicHelper(PioneerPedalMonitorHelper.class) != null)
                return; // already have helper

            ANTSensorType antSensorType = getANTSensorConnectionParams().getANTSensorType();
            boolean isPioneerManufacturer = mustLock.manufacturer != null && mustLock.manufacturer == ANTPlusManufacturer.PIONEER;
            boolean isPioneerSensorType = antSensorType == ANTSensorType.ANT_PIONEER_PM_L || antSensorType == ANTSensorType.ANT_PIONEER_PM_R;

            if (isPioneerSensorType || isPioneerManufacturer) {
                Log.v(TAG, "checkRegisterPioneerPedalMonitorHelper isPioneerManufacturer=" + isPioneerManufacturer, "isPioneerSensorType=" + isPioneerSensorType);
                registerHelper(new PioneerPedalMonitorHelper(antSensorType, getHelperObserver()));
            }

        }
    }

    @NonNull
    private static String getManufacturerKey(@NonNull ANTConnectionParams antConnectionParams) {
        // For example, device type 11 and device number 1234 give the key "Manufacturer-111234".
        return "Manufacturer-" + String.valueOf(antConnectionParams.getDeviceType()) + String.valueOf(antConnectionParams.getDeviceNumber());
    }

    private static Prefs getManufacturerPrefs(@NonNull Context context) {
        // Each call builds a new Prefs on the same named store, so reads and writes from different
        // calls share data.
        return new Prefs(context, "ANTDeviceCrux-Manufacturer");
    }
}
