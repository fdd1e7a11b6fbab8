/*
 * Warns that a sensor's battery is low by naming the sensor under a low battery line, with a
 * warning LED flash, a buzzer pattern and no timeout. It reuses the dismiss handling of
 * BNotif_Dismiss and adds a MORE footer action. MORE broadcasts the sensor id through the nested
 * Listener and then dismisses. A Listener subclass that overrides onShowSensorDetails receives
 * that broadcast.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.notif.BLedManager.BLedCmd;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterAction;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterInfo;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.stdsensors.StdSensor;

public class BNotif_LowBattery extends BNotif_Dismiss {
    
    @NonNull
    private Context context;

    @NonNull
    private StdSensor sensor;

    @NonNull
    private final View view;
    
    /**
     * Shadows the inherited footerInfo. getFooterInfo below returns this one, so the extra MORE
     * action appears while dismissal still goes through the parent's handler.
     */
    @NonNull
    final FooterInfo footerInfo = new FooterInfo(FooterAction.NONE, FooterAction.NOTIF_DISMISS, FooterAction.MORE);

    public BNotif_LowBattery(@NonNull Context ctx, @NonNull StdSensor sensor) {
        this.context = ctx;
        this.sensor = sensor;
        view = new BNotifView_2Line(ctx, ctx.getString(R.string.ba_notif_notif_low_battery), sensor.getDisplayName());
    }

    @NonNull
    @Override
    public View getView() {
        return view;
    }

    @NonNull
    @Override
    FooterInfo getFooterInfo() {
        return footerInfo;
    }

    @Nullable
    @Override
    BLedCmd getLedCmd() {
        return BLedPatternFactory.WARNING_FLASH_CMD;
    }

    @Override
    boolean onFooterAction(@NonNull FooterAction action) {
        switch (action) {
        case MORE: {
            Listener.notifyShowSensorDetails(context, sensor.getSensorId());
            // Reuses the parent's NOTIF_DISMISS path, so MORE also dismisses and returns true.
            return super.onFooterAction(FooterAction.NOTIF_DISMISS);
        }
        default:
            return super.onFooterAction(action);
        }
    }

    @Nullable
    @Override
    String getBuzzerPattern() {
        return "B#1479 S#50 B#0 S#5 B#1567 S#50 B#0 S#5 B#1244 S#50 B#0 S#5 B#1318 S#100 B#0";
    }

    @Override
    long getLifeTimeMs() {
        return Long.MAX_VALUE;
    }

    @Override
    public String toString() {
        return "BNotif_LowBattery";
    }

    public static class Listener extends LocalIntentListener {
        
        private static final String PREFIX = "com.ralrevio.bolt.service.notif.BNotif_LowBattery.";
        
        private static final String SHOW_SENSOR_DETAILS = PREFIX + "SHOW_SENSOR_DETAILS";

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            // Takes the first value from extractIntegers, matching the single integer that
            // notifyShowSensorDetails passes to createIntegerIntent.
            if (action.equals(SHOW_SENSOR_DETAILS))
                onShowSensorDetails(extractIntegers(intent)[0]);
        }

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(SHOW_SENSOR_DETAILS);
        }
        
        /**
         * Empty by default; subclasses override it to act on the sensor id.
         */
        protected void onShowSensorDetails(int sensorId) {}
        
        /**
         * Private, yet the enclosing class can call it because nested members share access.
         */
        private static void notifyShowSensorDetails(@NonNull Context ctx, int sensorId) {
            sendLocalBroadcast(ctx, createIntegerIntent(SHOW_SENSOR_DETAILS, sensorId));
        }

    }


}
