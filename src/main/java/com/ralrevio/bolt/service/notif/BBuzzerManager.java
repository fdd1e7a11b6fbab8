/*
 * Drives the buzzer by broadcasting pattern strings in the B#/S# format defined by
 * BBuzzerPatternFactory. Every request, whether a note, a raw frequency, a stop or a test action,
 * passes through sendPattern. sendPattern checks the mute flag held by BACfgManager. A listener
 * for five test broadcast actions is active between onStart and onStop. From those actions it can
 * send patterns and flip the mute flag. One instance is fetched from StdApp and cached by get().
 */
package com.ralrevio.bolt.service.notif;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

/**
 * Manages the Bolt's buzzer.
 */
public class BBuzzerManager extends StdManager {

    /**
     * This field caches the single instance returned by get(). The lint warning is suppressed
     * because the manager holds a Context.
     */
    @SuppressLint("StaticFieldLeak")
    private static BBuzzerManager sBBuzzerManager;

    @NonNull
    private final static Logger L = new Logger("BBuzzerManager");

    /**
     * The MARIO test action sends this string exactly as written.
     */
    @NonNull
    private final static String MARIO_PATTERN = "B#659 S#125 B#659 S#125 B#0 S#125 B#659 S#125 B#0 S#167 B#523 S#125 B#659 S#125 B#0 S#125 B#784 S#125 B#0 S#375 B#392 S#125 B#0 S#375 B#523 S#125 B#0 S#250 B#392 S#125 B#0 S#250 B#330 S#125 B#0 S#250 B#440 S#125 B#0 S#125 B#494 S#125 B#0 S#125 B#466 S#125 B#0 S#42 B#440 S#125 B#0 S#125 B#392 S#125 B#0 S#125 B#659 S#125 B#0 S#125 B#784 S#125 B#0 S#125 A5 S#125 B#0 S#125 B#659 S#125 B#784 S#125 B#0 S#125 B#659 S#125 B#0 S#125 B#523 S#125 B#0 S#125 B#587 S#125 B#494 S#125 B#0 S#125 B#523 S#125 B#0 S#250 B#392 S#125 B#0 S#250 B#330 S#125 B#0 S#250 B#440 S#125 B#0 S#125 B#494 S#125 B#0 S#125 B#466 S#125 B#0 S#42 B#440 S#125 B#0 S#125 B#392 S#125 B#0 S#125 B#659 S#125 B#0 S#125 B#784 S#125 B#0 S#125 A5 S#125 B#0 S#125 B#659 S#125 B#784 S#125 B#0 S#125 B#659 S#125 B#0 S#125 B#523 S#125 B#0 S#125 B#587 S#125 B#494 S#125 B#0 S#375 B#784 S#125 B#740 S#125 B#659 S#125 B#0 S#42 B#622 S#125 B#0 S#125 B#659 S#125 B#0 S#167 B#415 S#125 B#440 S#125 B#523 S#125 B#0 S#125 B#440 S#125 B#523 S#125 B#587 S#125 B#0 S#250 B#784 S#125 B#740 S#125 B#659 S#125 B#0 S#42 B#622 S#125 B#0 S#125 B#659 S#125 B#0 S#167 B#1047 S#125 B#0 S#125 B#1047 S#125 B#1047 S#125 B#0 S#625 B#784 S#125 B#740 S#125 B#659 S#125 B#0 S#42 B#622 S#125 B#0 S#125 B#659 S#125 B#0 S#167 B#415 S#125 B#440 S#125 B#523 S#125 B#0 S#125 B#440 S#125 B#523 S#125 B#587 S#125 B#0 S#250 B#622 S#125 B#0 S#250 B#587 S#125 B#0 S#250 B#523 S#125 B#0 1S#125 B#784 S#125 B#740 S#125 B#659 S#125 B#0 S#42 B#622 S#125 B#0 S#125 B#659 S#125 B#0 S#167 B#415 S#125 B#440 S#125 B#523 S#125 B#0 S#125 B#440 S#125 B#523 S#125 B#587 S#125 B#0 S#250 B#784 S#125 B#740 S#125 B#659 S#125 B#0 S#42 B#622 S#125 B#0 S#125 B#659 S#125 B#0 S#167 B#1047 S#125 B#0 S#125 B#1047 S#125 B#1047 S#125 B#0 S#625 B#784 S#125 B#740 S#125 B#659 S#125 B#0 S#42 B#622 S#125 B#0 S#125 B#659 S#125 B#0 S#167 B#415 S#125 B#440 S#125 B#523 S#125 B#0 S#125 B#440 S#125 B#523 S#125 B#587 S#125 B#0 S#250 B#622 S#125 B#0 S#250 B#587 S#125 B#0 S#250 B#523 S#125 B#0 S#625";

