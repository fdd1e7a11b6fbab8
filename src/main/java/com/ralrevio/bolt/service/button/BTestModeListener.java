/*
 * Turns two triggers into one onTestModeRequested callback: a first right-button event that is a
 * release, or a broadcast with the LAUNCH action. start and stop register and unregister both
 * listeners together.
 */
package com.ralrevio.bolt.service.button;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.ralrevio.boltcommon.sys.BButtonListener;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.Logger;

public abstract class BTestModeListener {
	private static final @NonNull Logger L = new Logger("BTestModeListener");

    //------------------------------------------------------------------------------------------
    // Magic button test criteria
    //------------------------------------------------------------------------------------------

    private final BButtonListener mBButtonListener = new BButtonListener(false) {
        // Null until the first right-button event arrives; nothing here resets it, so the button
        // path can fire at most once per instance.
        BButtonAction lastRightAction = null;
        // Count of met criteria; the request fires when it reaches 1.
        int criteria = 0;

        @Override
        protected void onButtonEvent(BButtonPosition buttonPosition, BButtonAction buttonAction) {
            L.i("onButtonEvent", buttonPosition, buttonAction);

            switch (buttonPosition) {
                case RIGHT:
                    // Only an up action as the very first right event counts; a press followed by
                    // a release leaves lastRightAction set to the press and does not qualify.
                    if (lastRightAction == null && buttonAction.isUp()) {

                        L.i("onButtonEvent", buttonPosition, buttonAction, "criteria met");
                        criteria++;

                        if (criteria == 1) {
                            L.i("onButtonEvent all criteria met");
                            onTestModeRequested();
                        }
                    }

                    lastRightAction = buttonAction;
                    break;
                default:
                    break;
            }

        }

    };

    //------------------------------------------------------------------------------------------
    // Broadcast test mode
    //------------------------------------------------------------------------------------------

    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {
        protected static final String LAUNCH = "com.ralrevio.bolt.service.BTestModeListener.LAUNCH";

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            L.w("onReceive", action);

            // Other actions are only logged, though the filter below admits only LAUNCH.
            if (action.equals(LAUNCH)) {
                onTestModeRequested();
            }
        }

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(LAUNCH);
        }

    };

    protected abstract void onTestModeRequested();

    public void start(@NonNull Context context) {
        L.i("start");
        mBButtonListener.start(context);
        mTestReceiver.start(context);
    }

    public void stop() {
        L.i("stop");
        mBButtonListener.stop();
        mTestReceiver.stop();
    }

}
