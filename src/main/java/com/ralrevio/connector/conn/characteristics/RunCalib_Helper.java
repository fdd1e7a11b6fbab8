/*
 * Runs an automatic running calibration whose state lives in ML. start resets the counters and
 * marks the run as calibrating. Each RSCM_Packet then goes through onDeviceSpeed, which adds a
 * pair, posts progress and, at the last pair, checks the factor and writes it. The device's answer
 * to that write reaches processPacket, which ends the run through stop. stop also stops a GPS
 * connector started here. Listener calls are posted to mCallbackHandler rather than made directly.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.GpsConnector;
import com.ralrevio.connector.capabilities.ActivityControl;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.RunCalibration;
import com.ralrevio.connector.capabilities.SpeedProvider;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;
import com.ralrevio.connector.packets.txcp.TXCPR_GetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_ResetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_SetActivityCalibrationPacket;
import com.ralrevio.connector.util.Features;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Implementation of RunCalibration for the running sensors with an activity control point, over
 * that control point.
 * <p>
 * While calibrating, each running speed the device reports is paired with the reference speed
 * (GPS, or the given speed provider) when both are known, recent and fast enough. After
 * {@link #CALIBRATION_SAMPLES} pairs the factor reference/device is sent to the device as its
 * running calibration: the factor in 1/10000, as 16 bits, low byte first.
 */
public class RunCalib_Helper extends ControlPointHelper implements RunCalibration {

    @NonNull
    private static final Logger L = new Logger("RunCalib_Helper");

    /** Speed pairs needed for one calibration. */
    static final int CALIBRATION_SAMPLES = 30;

    /** Pairs where either speed is slower are not used: walking pace gives poor ratios. */
    static final double MIN_SPEED_MPS = 1.5;

    /** A reference speed older than this is not paired. */
    static final long MAX_REFERENCE_AGE_MS = 5000;

    /** Factors outside this range mean the two speeds did not measure the same run. */
    static final double MIN_FACTOR = 0.5;
    /**
     * For example, 90 m/s of summed reference speed against 30 m/s of summed device speed gives
     * 3.0, which is rejected.
     */
    static final double MAX_FACTOR = 2.0;

    /**
     * Used only to start the GPS connector in startAutoCalibration().
     */
    @NonNull
    private final Context mContext;

    /**
     * Copy-on-write, so a posted loop is not disturbed by listeners being added or removed from
     * other threads, and a listener added twice is kept once.
     */
    @NonNull
    private final CopyOnWriteArraySet<RunCalibration.Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Every listener callback in this class is posted here and not made under the ML lock.
     */
    @NonNull
    private final Handler mCallbackHandler = Handler.main("RunCalib_Helper");

    /**
     * Every field is read and written only inside synchronized (ML).
     */
    private static class MustLock {
        boolean calibrating;
        @Nullable
        SpeedProvider speedProvider;
        /** Only a GPS connector started here is stopped here; a given provider belongs to its owner. */
        @Nullable
        GpsConnector internalGps;
        /**
         * The number of accepted pairs in the current run, from 0 up to CALIBRATION_SAMPLES.
         */
        int samples;
        /**
         * The factor is the ratio of the two sums, not the mean of per-pair ratios, so faster
         * pairs weigh more. For example, pairs (2, 2) and (4, 3) give 6 / 5 = 1.2 rather than
         * 1.1667.
         */
        double sumReferenceMps;
        double sumDeviceMps;
        /** The calibration waiting for the device's answer. */
        @Nullable
        ActivityControl.CalibrationDataRun sending;
        @Nullable
        RunCalibration.Result lastResult;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    public RunCalib_Helper(@NonNull Context context, @NonNull ControlPointHelper.Observer observer,
                           @NonNull BTLECharacteristic.Type charType) {
        super(observer, charType);
        mContext = context;
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        // Offered like ActivityControl: only on that product type, and only with the feature on.
        if (Features.isEnabled(3) && getObserver().getProductType() == ProductType.WAHOO_TICKR_X) {
            registerCapability(Capability.CapabilityType.RunCalibration);
        } else {
            L.i("onDeviceConnected run calibration not offered");
        }
    }

