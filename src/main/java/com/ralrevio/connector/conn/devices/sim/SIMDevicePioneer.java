/*
 * Simulates a pedal power meter by pushing one decoded packet per slow poll into a
 * PioneerPedalMonitorHelper, which init() creates and registers. Acknowledged commands only set a
 * flag, so the next slow poll delivers a fixed calibration response in place of regular data.
 * Regular data comes from a data file on external storage when one exists, otherwise from a
 * built-in table of sample rows. In payload packet 0, the values are overwritten with torque,
 * cadence and efficiency from sine generators sampled at the current uptime. init() must run
 * before polling, or every slow poll just logs an error.
 */
package com.ralrevio.connector.conn.devices.sim;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.Torque;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.test.valuegenerators.IValueGenerator;
import com.ralrevio.common.test.valuegenerators.SineWaveGenerator;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.characteristics.pioneer.PioneerPedalMonitorHelper;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.ppm.PPM_MagnetCalibModeCodec;
import com.ralrevio.connector.packets.ppm.PPM_ManualZeroCodec;
import com.ralrevio.connector.packets.ppm.PPM_Packet;
import com.ralrevio.connector.packets.ppm.PPM_PedalMonitorCodec;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Simulates a Pioneer PowerMeter.
 */
public class SIMDevicePioneer extends SIMDevice {

    private static final String TAG = "SIMDevicePioneer";

    /**
     * Static connection parameters for this simulator: bike power sensor type, the Pioneer product
     * type and a fixed name string.
     */
    @NonNull
    public static final ConnectionParams CP = new SIMConnectionParams(HardwareConnectorTypes.SensorType.BIKE_POWER,
            ProductType.PIONEER_PM, "PIONEER-PM-1");

    // ///////////////////////////////////////////////////////////////////////

    @NonNull
    private final IValueGenerator mGeneratorPowerWatts = new SineWaveGenerator(100, 230, 60000);

    @NonNull
    private final IValueGenerator mGeneratorEfficiency = new SineWaveGenerator(30, 70, 20000);

    @NonNull
    private final IValueGenerator mGeneratorCadenceRps = new SineWaveGenerator(1.0, 1.166, 10 * 1000);

    /**
     * Created on the first slow poll that finds a helper, so the data-file check runs then, not
     * when the device is constructed.
     */
    @Nullable
    private PPMSimData mSimData = null;

    // ///////////////////////////////////////////////////////////////////////

    private PioneerPedalMonitorHelper mPioneerPedalMonitorHelper = null;

