/*
 * Connects a trainer's serial-check capability to the app's UI through local broadcasts. The
 * constructor starts the check and registers a listener. The capability then calls back when it
 * needs a serial number, an advanced spindown or a brake strength. mLastInputSerial, set by
 * setInputSerial, links these steps: without it an advanced spindown is rejected, and with it the
 * brake strength is looked up by that serial in preference to the parent's. The nested Listener
 * lets UI code receive the serial and spindown requests together with the sensor id.
 */
package com.ralrevio.support.stdprocessors;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.KickrSerialCheck;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.parse.ParseSpindownResult;
import com.ralrevio.support.stdworkout.StdValue;

public class StdKickrSerialCheckProcessor extends StdProcessor {

    @NonNull
    private final static Logger L = new Logger("StdKickrSerialCheckProcessor");

    @NonNull
    private final KickrSerialCheck mCap;

    /**
     * Stays null until setInputSerial is called; while it is null, onRequireAdvSpindown rejects
     * instead of asking the UI.
     */
    @Nullable
    private String mLastInputSerial;

    public StdKickrSerialCheckProcessor(@NonNull Parent parent, @NonNull KickrSerialCheck cap) {
        super(parent);
        mCap = cap;

        mCap.begin();
        mCap.addListener(mKickrSerialCheckListener);
    }

    public void cancel() {
        L.d("cancel");
        mCap.cancel();
    }

    @NonNull
    public KickrSerialCheck.KickrSerialCheckState getState() {
        return mCap.getState();
    }

    public void rejectAdvSpindown() {
        mCap.rejectAdvSpindown();
    }

    /**
     * The capability and the stored lookup serial get different prefixes. For example, the suffix
     * "123456" gives "16123456" to the capability and "16TR20123456" as mLastInputSerial.
     */
    public void setInputSerial(@NonNull String serialSuffix6) {
        mCap.setInputSerial("16" + serialSuffix6);
        mLastInputSerial = "16TR20" + serialSuffix6;
    }

    // /////////////////////////////////////////////////////////////////
    // StdProcessor
    // /////////////////////////////////////////////////////////////////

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

    @Override
    public StdValue getValue(@NonNull CruxDefn cruxDefn) {
        // Every definition is reported as not sourced; this processor only runs the check.
        return StdValue.NotSourced(cruxDefn);
    }

    @Override
    public String toString() {
        return "StdKickrSerialCheckProcessor";
    }

    // /////////////////////////////////////////////////////////////////
    // Cap.Listener
    // /////////////////////////////////////////////////////////////////

    @NonNull
    private KickrSerialCheck.Listener mKickrSerialCheckListener = new KickrSerialCheck.Listener() {

        @Override
        public void onRequireAdvSpindown() {
            L.d("<< KickrSerialCheck onRequireAdvSpindown");
            // Without an entered serial, the spindown is rejected right away and the UI is not
            // notified.
            if (mLastInputSerial == null) {
                mCap.rejectAdvSpindown();
            } else {
                Listener.notifyAdvSpindownRequired(getContext(), getSensorId());
            }
        }

        @Override
        public void onRequireInputSerial() {
            L.d("<< KickrSerialCheck onRequireInputSerial");
            Listener.notifySerialRequired(getContext(), getSensorId());
        }

        @Override
        public void onRequireInputBrakeStrength() {
            L.d("<< KickrSerialCheck onRequireInputBrakeStrength");

            String serial;
            // An empty entered serial counts as none, so the parent's serial number is used
            // instead.
            if (mLastInputSerial != null && !mLastInputSerial.isEmpty()) {
                serial = mLastInputSerial;
            } else {
                serial = getParent().getSerialNumber();
            }

            if (serial != null) {
                // The lookup is asynchronous; the capability gets the result's brake strength, or
                // -1.0 when no result comes back.
                ParseSpindownResult.query(serial, new ParseSpindownResult.QueryListener() {
                    @Override
                    public void onResult(@Nullable ParseSpindownResult res) {
                        if (res != null) {
                            mCap.setInputBrakeStrength(res.getBrakeStrength());
                        } else {
                            mCap.setInputBrakeStrength(-1.0);
                        }
                    }
                });
            } else {
                // With no serial from either source, -1.0 is given right away and no lookup
                // happens.
                mCap.setInputBrakeStrength(-1.0);
            }
        }

        @Override
        public void onFailed(@NonNull KickrSerialCheck.KickrSerialCheckErrorCode errorCode) {
            L.e("<< KickrSerialCheck onFailed", errorCode);
        }

        @Override
        public void onComplete() {
            L.d("<< KickrSerialCheck onComplete");
        }
    };

    // /////////////////////////////////////////////////////////////////
    // Listener
    // /////////////////////////////////////////////////////////////////

    public interface Parent extends StdProcessor.Parent {

        @Nullable
        public String getSerialNumber();

    }

    /**
     * Receives this processor's local broadcasts; subclasses override onSerialRequired and
     * onAdvSpindownRequired, which do nothing by default.
     */
    public static class Listener extends LocalIntentListener {

        private final static String PREFIX = "StdKickrSerialCheckProcessor";

        /**
         * Action names are the prefix joined directly to the suffix, for example
         * "StdKickrSerialCheckProcessorSERIAL_REQUIRED".
         */
        private final static String SERIAL_REQUIRED = PREFIX + "SERIAL_REQUIRED";

        private final static String ADV_SPIN_DOWN_REQUIRED = PREFIX + "ADV_SPIN_DOWN_REQUIRED";

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(SERIAL_REQUIRED);
            filter.addAction(ADV_SPIN_DOWN_REQUIRED);
        }

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent data) {
            // A broadcast without the sensorId extra reports sensor id 0.
            int sensorId = data.getIntExtra("sensorId", 0);
            switch (action) {
                case SERIAL_REQUIRED:
                    onSerialRequired(sensorId);
                    break;
                case ADV_SPIN_DOWN_REQUIRED:
                    onAdvSpindownRequired(sensorId);
                    break;
            }
        }

        protected void onSerialRequired(int sensorId) {
        }

        protected void onAdvSpindownRequired(int sensorId) {
        }

        // //////////////////////////////////////////////////////////////////////
        // Notify
        // //////////////////////////////////////////////////////////////////////

        private static void notifyAdvSpindownRequired(@NonNull Context context, int sensorId) {
            // Called from the outer class's capability listener; a nested class's private members
            // are accessible there.
            Intent notify = new Intent(ADV_SPIN_DOWN_REQUIRED);
            notify.putExtra("sensorId", sensorId);
            sendLocalBroadcast(context, notify);
        }

        private static void notifySerialRequired(@NonNull Context context, int sensorId) {
            Intent notify = new Intent(SERIAL_REQUIRED);
            notify.putExtra("sensorId", sensorId);
            sendLocalBroadcast(context, notify);
        }

    }
}