    /**
     * Each action name is PREFIX plus a suffix, so only broadcasts using these full names reach
     * onReceive.
     */
    @NonNull
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {
        protected static final String PREFIX = "com.ralrevio.bolt.service.BBuzzerManager.";
        @SuppressWarnings("WeakerAccess")
        protected static final String MARIO = PREFIX + "MARIO";
        @SuppressWarnings("WeakerAccess")
        protected static final String SHH = PREFIX + "SHH";
        @SuppressWarnings("WeakerAccess")
        protected static final String PATTERN = PREFIX + "PATTERN";
        @SuppressWarnings("WeakerAccess")
        protected static final String MUTE = PREFIX + "MUTE";
        @SuppressWarnings("WeakerAccess")
        protected static final String UNMUTE = PREFIX + "UNMUTE";


        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(MARIO);
            filter.addAction(SHH);
            filter.addAction(PATTERN);
            filter.addAction(MUTE);
            filter.addAction(UNMUTE);
        }

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            L.w("onReceive", action);
            switch (action) {
                case MARIO: {
                    sendPattern(MARIO_PATTERN);
                    break;
                }
                case SHH: {
                    // A frequency of 0 means silence in the pattern format. This is also the one
                    // pattern that sendPattern still sends while muted.
                    sendPattern("B#0");
                    break;
                }
                case PATTERN: {
                    // A PATTERN broadcast without a "pattern" string extra only logs an error and
                    // sends nothing.
                    String pattern = intent.getStringExtra("pattern");

                    if (pattern != null) {
                        sendPattern(pattern);
                    } else {
                        L.e("onReceive no pattern");
                    }
                    break;
                }
                case MUTE: {
                    // MUTE and UNMUTE only change the config flag, which sendPattern reads on each
                    // later call.
                    BACfgManager acfgManager = BACfgManager.get();
                    acfgManager.setMuted(true);
                    break;
                }
                case UNMUTE: {
                    BACfgManager acfgManager = BACfgManager.get();
                    acfgManager.setMuted(false);
                    break;
                }
            }
        }
    };

    public BBuzzerManager(@NonNull Context context) {
        super(context);
    }

    /**
     * Every buzzer request ends here. While muted only the "B#0" stop pattern is broadcast, so a
     * pattern started before muting can still be stopped by later calls.
     */
    void sendPattern(String pattern) {
        // The equals call is written literal-first, so a null pattern does not throw here. A null
        // pattern counts as muted when the flag is set.
        if (BACfgManager.get().isMuted() && !"B#0".equals(pattern)) {
            L.v("sendPattern MUTED", pattern);
        } else {
            L.v("sendPattern", pattern);
            // The buzzer is reached only through this broadcast action, with the pattern carried
            // in the "pattern" extra.
            Intent intent = new Intent("com.ralrevio.bolt.buzzer.set_buzzer_pattern");
            intent.putExtra("pattern", pattern);
            getContext().sendBroadcast(intent);
        }
    }

    void sendStartBuzzer(@NonNull BBuzzerTone tone) {
        L.i("sendStartBuzzer", tone);
        // tone.str() gives the rounded frequency, so A4 becomes "B#440".
        sendPattern("B#" + tone.str());
    }

    void sendStartBuzzer(int frequency) {
        L.i("sendStartBuzzer", frequency);
        // The frequency is used unchecked. For example, 4000 becomes "B#4000".
        sendPattern("B#" + frequency);
    }

    void sendStopBuzzer() {
        L.i("sendStopBuzzer");
        sendPattern("B#0");
    }

    @Override
    protected void onStart() {
        L.i("onStart");
        Context context = getContext();
        // The listener is started with the manager's context here and stopped in onStop, so test
        // actions work only while the manager is started.
        mTestReceiver.start(context);
    }

    @Override
    protected void onStop() {
        L.i("onStop");
        mTestReceiver.stop();
    }

    public void testMode(boolean testMode) {
        L.i("testMode", testMode);

        if (testMode) {
            // This sends a single B# step with no S# duration. testMode(false) then sends the stop
            // pattern.
            sendStartBuzzer(4000);
        } else {
            sendStopBuzzer();
        }
    }

    @NonNull
    public static synchronized BBuzzerManager get() {
        if (sBBuzzerManager == null) {
            sBBuzzerManager = StdApp.getManager(BBuzzerManager.class);
        }
        return sBBuzzerManager;
    }
}
