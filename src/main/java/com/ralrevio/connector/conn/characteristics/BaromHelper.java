/*
 * Turns barometric pressure readings into elevation data. DWE packets and direct onPressureChanged
 * calls feed one path: it range-checks the reading, converts it to N/m², computes a standard
 * elevation and, once calibrated, a calibrated elevation, then stores and hands out an immutable
 * PressureCapabilityData. The latest reading and the calibration reference pressure share one
 * MustLock object guarded by its monitor. A calibration takes effect from the next reading on.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.ElevationHelper;
import com.ralrevio.common.datatypes.Pressure;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.PressureCapability;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dwe.DWE_Packet;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BaromHelper extends CharacteristicHelper implements PressureCapability {

    private static final Logger L = new Logger("BaromHelper");

    /**
     * Immutable snapshot of one reading. timeMs is the wall-clock time passed to the base class,
     * while timeNs is kept separately. calibElevM stays null until a calibration exists.
     */
    static class PressureCapabilityData extends CapabilityData implements PressureCapability.Data {

        private final double pressureNpM2;

        private final double stdElevM;

        @Nullable
        private final Double calibElevM;

        private final long timeNs;

        public PressureCapabilityData(long timeMs, double pressureNpM2, double stdElevM, @Nullable Double calibElevM, long timeNs) {
            super(timeMs);
            this.pressureNpM2 = pressureNpM2;
            this.stdElevM = stdElevM;
            this.calibElevM = calibElevM;
            this.timeNs = timeNs;
        }

        @Nullable
        @Override
        public Distance getCalibratedElevation() {
            return calibElevM != null ? Distance.fromM(calibElevM) : null;
        }

        @Nullable
        @Override
        public Double getCalibratedElevationM() {
            return calibElevM;
        }

        @Override
        public double getPressureNpM2() {
            return pressureNpM2;
        }

        @NonNull
        @Deprecated
        @Override
        public Pressure getPressure() {
            return Pressure.fromNpM2(pressureNpM2);
        }

        @Override
        public double getStandardElevationM() {
            return stdElevM;
        }

        @NonNull
        @Override
        public Distance getStandardElevation() {
            return Distance.fromM(stdElevM);
        }

        @Override
        public long getTimeNs() {
            return timeNs;
        }

        @Override
        public String toString() {
            return "PressureCapabilityData [pressureNpM2=" + pressureNpM2 + " stdElevM=" + stdElevM + " calibElevM="
                    + calibElevM + "]";
        }
    }

    /**
     * Fields are touched only inside synchronized (ML). Both start null: data until the first
     * valid reading, and calibPressureNpM2 until the first calibration.
     */
    private static class MustLock {

        @Nullable
        PressureCapability.Data data;

        @Nullable
        Double calibPressureNpM2;

    }

    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    final Set<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

    public BaromHelper(@NonNull Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public boolean calibrateElevation(@NonNull Distance elevation) {
        return calibrateElevation(elevation.asM());
    }

    /**
     * Needs at least one stored reading, otherwise returns false. The reference is
     * calcStandardPressure of the latest pressure and the given elevation. ML.data is not rebuilt,
     * so getPressureData shows the calibrated elevation only after the next reading.
     */
    @Override
    public boolean calibrateElevation(double elevationM) {
        L.i("calibrateElevation elevationM=" + elevationM);

        final PressureCapability.Data pressureData = getPressureData();
        if (pressureData == null) {
            L.w("calibrateElevation cannot calibrate at this time");
            return false;
        }
        final double pressureNpM2 = pressureData.getPressureNpM2();

        synchronized (ML) {
            ML.calibPressureNpM2 = ElevationHelper.calcStandardPressure(pressureNpM2, elevationM);
            L.i("calibrateElevation new calibPressure=", ML.calibPressureNpM2);
            return true;
        }
    }
    
    @Override
    @Deprecated
    public boolean calibrateElevation(@NonNull Distance elevation, @NonNull Pressure pressure) {
        final double pressureNpM2 = pressure.asNpM2();
        return calibrateElevation(elevation.asM(), pressureNpM2);
    }
    
    /**
     * Uses the supplied pressure instead of a stored reading, so it succeeds before any reading
     * and always returns true.
     */
    @Override
    public boolean calibrateElevation(double elevationM, double pressureNpM2) {
        L.i("calibrateElevation elevation=" + elevationM, "pressure=" + pressureNpM2);

        synchronized (ML) {
            ML.calibPressureNpM2 = ElevationHelper.calcStandardPressure(pressureNpM2, elevationM);
            L.i("calibrateElevation new calibPressure=", ML.calibPressureNpM2);
            return true;
        }
    }

    @Nullable
    @Override
    public PressureCapability.Data getPressureData() {
        synchronized (ML) {
            return ML.data;
        }
    }

    /**
     * Readings above 1128 or below 466 millibar are logged and dropped, leaving the previous data
     * in place. Each accepted reading registers the capability again and calls every listener
     * directly on this thread while ML is held.
     */
    public void onPressureChanged(double pressureMillibar, long timeNs) {

        if (pressureMillibar > 1128 || pressureMillibar < 466) {
            L.e("onPressureChanged invalid pressureMillibar", pressureMillibar);
            return;
        }

        final double pressureNpM2 = Pressure.millibar_to_NpM2(pressureMillibar);

        synchronized (ML) {

            final double stdElevM = ElevationHelper.calcElevationFromPressure(pressureNpM2);

            final Double calibElevM;

            // With a stored reference, the calibrated elevation is computed against it. Otherwise
            // calibElevM is null and getCalibratedElevation returns null.
            if (ML.calibPressureNpM2 != null) {
                calibElevM = ElevationHelper.calcElevationFromPressure(pressureNpM2, ML.calibPressureNpM2);
            } else {
                calibElevM = null;
            }

            ML.data = new PressureCapabilityData(TimeInstant.nowMs(), pressureNpM2, stdElevM, calibElevM,
                    timeNs);

            registerCapability(Capability.CapabilityType.PressureCapability);

            notifyPressureData(ML.data);
        }

    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {

        // The packet carries N/m², which is converted to millibar so the same range check applies;
        // the reading is stamped with System.nanoTime() on arrival. Packets without a pressure
        // value are ignored.
        case DWE_Packet:
            final DWE_Packet pkt = (DWE_Packet) packet;
            final Double pressureNpM2 = pkt.getPressureNpM2();
            if (pressureNpM2 != null) {
                onPressureChanged(Pressure.NpM2_to_millibar(pressureNpM2),System.nanoTime());
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Delivered synchronously. A listener that calls getPressureData reacquires ML re-entrantly on
     * the same thread.
     */
    private void notifyPressureData(@NonNull final PressureCapability.Data data) {
        L.v("notifyPressureData", data);

        for (Listener listener : mListeners) {
            listener.onPressureData(data);
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }
}