    @Override
    public void addListener(@NonNull RunCalibration.Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull RunCalibration.Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    public boolean isCalibrating() {
        synchronized (ML) {
            return ML.calibrating;
        }
    }

    @Override
    public int getProgress() {
        synchronized (ML) {
            // For example, 15 samples give 50. After a run ends this returns 0, even if the run
            // reached 100.
            return ML.calibrating ? Math.min(100, ML.samples * 100 / CALIBRATION_SAMPLES) : 0;
        }
    }

    @Nullable
    @Override
    public RunCalibration.Result getLastCalibrationResult() {
        synchronized (ML) {
            return ML.lastResult;
        }
    }

    @NonNull
    @Override
    public RunCalibration.Result startAutoCalibration() {
        // GPS is started before the calibration state is checked. If start() then returns BUSY,
        // the else branch stops this connector again.
        final GpsConnector gps = new GpsConnector();
        if (!gps.start(mContext)) {
            L.e("startAutoCalibration GPS start FAILED");
            return RunCalibration.Result.NO_REFERENCE_SPEED;
        }
        final RunCalibration.Result result = start(gps);
        // internalGps is set only on success, so a run already in progress keeps its own
        // connector.
        synchronized (ML) {
            if (result.success()) {
                ML.internalGps = gps;
            } else {
                gps.stop();
            }
        }
        return result;
    }

    @NonNull
    @Override
    public RunCalibration.Result startAutoCalibration(@NonNull SpeedProvider speedProvider) {
        return start(speedProvider);
    }

    @NonNull
    private RunCalibration.Result start(@NonNull SpeedProvider speedProvider) {
        synchronized (ML) {
            // This also applies while the computed factor awaits the device's answer, because
            // calibrating stays true until then.
            if (ML.calibrating) {
                L.w("start already calibrating");
                return RunCalibration.Result.BUSY;
            }
            L.i("start");
            ML.calibrating = true;
            ML.speedProvider = speedProvider;
            // The counters are reset so that sums from an earlier run never mix in. lastResult is
            // kept until this run ends.
            ML.samples = 0;
            ML.sumReferenceMps = 0;
            ML.sumDeviceMps = 0;
            ML.sending = null;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RunCalibration.Listener listener : mListeners) {
                    listener.onCalibrationStarted();
                }
            }
        });
        // No device command is sent here, so success means only that the run began.
        return RunCalibration.Result.SUCCESS;
    }

    @Override
    public void stopAutoCalibration() {
        synchronized (ML) {
            // The check makes a second stop leave lastResult and the listeners untouched.
            if (ML.calibrating) stop(RunCalibration.Result.STOPPED);
        }
    }

    /** Called with ML held. */
    private void stop(@NonNull final RunCalibration.Result result) {
        L.ie(result.success(), "stop", result);
        // Clearing sending makes processPacket ignore a set answer that arrives late.
        ML.calibrating = false;
        ML.speedProvider = null;
        ML.sending = null;
        ML.lastResult = result;
        // A provider passed in by the caller is not stopped, only a connector created in
        // startAutoCalibration().
        if (ML.internalGps != null) {
            ML.internalGps.stop();
            ML.internalGps = null;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RunCalibration.Listener listener : mListeners) {
                    listener.onCalibrationStopped(result);
                }
            }
        });
    }

    @NonNull
    @Override
    public RunCalibration.Result sendResetCalibration() {
        // A null request is reported as SEND_FAILED without writing. SUCCESS means only that the
        // write command succeeded, and the device's answer arrives later as onResetCalibration.
        final byte[] req = TXCPR_ResetActivityCalibrationPacket.encodeReq(ActivityType.RUNNING);
        if (req != null && executeWriteCommand(req, Packet.Type.TXCPR_ResetActivityCalibrationPacket).success()) {
            return RunCalibration.Result.SUCCESS;
        }
        return RunCalibration.Result.SEND_FAILED;
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Speed packets feed the running calibration, and the three control-point answers for the
        // running activity are forwarded to listeners.
        switch (packet.getType()) {
            case RSCM_Packet:
                onDeviceSpeed((RSCM_Packet) packet);
                break;

            case TXCPR_SetActivityCalibrationPacket: {
                final TXCPR_SetActivityCalibrationPacket pkt = (TXCPR_SetActivityCalibrationPacket) packet;
                synchronized (ML) {
                    final ActivityControl.CalibrationDataRun sent = ML.sending;
                    // Answers that arrive when no factor is being sent, or that are for another
                    // activity type, are ignored. The break leaves the switch and releases the
                    // lock.
                    if (sent == null || !pkt.getActivityType().isRunning()) break;
                    if (pkt.success()) {
                        // onCalibrationSent is posted before stop() posts
                        // onCalibrationStopped(SUCCESS).
                        notify(new Notifier() {
                            @Override
                            public void run(@NonNull RunCalibration.Listener listener) {
                                listener.onCalibrationSent(sent);
                            }
                        });
                        stop(RunCalibration.Result.SUCCESS);
                    } else {
                        stop(RunCalibration.Result.SEND_FAILED);
                    }
                }
                break;
            }

            case TXCPR_GetActivityCalibrationPacket: {
                final TXCPR_GetActivityCalibrationPacket pkt = (TXCPR_GetActivityCalibrationPacket) packet;
                if (pkt.getActivityType().isRunning()) {
                    // A failed answer and data outside 1 to 15 bytes both reach listeners as
                    // success false with null data.
                    final ActivityControl.CalibrationDataRun data = pkt.success() ? ActivityControl.CalibrationDataRun.fromData(pkt.getData()) : null;
                    notify(new Notifier() {
                        @Override
                        public void run(@NonNull RunCalibration.Listener listener) {
                            listener.onGetCalibration(data != null, data);
                        }
                    });
                }
                break;
            }

            case TXCPR_ResetActivityCalibrationPacket: {
                final TXCPR_ResetActivityCalibrationPacket pkt = (TXCPR_ResetActivityCalibrationPacket) packet;
                if (pkt.getActivityType().isRunning()) {
                    final boolean success = pkt.success();
                    notify(new Notifier() {
                        @Override
                        public void run(@NonNull RunCalibration.Listener listener) {
                            listener.onResetCalibration(success);
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    private void onDeviceSpeed(@NonNull RSCM_Packet packet) {
        synchronized (ML) {
            // Pairs are ignored when not calibrating, once the factor has been sent (so nothing is
            // added after the last pair), or without a provider.
            if (!ML.calibrating || ML.sending != null || ML.speedProvider == null) return;

            final double deviceMps = packet.getSpeedMps();
            final SpeedProvider.Data reference = ML.speedProvider.getSpeedData();
            if (reference == null) {
                L.v("onDeviceSpeed no reference speed yet");
                return;
            }
            final double referenceMps = reference.getSpeed().asMetersPerSecond();
            // The age is measured from the reference's timestamp to the packet's timestamp.
            final long referenceAgeMs = TimePeriod.betweenMilliseconds(reference.getTimeMs(), packet.getTimeMs()).asMilliseconds();
            // For example, a reference of 3.0 m/s that is 2 s old paired with a device speed of
            // 1.2 m/s is rejected because 1.2 is under 1.5.
            if (referenceAgeMs > MAX_REFERENCE_AGE_MS || deviceMps < MIN_SPEED_MPS || referenceMps < MIN_SPEED_MPS) {
                L.v("onDeviceSpeed pair not used", deviceMps, referenceMps, referenceAgeMs);
                return;
            }

            // The pair is accepted and counts toward CALIBRATION_SAMPLES.
            ML.samples++;
            ML.sumReferenceMps += referenceMps;
            ML.sumDeviceMps += deviceMps;
            // The running factor also drives the calibrated speed in progress reports. For
            // example, sums of 9.0 and 9.6 give 0.9375.
            final double factor = ML.sumReferenceMps / ML.sumDeviceMps;
            // Integer division: 7 samples give 700 / 30 = 23.
            final int percent = Math.min(100, ML.samples * 100 / CALIBRATION_SAMPLES);
            final Speed referenceSpeed = Speed.fromMetersPerSecond(referenceMps);
            final Speed deviceSpeed = Speed.fromMetersPerSecond(deviceMps);
            final Speed calibratedSpeed = Speed.fromMetersPerSecond(deviceMps * factor);
            // Progress is posted for every accepted pair, including the last, before the range
            // check.
            notify(new Notifier() {
                @Override
                public void run(@NonNull RunCalibration.Listener listener) {
                    listener.onCalibrationProgress(percent, referenceSpeed, deviceSpeed, calibratedSpeed);
                }
            });

            // Below 30 pairs the run waits for more packets.
            if (ML.samples < CALIBRATION_SAMPLES) return;

            // For example, a factor of 2.3 ends the run with OUT_OF_RANGE and nothing is written.
            if (factor < MIN_FACTOR || factor > MAX_FACTOR) {
                L.e("onDeviceSpeed factor out of range", factor);
                stop(RunCalibration.Result.OUT_OF_RANGE);
                return;
            }

            // The running calibration has a single part, so only part 0 is written.
            final ActivityControl.CalibrationDataRun data = encodeFactor(factor);
            final byte[] req = TXCPR_SetActivityCalibrationPacket.encodeReq(ActivityType.RUNNING, 0, data.getData(0));
            if (req != null && executeWriteCommand(req, Packet.Type.TXCPR_SetActivityCalibrationPacket).success()) {
                L.i("onDeviceSpeed sending factor", factor);
                // The run stays in progress until processPacket receives the answer or
                // stopAutoCalibration is called.
                ML.sending = data;
            } else {
                // A null request or a failed write ends the run.
                stop(RunCalibration.Result.SEND_FAILED);
            }
        }
    }

    /**
     * The factor in 1/10000 as 16 bits, low byte first: 1.05 gives 10500.
     */
    @NonNull
    static ActivityControl.CalibrationDataRun encodeFactor(double factor) {
        // For example, 0.9375 gives 9375, stored as low byte 159 and high byte 36. Within 0.5 to
        // 2.0 the raw value is 5000 to 20000, so the 16-bit mask never cuts it.
        final int raw = (int) Math.round(factor * 10000.0) & 0xFFFF;
        return new ActivityControl.CalibrationDataRun(new byte[]{(byte) raw, (byte) (raw >> 8)});
    }

    /**
     * Lets each callback be written once and then run for every listener.
     */
    private interface Notifier {
        void run(@NonNull RunCalibration.Listener listener);
    }

    /**
     * Nothing is posted when there are no listeners. The set is read when the runnable runs, so a
     * listener added in between is also called.
     */
    private void notify(@NonNull final Notifier notifier) {
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RunCalibration.Listener listener : mListeners) {
                    notifier.run(listener);
                }
            }
        });
    }
}
