/*
 * Pairs per-event torque with event counts to keep one running total. A raw update sets how many
 * events are pending for its timestamp, and a torque update sets their torque. Whichever of the
 * two arrives second for the same timestamp triggers accumulate.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.support.annotation.NonNull;

import com.ralrevio.connector.capabilities.BikeTorque;

/**
 * Builds an accumulated crank torque from CTF power meters, which report the torque of each
 * crank event rather than a running sum. Each new event adds the torque calculated for it; a raw
 * CTF update and its calculated torque are paired by their timestamp, in either order.
 */
abstract class ANTDevicePowerTorqueAccumulator {

    private long mLastEpoch = -1;

    private double mAccumTorqueNm = 0;

    private long mPendingTimestamp = Long.MIN_VALUE;

    private long mPendingEvents = 0;

    private double mPendingTorqueNm = Double.NaN;

    synchronized void addRawCtfData(long estTimestamp, long epoch) {
        // The first update only sets the baseline, because with no previous epoch it counts no
        // events; a smaller epoch also counts none. Example: epochs 5 then 8 give 3 events.
        final long newEvents = mLastEpoch < 0 ? 0 : Math.max(0, epoch - mLastEpoch);
        mLastEpoch = epoch;
        if (estTimestamp != mPendingTimestamp) {
            mPendingTimestamp = estTimestamp;
            mPendingTorqueNm = Double.NaN;
        }
        mPendingEvents = newEvents;
        accumulate();
    }

    synchronized void addTorqueNm(long estTimestamp, double torqueNm) {
        if (estTimestamp != mPendingTimestamp) {
            mPendingTimestamp = estTimestamp;
            mPendingEvents = 0;
        }
        mPendingTorqueNm = torqueNm;
        accumulate();
    }

    private void accumulate() {
        if (mPendingEvents > 0 && !Double.isNaN(mPendingTorqueNm)) {
            // Example: 3 pending events at 1.5 Nm add 4.5 Nm. The events are reset so the same
            // torque is not counted twice, and the callback runs while the lock is still held.
            mAccumTorqueNm += mPendingEvents * mPendingTorqueNm;
            mPendingEvents = 0;
            onAccumTorqueNm(mAccumTorqueNm, BikeTorque.TorqueSource.CRANK);
        }
    }

    abstract void onAccumTorqueNm(double torqueNm, @NonNull BikeTorque.TorqueSource torqueSource);
}