    public SIMDevicePioneer(@NonNull Context context, @NonNull ConnectionParams connectionParams, @NonNull BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

    /**
     * Accepts only two command ids, compared by equals() against fixed strings, and returns true
     * for them and false for anything else; the data bytes are ignored. Nothing is answered here:
     * the flag is consumed by the next slow poll.
     */
    @Override
    protected boolean sendAcknowledgedData(@NonNull Object cmdId, @NonNull byte[] data) {
        if (cmdId.equals("sendStartManualZeroCalibration")) {
            isDoingManualZeroCalibration = true;
            return true;
        } else if (cmdId.equals("sendEnterMagnetCalibMode")) {
            isDoingMagnetCalibration = true;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void init() {
        super.init();

        // Runs after super.init() and is given the shared mHelperObserver, so decoded results
        // reach observers through the base device; it always uses the left-pedal sensor type.
        mPioneerPedalMonitorHelper = new PioneerPedalMonitorHelper(ANTSensorType.ANT_PIONEER_PM_L, mHelperObserver);  // TODO L v R?
        registerHelper(mPioneerPedalMonitorHelper);
    }

    @Override
    protected void onPollSlow(long nowMs, long upTimeMs, long pollCountMs) {
        simHelperPPM(upTimeMs);
    }

    @Override
    protected void onPollFast(long nowMs, long upTimeMs, long pollCountMs) {
        // NA
    }

    /**
     * Set by sendAcknowledgedData and cleared by simHelperPPM after one response. Repeated
     * commands before a poll still yield a single response.
     */
    private boolean isDoingManualZeroCalibration = false;

    private boolean isDoingMagnetCalibration = false;

    /**
     * Handles at most one packet per call, in priority order: the manual zero response, then the
     * magnet calibration response, then regular data. If both flags are set, the manual zero
     * response goes out on this poll and the magnet one on the following poll, because of the
     * early return.
     */
    private void simHelperPPM(long upTimeMs) {
        if (mPioneerPedalMonitorHelper == null) {
            Log.e(TAG, "simHelperPPM no helper");
            return;
        }

        if (mSimData == null) {
            mSimData = new PPMSimData();
        }

        if (isDoingManualZeroCalibration) {
            final byte[] data = mSimData.getManualZeroResponsePacket();
            final PPM_ManualZeroCodec.Rsp rsp = PPM_ManualZeroCodec.decodeRsp(new Decoder(data), true);
            if (rsp != null) {
                mPioneerPedalMonitorHelper.processPacket(rsp);
            }
            // Cleared even when decoding returned null, so a failed decode does not repeat on
            // later polls.
            isDoingManualZeroCalibration = false;
            return;
        }

        if (isDoingMagnetCalibration) {
            final byte[] data = mSimData.getMagnetCalibrationResponsePacket();
            final PPM_Packet packet = PPM_MagnetCalibModeCodec.decodeRsp(new Decoder(data), true);
            if (packet != null) {
                mPioneerPedalMonitorHelper.processPacket(packet);
            }
            isDoingMagnetCalibration = false;
            return;
        }

        // A null result means the file read failed or hit end of file, and nothing is delivered
        // this poll.
        final byte[] data = mSimData.getNextPPMPacketData();
        if (data != null) {
            final PPM_Packet packet = PPM_PedalMonitorCodec.decode(new Decoder(data));
            if (packet != null) {
                // Only payload packet 0 receives generated values; every other decoded packet goes
                // to the helper exactly as it was read.
                if (packet instanceof PPM_PedalMonitorCodec.PPM_PayloadPacket0) {
                    PPM_PedalMonitorCodec.PPM_PayloadPacket0 payloadPacket = (PPM_PedalMonitorCodec.PPM_PayloadPacket0) packet;
                    final double powerW = mGeneratorPowerWatts.get(upTimeMs);
                    final double cadenceRps = mGeneratorCadenceRps.get(upTimeMs);
                    // Truncates rather than rounds: 1.0 rps gives 60 and 1.166 rps gives 69 (69.96
                    // truncated).
                    final int cadence = (int) (cadenceRps * 60);
                    final int efficiencyPercent = (int) mGeneratorEfficiency.get(upTimeMs);
                    // Derived from the power and cadence sampled at the same uptime, so the torque
                    // agrees with the power reading in this packet.
                    final double torque = Torque.fromPowerWatts_rps(powerW, cadenceRps);
                    payloadPacket.setValues(torque, cadence, efficiencyPercent);
                }
                mPioneerPedalMonitorHelper.processPacket(packet);
            }
        }
    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    // ///////////////////////////////////////////////////////////////////////

    private static class PPMSimData {

        // Sample 8-byte PPM packets, cycled through when no data file is present
        @NonNull
        private final byte PPM_SAMPLE_DATA[][] = {
                {(byte) 0xF0, (byte) 0xD7, (byte) 0x0A, (byte) 0x59, (byte) 0x22, (byte) 0xBC, (byte) 0xB1, (byte) 0x55},
                {(byte) 0xF1, (byte) 0x54, (byte) 0x32, (byte) 0x09, (byte) 0x88, (byte) 0x41, (byte) 0x9B, (byte) 0xF6},
                {(byte) 0xF2, (byte) 0x27, (byte) 0x87, (byte) 0x42, (byte) 0x9D, (byte) 0x52, (byte) 0x84, (byte) 0xAE},
                {(byte) 0xF3, (byte) 0x94, (byte) 0x0B, (byte) 0x5A, (byte) 0x25, (byte) 0xAB, (byte) 0xA1, (byte) 0x55},
                {(byte) 0xF4, (byte) 0x43, (byte) 0x32, (byte) 0x09, (byte) 0x00, (byte) 0x45, (byte) 0x83, (byte) 0xF6},
                {(byte) 0xF5, (byte) 0x07, (byte) 0x05, (byte) 0x80, (byte) 0x97, (byte) 0x4E, (byte) 0x8C, (byte) 0x9E},
                {(byte) 0xF0, (byte) 0xD7, (byte) 0x0A, (byte) 0x59, (byte) 0x22, (byte) 0x77, (byte) 0x77, (byte) 0x77},
                {(byte) 0xF1, (byte) 0x77, (byte) 0x77, (byte) 0x77, (byte) 0x7E, (byte) 0xFD, (byte) 0xFB, (byte) 0xF7},
                {(byte) 0xF2, (byte) 0xEF, (byte) 0xDF, (byte) 0xBF, (byte) 0x7E, (byte) 0xFD, (byte) 0xFB, (byte) 0xF7},
        };

        /**
         * In sample mode, points at the next table row to return. In file mode it is passed as the
         * read offset and is reset to 0 after a short read.
         */
        private int mNextPPMPacketIndex = 0;

        /**
         * Opened once in the constructor. It stays null when the file is absent or cannot be
         * opened, which selects sample mode for the object's lifetime.
         */
        @Nullable
        private BufferedInputStream mDataInputStream = null;

        public PPMSimData() {
            // Looks for ppm_data.bin in the public external storage directory named "ppm".
            final File ppmRootDir = Environment.getExternalStoragePublicDirectory("ppm");
            final File dataFile = new File(ppmRootDir, "ppm_data.bin");
            if (dataFile.exists()) {
                try {
                    mDataInputStream = new BufferedInputStream(new FileInputStream(dataFile));
                } catch (FileNotFoundException e) {
                    // The stream stays null, so this instance falls back to the built-in sample
                    // rows.
                    Log.e(TAG, "PPMSimData file exists but not found", dataFile);
                }
            }
        }

        /**
         * Returns 8 bytes per call. In file mode, when the first read does not return exactly 8
         * bytes, a second read is tried, and only a second result of -1 gives null. A second short
         * read still returns the buffer, with its unfilled bytes left zero. In sample mode the
         * table row itself is returned, not a copy.
         */
        @Nullable
        private byte[] getNextPPMPacketData() {
            if (mDataInputStream != null) {
                try {
                    // Read from file
                    final byte[] data = new byte[8];
                    if (mDataInputStream.read(data, mNextPPMPacketIndex, 8) != 8) {
                        mNextPPMPacketIndex = 0;
                        if (mDataInputStream.read(data, mNextPPMPacketIndex, 8) == -1) {
                            Log.e(TAG, "getNextPPMPacketData unexpected EOF reading from PPM data file");
                            return null;
                        }
                    }

                    return data;
                } catch (IOException e) {
                    Log.e(TAG, "getNextPPMPacketData could not read from PPM data file");
                    return null;
                }
            } else {
                // Wraps before indexing, so with the 9 rows the index runs 0 to 8 and then starts
                // again at 0.
                if (mNextPPMPacketIndex == PPM_SAMPLE_DATA.length) {
                    mNextPPMPacketIndex = 0;
                }
                return PPM_SAMPLE_DATA[mNextPPMPacketIndex++];
            }
        }

        /**
         * A new array on each call, so the caller may keep or change it.
         */
        @NonNull
        private byte[] getManualZeroResponsePacket() {
            return new byte[]{
                    (byte) 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00,
            };
        }

        /**
         * A new array on each call, decoded by the magnet calibration codec in simHelperPPM.
         */
        @NonNull
        private byte[] getMagnetCalibrationResponsePacket() {
            return new byte[]{
                    0x01, 0x4C, 0x06, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            };
        }
    }
}
