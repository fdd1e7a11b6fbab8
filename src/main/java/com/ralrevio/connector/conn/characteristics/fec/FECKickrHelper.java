/*
 * Drives an ANT FE-C trainer. It registers the Kickr capability when general data reports trainer
 * equipment, and turns each mode setter into an acknowledged message built by FECEncoder or
 * FECUserConfigurationPacket. Only after a send succeeds does the helper record the new mode and
 * values in ML; the getters read them back under the same lock. Some values share one message with
 * another value: grade with rolling coefficient, wind coefficient with wind speed, and weight with
 * wheel size. For these, the setter fills the partner from the recorded state, so changing one
 * value re-sends the last known other one, or null if it was never set.
 */
package com.ralrevio.connector.conn.characteristics.fec;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Circle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Kickr;
import com.ralrevio.connector.conn.characteristics.ANTHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.fec.FECEncoder;
import com.ralrevio.connector.packets.fec.FECGeneralDataPacket;
import com.ralrevio.connector.packets.fec.FECUserConfigurationPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class FECKickrHelper extends ANTHelper implements Kickr {

    @NonNull
    private static final Logger L = new Logger("FECKickrHelper");

    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners;

    // Unset values are marked with Integer.MIN_VALUE (as int or float)
    private static class MustLock {
        /**
         * Null until a mode setter succeeds; each successful setter overwrites it, and nothing
         * clears it.
         */
        BikeTrainerMode mode;
        int stdLevel = Integer.MIN_VALUE;
        int ergPowerWatts = Integer.MIN_VALUE;
        float resResistance = -2.1474836E09F;
        float simGrade = -2.1474836E09F;
        float simRollCoef = -2.1474836E09F;
        float simWeightKg = -2.1474836E09F;
        float simWindCoef = -2.1474836E09F;
        float simWindSpeedMps = -2.1474836E09F;
        float wheelCircMm = -2.1474836E09F;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    public FECKickrHelper(@NonNull ANTHelper.Observer observer) {
        super(observer);
        mListeners = new CopyOnWriteArraySet<>();
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    /**
     * Returns null before any setter has succeeded.
     */
    @Override
    public BikeTrainerMode getBikeTrainerMode() {
        synchronized (ML) {
            return ML.mode;
        }
    }

    /**
     * Each getter returns the unset marker until its matching setter succeeds, and it reflects
     * what was last sent successfully, not a value read from the trainer.
     */
    @Override
    public int getErgModePower() {
        synchronized (ML) {
            return ML.ergPowerWatts;
        }
    }

    @Override
    public float getResistanceModeResistance() {
        synchronized (ML) {
            return ML.resResistance;
        }
    }

    @Override
    public float getSimModeGrade() {
        synchronized (ML) {
            return ML.simGrade;
        }
    }

    @Override
    public float getSimModeRollingResistanceCoefficient() {
        synchronized (ML) {
            return ML.simRollCoef;
        }
    }

    @Override
    public float getSimModeWeight() {
        synchronized (ML) {
            return ML.simWeightKg;
        }
    }

    @Override
    public float getSimModeWindResistanceCoefficient() {
        synchronized (ML) {
            return ML.simWindCoef;
        }
    }

    @Override
    public float getSimModeWindSpeed() {
        synchronized (ML) {
            return ML.simWindSpeedMps;
        }
    }

    @Override
    public int getStandardModeLevel() {
        synchronized (ML) {
            return ML.stdLevel;
        }
    }

    @Override
    public float getWheelCircumference() {
        synchronized (ML) {
            return ML.wheelCircMm;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case FECGeneralDataPacket:
                final FECGeneralDataPacket packetFECGeneralData = (FECGeneralDataPacket) packet;

                // Registration repeats for every trainer general data packet; packets of any other
                // type, or from non-trainer equipment, change nothing.
                if (packetFECGeneralData.getFECEquipmentType().isTrainer()) {
                    registerCapability(Capability.CapabilityType.Kickr);
                }
                break;
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean sendGetBikeTrainerMode() {
        L.w("sendGetBikeTrainerMode not supported yet");
        return false;
    }

    @Override
    public boolean sendSetErgMode(int ergPowerWatts) {
        // The send runs outside the lock and state changes only after success, so a failed send
        // leaves the previous mode and power in place.
        final boolean ok = sendAcknowledgedData("sendSetErgMode",
                FECEncoder.encodeTargetPower49(ergPowerWatts));

        L.ve(ok, "sendSetErgMode", ergPowerWatts, ToString.ok(ok));

        if (ok) {
            synchronized (ML) {
                ML.mode = BikeTrainerMode.ERG;
                ML.ergPowerWatts = ergPowerWatts;
            }
        }

        return ok;
    }

    @Override
    public boolean sendSetResistanceMode(float resResistancePercent) {
        final boolean ok = sendAcknowledgedData("sendSetResistanceMode",
                FECEncoder.encodeBasicResistance48(resResistancePercent * 100));

        L.ve(ok, "sendSetResistanceMode", resResistancePercent, ToString.ok(ok));

        if (ok) {
            synchronized (ML) {
                ML.mode = BikeTrainerMode.RESISTANCE;
                ML.resResistance = resResistancePercent;
            }
        }

        return ok;
    }

    @Override
    public boolean sendSetSimMode(float simWeightKg, float simRollCoef, float simWindCoef) {
        // The lock is held across the send, so the stored sim fields read here cannot change
        // before this update is recorded. An unset stored value becomes null. The first argument
        // is the rider weight, as StdKickrProcessor passes it; it is sent as a user configuration
        // after track resistance.
        synchronized (ML) {
            Double grade = ML.simGrade != -2.1474836E09F ? (double) ML.simGrade : null;

            final boolean ok = sendAcknowledgedData("sendSetSimMode",
                    FECEncoder.encodeTrackResistance51(grade, (double) simRollCoef));

            L.ve(ok, "sendSetSimMode", grade, simRollCoef, ToString.ok(ok));

            if (ok) {
                ML.mode = BikeTrainerMode.SIM;
                ML.simRollCoef = simRollCoef;
            }
            // The user configuration goes out only if track resistance succeeded. If that second
            // send fails, SIM mode and the coefficient are already recorded, yet false is
            // returned.
            return ok && sendFECUserConfigurationPacket((double) simWeightKg, null);
        }
    }

    @Override
    public boolean sendSetSimModeWeight(float simWeightKg) {
        // Sends the weight with the stored wheel circumference, if one is set.
        return sendFECUserConfigurationPacket((double) simWeightKg, null);
    }

    @Override
    public boolean sendSetSimModeGrade(float simGrade) {
        synchronized (ML) {
            // Grade and rolling coefficient travel in the same track resistance message, so the
            // last stored coefficient is re-sent, or null if none was ever set.
            Double simRollingResCoef = ML.simRollCoef != -2.1474836E09F ? (double) ML.simRollCoef : null;

            final boolean ok = sendAcknowledgedData("sendSetSimModeGrade",
                    FECEncoder.encodeTrackResistance51((double) simGrade, simRollingResCoef));

            L.ve(ok, "sendSetSimModeGrade", simGrade, simRollingResCoef, ToString.ok(ok));

            if (ok) {
                ML.mode = BikeTrainerMode.SIM;
                ML.simGrade = simGrade;
            }

            return ok;
        }
    }

    @Override
    public boolean sendSetSimModeRollingResistance(float simRollingResCoef) {
        synchronized (ML) {
            Double simGrade = ML.simGrade != -2.1474836E09F ? (double) ML.simGrade : null;

            final boolean ok = sendAcknowledgedData("sendSetSimModeRollingResistance",
                    FECEncoder.encodeTrackResistance51(simGrade, (double) simRollingResCoef));

            L.ve(ok, "sendSetSimModeRollingResistance", simGrade, simRollingResCoef, ToString.ok(ok));

            if (ok) {
                ML.mode = BikeTrainerMode.SIM;
                ML.simRollCoef = simRollingResCoef;
            }

            return ok;
        }
    }

    @Override
    public boolean sendSetSimModeWindResistance(float simWindResistance) {
        synchronized (ML) {
            // Wind coefficient and wind speed share one message; the stored speed is converted
            // with Speed.mps_to_kph before encoding, and the third field is always null here.
            Double simWindSpeed = ML.simWindSpeedMps != -2.1474836E09F ? Speed.mps_to_kph(ML.simWindSpeedMps) : null;

            final boolean ok = sendAcknowledgedData("sendSetSimModeWindResistance",
                    FECEncoder.encodeWindResistance50((double) simWindResistance, simWindSpeed, null));

            L.ve(ok, "sendSetSimModeWindResistance", simWindResistance, ToString.ok(ok));

            if (ok) {
                ML.mode = BikeTrainerMode.SIM;
                ML.simWindCoef = simWindResistance;
            }

            return ok;
        }
    }

    @Override
    public boolean sendSetSimModeWindSpeed(float simWindSpeed) {
        synchronized (ML) {
            Double simWindResistance = ML.simWindCoef != -2.1474836E09F ? (double) ML.simWindCoef : null;

            final boolean ok = sendAcknowledgedData("sendSetSimModeWindSpeed",
                    FECEncoder.encodeWindResistance50(simWindResistance, Speed.mps_to_kph(simWindSpeed), null));

            L.ve(ok, "sendSetSimModeWindSpeed", simWindSpeed, ToString.ok(ok));

            if (ok) {
                ML.mode = BikeTrainerMode.SIM;
                ML.simWindSpeedMps = simWindSpeed;
            }

            return ok;
        }
    }

    @Override
    public boolean sendSetStandardMode(int stdLevel) {
        final boolean ok = sendAcknowledgedData("sendSetStandardMode",
                FECEncoder.encodeBasicResistance48(kickrLevelToPercent(stdLevel)));

        L.ve(ok, "sendSetStandardMode", stdLevel, ToString.ok(ok));

        if (ok) {
            synchronized (ML) {
                ML.mode = BikeTrainerMode.STANDARD;
                ML.stdLevel = stdLevel;
            }
        }

        return ok;
    }

    @Override
    public boolean sendSetWheelCircumference(float wheelCirkMm) {
        return sendFECUserConfigurationPacket(null, (double) wheelCirkMm);
    }

    /**
     * A null argument falls back to the stored value, and an unset stored value stays null. The
     * lock covers read, send and write, so concurrent weight and wheel updates cannot drop each
     * other's value.
     */
    private boolean sendFECUserConfigurationPacket(@Nullable Double simWeight, @Nullable Double wheelCirkMm) {
        synchronized (ML) {
            if (simWeight == null)
                simWeight = ML.simWeightKg != -2.1474836E09F ? (double) ML.simWeightKg : null;

            if (wheelCirkMm == null)
                wheelCirkMm = ML.wheelCircMm != -2.1474836E09F ? (double) ML.wheelCircMm : null;

            // Converts circumference to diameter in metres; for example, 2096 mm gives about 0.667
            // m, since diameter is circumference over pi.
            final Double wheelDiamM = wheelCirkMm != null ? Circle.fromCircumference(Distance.fromMm(wheelCirkMm)).getDiameterM() : null;

            final boolean ok = sendAcknowledgedData("sendSetWheelCircumference",
                    FECUserConfigurationPacket.encode(simWeight, null, null, wheelDiamM, null));

            L.ve(ok, "sendFECUserConfigurationPacket",
                    "weight (kg)= " + simWeight, "bike wheel diam (m)=" + wheelDiamM, ToString.ok(ok));

            // On success both fields are written back, including values that were just read from
            // storage, which leaves those unchanged.
            if (ok) {
                if (wheelCirkMm != null)
                    ML.wheelCircMm = wheelCirkMm.floatValue();

                if (simWeight != null)
                    ML.simWeightKg = simWeight.floatValue();
            }

            return ok;
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    private static int kickrLevelToPercent(int stdLevel) {
        // Simple linear scaling with no range check; for example, level 5 gives 50 and level 12
        // gives 120.
        return stdLevel * 10;
    }
}
