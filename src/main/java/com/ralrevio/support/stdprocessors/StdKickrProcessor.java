/*
 * Keeps a smart trainer's resistance settings in line with the mode and targets held in
 * StdKickrStore. The constructor registers a listener that only logs command responses, sends the
 * configured wheel circumference and runs a first sync. After that, every connection change and
 * poll tick runs updateState again. updateState does nothing while disconnected, during spindown
 * or in passive mode. Otherwise it maps the stored mode to a trainer mode and chooses a per-mode
 * helper, which sends only values that differ from what the capability reports, unless a mode
 * mismatch or the periodic refresh forces a full send. mLastSetStateTimeMs is shared by all
 * helpers and moves only when their sends report success.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Kickr;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.kickr.StdKickrManager;
import com.ralrevio.support.kickr.StdKickrStore;
import com.ralrevio.support.plan.StdPlanManager;
import com.ralrevio.support.stdworkout.StdValue;

public class StdKickrProcessor extends StdProcessor {

    @NonNull
    private final static Logger L = new Logger("StdKickrProcessor");

    @NonNull
    private final Kickr mCap;

    @NonNull
    private final StdKickrStore mStore;

    /**
     * Uptime in ms of the last send that reported success; each updateState_ helper sets it, and
     * updateState reads it to force a full resend once 20000 ms have passed.
     */
    private long mLastSetStateTimeMs;

    @NonNull
    private final Kickr.Listener mListener = new Kickr.Listener() {

        @Override
        public void onSetWheelCircumferenceResponse(boolean success) {
            L.ve(success, "onSetWheelCircumferenceResponse", success);

        }

        @Override
        public void onSetSimModeWindSpeedResponse(boolean success) {
            L.ve(success, "onSetSimModeWindSpeedResponse", success);
        }

        @Override
        public void onSetSimModeWindResistanceResponse(boolean success) {
            L.ve(success, "onSetSimModeWindResistanceResponse", success);
        }

        @Override
        public void onSetSimModeRollingResistanceResponse(boolean success) {
            L.ve(success, "onSetSimModeRollingResistanceResponse", success);
        }

        @Override
        public void onSetSimModeGradeResponse(boolean success) {
            L.ve(success, "onSetSimModeGradeResponse", success);
        }

        @Override
        public void onSetBikeTrainerModeResponse(boolean success, Kickr.BikeTrainerMode mode) {
            L.ve(success, "onSetBikeTrainerModeResponse", success, mode);
        }

        @Override
        public void onGetBikeTrainerModeResponse(boolean success, Kickr.BikeTrainerMode mode) {
            L.ve(success, "onGetBikeTrainerModeResponse", success, mode);
        }
    };

    public StdKickrProcessor(@NonNull Parent parent, @NonNull Kickr cap) {
        super(parent);
        mCap = cap;
        // The listener is registered before the circumference is sent, so that response reaches
        // onSetWheelCircumferenceResponse; the configured circumference is read in metres and sent
        // in millimetres.
        mCap.addListener(mListener);

        {
            // Send the configured wheel circumference for this sensor
            mCap.sendSetWheelCircumference((float) Distance.m_to_mm(StdCfgManager.get()
                    .getSensorWheelCircM(null, getSensorId(), parent.getProductType())));
        }

        // The store must exist before updateState runs, because updateState reads the mode and
        // targets from it.
        mStore = new StdKickrStore(parent.getContext());
        updateState();
    }

    @Override
    public void onConnectionStateChanged(@NonNull HardwareConnectorEnums.SensorConnectionState state) {
        super.onConnectionStateChanged(state);
        updateState();
    }

    @Override
    public void onPoll(long tick) {
        super.onPoll(tick);
        // Runs on every tick; the guards and per-value comparisons in updateState keep this from
        // sending commands each time.
        updateState();
    }

    /**
     * Decides whether a full send is forced, then leaves the actual commands to the helper for the
     * stored mode; helpers may still send on their own when a target differs from the trainer's
     * reported value.
     */
    public void updateState() {
        if (!getParent().isConnected()) {
            L.w("updateState not connected");
            return;
        }

        if (getParent().isSpindownInProgress()) {
            L.w("updateState spindown in progress");
            return;
        }

        // Mode constant from StdKickrManager.StdKickrManagerMode, which selects both the trainer
        // mode and the helper below.
        int mode = mStore.getMode();

        if (StdKickrManager.StdKickrManagerMode.isPassive(mode)) {
            L.v("updateState BikeTrainerMode.PASSIVE passive mode, nothing to do");
            return;
        }

        final Kickr.BikeTrainerMode trainerMode = getBikeTrainerMode(mode);
        final Kickr.BikeTrainerMode capTrainerMode = mCap.getBikeTrainerMode();

        boolean sendUpdate;

        // A null reported mode means the trainer's mode is not yet known, so it is treated like a
        // mismatch and everything is sent.
        if (capTrainerMode == null || capTrainerMode != trainerMode) {
            L.v("updateState sendUpdate mode change", mode, capTrainerMode);
            sendUpdate = true;
        } else {
            // Modes match
            sendUpdate = false;
        }

        if (!sendUpdate) {
            // Periodic refresh: with modes matching, a full resend is still forced once 20000 ms
            // of uptime have passed since the last successful send. For example, a success at
            // 100000 ms forces a resend on a poll at 121000 ms.
            if (TimePeriod.upTimeHasElapsed(mLastSetStateTimeMs, 20000)) {
                L.v("updateState sendUpdate time period elapsed");
                sendUpdate = true;
            }
        }

        // Mode values not listed here send nothing.
        switch (mode) {
            case StdKickrManager.StdKickrManagerMode.PASSIVE:
                break;
            case StdKickrManager.StdKickrManagerMode.STANDARD:
                updateState_Level(sendUpdate, mStore.getStandardLevel());
                break;
            case StdKickrManager.StdKickrManagerMode.ERG:
                updateState_Erg(sendUpdate, mStore.getErgPower());
                break;
            case StdKickrManager.StdKickrManagerMode.RESISTANCE:
                updateState_Resistance(sendUpdate);
                break;
            case StdKickrManager.StdKickrManagerMode.SIM:
                updateState_Sim(sendUpdate);
                break;
            case StdKickrManager.StdKickrManagerMode.ROUTE:
                updateState_Route(sendUpdate);
                break;
            case StdKickrManager.StdKickrManagerMode.PLAN:
                // PLAN needs the trainer mode because the plan itself decides between level and
                // erg targets.
                updateState_Plan(sendUpdate, trainerMode);
                break;
        }
    }


    /**
     * Supplies the connection and spindown state that gate updateState, and the product type used
     * to look up the wheel circumference.
     */
    public interface Parent extends StdProcessor.Parent {

        @NonNull
        public ProductType getProductType();

        public boolean isConnected();

        public boolean isSpindownInProgress();
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @NonNull
    @Override
    protected Parent getParent() {
        return (Parent) super.getParent();
    }

    @Nullable
    @Override
    public StdValue getValue(@NonNull CruxDefn cruxDefn) {
        // Returns null for every definition; this processor drives the trainer and sources no
        // readings.
        return null;
    }

    /**
     * Fallback weight from user configuration, used when the store holds no weight of its own.
     */
    private float getUserWeightKg() {
        return (float) StdCfgManager.get().getUserWeight().asKg();
    }

    /**
     * Without a forced send, this compares the target watts with the capability's reported erg
     * power and sends only on a difference. The timestamp moves only when sendSetErgMode returns
     * true, so a refused send leaves the periodic timer running from the earlier success.
     */
    private void updateState_Erg(boolean sendUpdate, final int ergModePowerWatts) {
        if (!sendUpdate) {
            final int capErgModePower = mCap.getErgModePower();

            if (capErgModePower != ergModePowerWatts) {
                sendUpdate = true;
                L.v("updateState_Erg erg changed", capErgModePower, ergModePowerWatts);
            }
        }

        if (sendUpdate) {
            boolean sent = mCap.sendSetErgMode(ergModePowerWatts);
            L.ve(sent, "updateState_Erg sendSetErgMode", ergModePowerWatts, ToString.ok(sent));

            if (sent) {
                mLastSetStateTimeMs = TimePeriod.upTimeMs();
            }
        }
    }

    /**
     * Same pattern as updateState_Erg, using the standard-mode level.
     */
    private void updateState_Level(boolean sendUpdate, final int standardModeLevel) {
        if (!sendUpdate) {
            final int capStandardModeLevel = mCap.getStandardModeLevel();

            if (capStandardModeLevel != standardModeLevel) {
                sendUpdate = true;
                L.v("updateState_Level lev changed", capStandardModeLevel, standardModeLevel);
            }
        }

        if (sendUpdate) {
            boolean sent = mCap.sendSetStandardMode(standardModeLevel);
            L.ve(sent, "updateState_Level sendSetStandardMode", standardModeLevel, ToString.ok(sent));

            if (sent) {
                mLastSetStateTimeMs = TimePeriod.upTimeMs();
            }
        }
    }

    /**
     * Sends plan targets for the trainer mode that getBikeTrainerMode read from the plan. When the
     * level or erg value is missing, it logs and returns without sending anything.
     */
    private void updateState_Plan(boolean sendUpdate, @NonNull final Kickr.BikeTrainerMode trainerMode) {
        StdPlanManager manager = StdPlanManager.get();

        switch (trainerMode) {
            case NONE:
                // getBikeTrainerMode yields NONE when the plan has no known or valid mode, and the
                // trainer is then held in standard mode at level 1.
                updateState_Level(sendUpdate, 1);
                break;
            case STANDARD:
                StdValue.Known levelResZeroToHuundredValue = manager.getValue(CruxDefn.KICKR_LVL).asKnown(false);

                if (levelResZeroToHuundredValue == null) {
                    L.e("updateState_Plan unexpected missing level");
                    return;
                }

                // The plan value is truncated toward zero by intValue; for example, 42.7 becomes
                // level 42.
                updateState_Level(sendUpdate, levelResZeroToHuundredValue.getValue().intValue());
                break;
            case ERG:
                StdValue.Known ergPowerValue = manager.getValue(CruxDefn.KICKR_ERG).asKnown(false);

                if (ergPowerValue == null) {
                    L.e("updateState_Plan unexpected missing erg");
                    return;
                }

                updateState_Erg(sendUpdate, ergPowerValue.getValue().intValue());
                break;

            // These modes are only logged; no command is sent for them while in plan mode.
            case FTP:
            case RESISTANCE:
            case SIM:
                L.e("updateState_Plan unexpected mode", trainerMode);
                break;
        }
    }

    /**
     * The store holds resistance as an integer in hundredths, while the capability works with a
     * fraction. For example, a stored 35 is sent as 0.35f.
     */
    private void updateState_Resistance(boolean sendUpdate) {
        final int resistValue = mStore.getResistance();

        if (!sendUpdate) {
            // The reported fraction is scaled by 100 and truncated to an int so it can be compared
            // with the stored hundredths.
            final int capResistance = (int) (100.0f * mCap.getResistanceModeResistance());

            if (capResistance != resistValue) {
                sendUpdate = true;
                L.v("updateState_Resistance res changed", capResistance, resistValue);
            }
        }

        if (sendUpdate) {
            float resistance = resistValue / 100.0f;

            boolean sent = mCap.sendSetResistanceMode(resistance);
            L.ve(sent, "updateState_Resistance sendSetResistanceMode", resistValue, ToString.ok(sent));

            if (sent) {
                mLastSetStateTimeMs = TimePeriod.upTimeMs();
            }
        }
    }

    /**
     * Drives the sim-mode physics from the store's route fields. Three commands are decided
     * separately: the model (weight, rolling and wind coefficients) when any of those three
     * differs, and wind speed and grade each on their own difference. A forced update sends all
     * three.
     */
    private void updateState_Route(boolean sendUpdate) {
        final float routeRollRes = mStore.getRouteRollResisCoef();
        final float routeWindRes = mStore.getRouteWindResisCoef();
        final float routeGrade = mStore.getRouteGrade();
        final float routeWindSpeed = mStore.getRouteWindSpeed();
        final Float userWeight = mStore.getWeight();
        // The store's weight takes priority; configuration supplies the weight only when the store
        // returns null.
        final float weightKg = (userWeight != null) ? userWeight : getUserWeightKg();

        boolean sendModelUpdate;
        boolean sendWindSpeedUpdate;
        boolean sendGradeUpdate;

        if (!sendUpdate) {
            final float capRollRes = mCap.getSimModeRollingResistanceCoefficient();
            final float capWinRes = mCap.getSimModeWindResistanceCoefficient();
            final float capWeight = mCap.getSimModeWeight();

            // Exact float equality against the capability's reported values; the first differing
            // field is the one that gets logged.
            if (routeRollRes != capRollRes) {
                sendModelUpdate = true;
                L.v("updateState_Route roll changed", capRollRes, routeRollRes);
            } else if (routeWindRes != capWinRes) {
                sendModelUpdate = true;
                L.v("updateState_Route wind changed", capWinRes, routeWindRes);
            } else if (weightKg != capWeight) {
                sendModelUpdate = true;
                L.v("updateState_Route weight changed", capWeight, weightKg);
            } else {
                // Reached only when sendUpdate is false, so this sets the flag to false.
                sendModelUpdate = sendUpdate;
            }
        } else {
            sendModelUpdate = true;
        }

        if (!sendUpdate) {
            float capWindSpeed = mCap.getSimModeWindSpeed();
            if (routeWindSpeed != capWindSpeed) {
                sendWindSpeedUpdate = true;
                L.v("updateState_Route wind speed changed", capWindSpeed, routeWindSpeed);
            } else {
                sendWindSpeedUpdate = sendUpdate;
            }
        } else {
            sendWindSpeedUpdate = true;
        }

        if (!sendUpdate) {
            float capGrade = mCap.getSimModeGrade();
            if (routeGrade != capGrade) {
                sendGradeUpdate = true;
                L.v("updateState_Route grade changed", capGrade, routeGrade);
            } else {
                sendGradeUpdate = sendUpdate;
            }
        } else {
            sendGradeUpdate = true;
        }

        // A skipped command counts as sent, so it cannot block the timestamp update below.
        boolean sent1;
        boolean sent2;
        boolean sent3;

        if (sendModelUpdate) {
            sent1 = mCap.sendSetSimMode(weightKg, routeRollRes, routeWindRes);
            L.ve(sent1, "updateState_Route sendSetSimMode kg=" + weightKg
                    + " Rcc=" + routeRollRes + " C=" + routeWindRes, ToString.ok(sent1));
        } else {
            sent1 = true;
        }

        if (sendWindSpeedUpdate) {
            sent2 = mCap.sendSetSimModeWindSpeed(routeWindSpeed);
            L.ve(sent2, "updateState_Route sendSetSimModeWindSpeed " + routeWindSpeed, ToString.ok(sent2));
        } else {
            sent2 = true;
        }

        if (sendGradeUpdate) {
            sent3 = mCap.sendSetSimModeGrade(routeGrade);
            L.ve(sent3, "updateState_Route sendSetSimModeGrade " + (routeGrade * 100.0f) + "%",
                    ToString.ok(sent3));
        } else {
            sent3 = true;
        }

        // The timestamp moves only when at least one command was attempted and each attempted one
        // returned true. For example, a successful grade send with the model skipped updates it,
        // while a refused wind-speed send does not.
        if ((sendModelUpdate || sendGradeUpdate || sendWindSpeedUpdate) && sent1 && sent2 && sent3) {
            mLastSetStateTimeMs = TimePeriod.upTimeMs();
        }
    }

    /**
     * Same decision and send logic as updateState_Route, but it takes its coefficients, grade and
     * wind speed from the store's sim fields.
     */
    private void updateState_Sim(boolean sendUpdate) {
        final float simRollRes = mStore.getSimRollResisCoef();
        final float simWindRes = mStore.getSimWindResisCoef();
        final float simGrade = mStore.getSimGrade();
        final float simWindSpeed = mStore.getSimWindSpeed();
        final Float userWeight = mStore.getWeight();
        final float weightKg = (userWeight != null) ? userWeight : getUserWeightKg();

        boolean sendModelUpdate;
        boolean sendWindSpeedUpdate;
        boolean sendGradeUpdate;

        if (!sendUpdate) {
            final float capRollRes = mCap.getSimModeRollingResistanceCoefficient();
            final float capWinRes = mCap.getSimModeWindResistanceCoefficient();
            final float capWeight = mCap.getSimModeWeight();

            if (simRollRes != capRollRes) {
                sendModelUpdate = true;
                L.v("updateState_Route roll changed", capRollRes, simRollRes);
            } else if (simWindRes != capWinRes) {
                sendModelUpdate = true;
                L.v("updateState_Route wind changed", capWinRes, simWindRes);
            } else if (weightKg != capWeight) {
                sendModelUpdate = true;
                L.v("updateState_Route weight changed", capWeight, weightKg);
            } else {
                sendModelUpdate = sendUpdate;
            }
        } else {
            sendModelUpdate = true;
        }

        if (!sendUpdate) {
            float capWindSpeed = mCap.getSimModeWindSpeed();
            if (simWindSpeed != capWindSpeed) {
                sendWindSpeedUpdate = true;
                L.v("updateState_Route wind speed changed", capWindSpeed, simWindSpeed);
            } else {
                sendWindSpeedUpdate = sendUpdate;
            }
        } else {
            sendWindSpeedUpdate = true;
        }

        if (!sendUpdate) {
            float capGrade = mCap.getSimModeGrade();
            if (simGrade != capGrade) {
                sendGradeUpdate = true;
                L.v("updateState_Route grade changed", capGrade, simGrade);
            } else {
                sendGradeUpdate = sendUpdate;
            }
        } else {
            sendGradeUpdate = true;
        }

        boolean sent1;
        boolean sent2;
        boolean sent3;

        if (sendModelUpdate) {
            sent1 = mCap.sendSetSimMode(weightKg, simRollRes, simWindRes);
            L.ve(sent1, "updateState_Route sendSetSimMode kg=" + weightKg
                    + " Rcc=" + simRollRes + " C=" + simWindRes, ToString.ok(sent1));
        } else {
            sent1 = true;
        }

        if (sendWindSpeedUpdate) {
            sent2 = mCap.sendSetSimModeWindSpeed(simWindSpeed);
            L.ve(sent2, "updateState_Route sendSetSimModeWindSpeed " + simWindSpeed, ToString.ok(sent2));
        } else {
            sent2 = true;
        }

        if (sendGradeUpdate) {
            sent3 = mCap.sendSetSimModeGrade(simGrade);
            L.ve(sent3, "updateState_Route sendSetSimModeGrade " + (simGrade * 100.0f) + "%",
                    ToString.ok(sent3));
        } else {
            sent3 = true;
        }

        if ((sendModelUpdate || sendGradeUpdate || sendWindSpeedUpdate) && sent1 && sent2 && sent3) {
            mLastSetStateTimeMs = TimePeriod.upTimeMs();
        }
    }

    /**
     * Maps a StdKickrManagerMode constant to the trainer mode to enforce. ROUTE shares SIM, and
     * PLAN reads the mode from StdPlanManager.
     */
    @NonNull
    private static Kickr.BikeTrainerMode getBikeTrainerMode(int stdKickrManagerMode) {
        switch (stdKickrManagerMode) {
            case StdKickrManager.StdKickrManagerMode.PASSIVE:
                return Kickr.BikeTrainerMode.NONE;
            case StdKickrManager.StdKickrManagerMode.STANDARD:
                return Kickr.BikeTrainerMode.STANDARD;
            case StdKickrManager.StdKickrManagerMode.ERG:
                return Kickr.BikeTrainerMode.ERG;
            case StdKickrManager.StdKickrManagerMode.RESISTANCE:
                return Kickr.BikeTrainerMode.RESISTANCE;
            case StdKickrManager.StdKickrManagerMode.SIM:
                return Kickr.BikeTrainerMode.SIM;
            case StdKickrManager.StdKickrManagerMode.ROUTE:
                // Route operates in SIM mode
                return Kickr.BikeTrainerMode.SIM;
            case StdKickrManager.StdKickrManagerMode.PLAN:
                StdValue plannedMode = StdPlanManager.get().getValue(CruxDefn.KICKR_MODE);
                StdValue.Known known = plannedMode.asKnown(false);
                // With no known planned mode, NONE is returned, which makes updateState_Plan fall
                // back to standard level 1.
                if (known == null) {
                    L.v("getBikeTrainerMode no mode in plan manager");
                    return Kickr.BikeTrainerMode.NONE;
                }

                int modeCode = known.getValue().intValue();
                Kickr.BikeTrainerMode trainerCode = Kickr.BikeTrainerMode.fromCode(modeCode);
                // fromCode gives null for a code it does not recognise, and that code also falls
                // back to NONE.
                if (trainerCode == null) {
                    L.e("getBikeTrainerMode invalid modeCode from plan manager", modeCode);
                    return Kickr.BikeTrainerMode.NONE;
                } else {
                    return trainerCode;
                }

        }
        // Reached only for a mode outside the cases above; after the assertion call it still
        // returns NONE.
        Logger.assert_(stdKickrManagerMode);
        return Kickr.BikeTrainerMode.NONE;
    }

    @Override
    public String toString() {
        return "StdKickrProcessor []";
    }

}
