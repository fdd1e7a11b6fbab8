/*
 * Replays LED and buzzer patterns through four BLedBuzzerThread instances: one for the buzzer, one
 * for all LEDs, one for the left LEDs and one for the top LEDs. Each thread forwards its setBuzz
 * and setLed callbacks to the abstract methods that a subclass implements. A GlobalIntentListener
 * receives the pattern broadcasts, clears the affected outputs and hands the pattern string to the
 * matching thread. Left or top patterns cancel the all-LED pattern, and an all-LED pattern cancels
 * both group patterns.
 */
package com.ralrevio.bolt.emulator;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.annotation.NonNull;

import com.ralrevio.common.intents.GlobalIntentListener;

public abstract class BLedBuzzerDriver {

    /**
     * All four threads are identical apart from their names, and each forwards straight to the
     * driver's abstract callbacks.
     */
    private final BLedBuzzerThread mBuzzTread = new BLedBuzzerThread("Buzz") {

        @Override
        protected void setBuzz(int buzz) {
            BLedBuzzerDriver.this.setBuzz(buzz);
        }

        @Override
        protected void setLed(@NonNull String ledName, int color) {
            BLedBuzzerDriver.this.setLed(ledName, color);
        }
    };

    private final BLedBuzzerThread mLedTreadAll = new BLedBuzzerThread("All") {

        @Override
        protected void setBuzz(int buzz) {
            BLedBuzzerDriver.this.setBuzz(buzz);
        }

        @Override
        protected void setLed(@NonNull String ledName, int color) {
            BLedBuzzerDriver.this.setLed(ledName, color);
        }
    };

    private final BLedBuzzerThread mLedTreadLeft = new BLedBuzzerThread("Left") {

        @Override
        protected void setBuzz(int buzz) {
            BLedBuzzerDriver.this.setBuzz(buzz);
        }

        @Override
        protected void setLed(@NonNull String ledName, int color) {
            BLedBuzzerDriver.this.setLed(ledName, color);
        }
    };

    private final @NonNull
    BLedBuzzerThread mLedTreadTop = new BLedBuzzerThread("Top") {

        @Override
        protected void setBuzz(int buzz) {
            BLedBuzzerDriver.this.setBuzz(buzz);
        }

        @Override
        protected void setLed(@NonNull String ledName, int color) {
            BLedBuzzerDriver.this.setLed(ledName, color);
        }
    };

    protected abstract void setLed(@NonNull String ledName, int color);

    protected abstract void setBuzz(int buzz);

    public void start(@NonNull Context context) {
        // The threads start before the receiver is registered, and stop unregisters the receiver
        // before stopping them, so patterns arrive only while the threads have been started.
        mBuzzTread.start();
        mLedTreadAll.start();
        mLedTreadLeft.start();
        mLedTreadTop.start();

        mReceiver.start(context);
    }

    public void stop() {
        mReceiver.stop();

        mBuzzTread.stop();
        mLedTreadAll.stop();
        mLedTreadLeft.stop();
        mLedTreadTop.stop();
    }

    private final GlobalIntentListener mReceiver = new GlobalIntentListener() {

        private static final String LEFT = "com.ralrevio.bolt.led.set_left_led_pattern";
        private static final String TOP = "com.ralrevio.bolt.led.set_top_led_pattern";
        private static final String ALL = "com.ralrevio.bolt.led.set_all_led_pattern";

        private static final String BUZZER = "com.ralrevio.bolt.buzzer.set_buzzer_pattern";

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            // A broadcast with no "pattern" string extra is ignored, whatever its action.
            String pattern = intent.getStringExtra("pattern");
            if (pattern == null) {
                return;
            }

            if (action.equals(LEFT)) {
                // The seven left LEDs L0–L6 are cleared first so no colour from the previous
                // pattern stays lit. Clearing the all pattern keeps two threads from driving these
                // LEDs at once.
                setLed("L0", Color.BLACK);
                setLed("L1", Color.BLACK);
                setLed("L2", Color.BLACK);
                setLed("L3", Color.BLACK);
                setLed("L4", Color.BLACK);
                setLed("L5", Color.BLACK);
                setLed("L6", Color.BLACK);
                mLedTreadLeft.setPattern(pattern);
                mLedTreadAll.setPattern(null);

            } else if (action.equals(TOP)) {
                setLed("T0", Color.BLACK);
                setLed("T1", Color.BLACK);
                setLed("T2", Color.BLACK);
                setLed("T3", Color.BLACK);
                setLed("T4", Color.BLACK);
                mLedTreadTop.setPattern(pattern);
                mLedTreadAll.setPattern(null);

            } else if (action.equals(ALL)) {
                // Blanks all twelve LEDs and cancels both group patterns before the all pattern
                // starts.
                setLed("L0", Color.BLACK);
                setLed("L1", Color.BLACK);
                setLed("L2", Color.BLACK);
                setLed("L3", Color.BLACK);
                setLed("L4", Color.BLACK);
                setLed("L5", Color.BLACK);
                setLed("L6", Color.BLACK);
                setLed("T0", Color.BLACK);
                setLed("T1", Color.BLACK);
                setLed("T2", Color.BLACK);
                setLed("T3", Color.BLACK);
                setLed("T4", Color.BLACK);
                mLedTreadLeft.setPattern(null);
                mLedTreadTop.setPattern(null);
                mLedTreadAll.setPattern(pattern);

            } else if (action.equals(BUZZER)) {
                // Silences the buzzer before the new pattern takes over.
                setBuzz(0);
                mBuzzTread.setPattern(pattern);
            }
        }

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            // Only these four actions reach onReceive; any other action would fall through every
            // branch without effect.
            filter.addAction(ALL);
            filter.addAction(TOP);
            filter.addAction(LEFT);
            filter.addAction(BUZZER);
        }
    };

}
