/*
 * Wraps one platform TextToSpeech engine for the app. onStart creates the engine and the
 * AudioManager reference and starts a broadcast receiver for test actions; onStop shuts the engine
 * down and stops the receiver. Both references sit in one MustLock holder and are read or replaced
 * only under its monitor. A null engine means the manager is not started or is already stopped,
 * and speak and stopSpeaking then only log. Each speak requests transient audio focus. The
 * utterance listener gives focus back when the engine reports done or error, and stopSpeaking
 * gives it back directly.
 */
package com.ralrevio.support.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.util.HashMap;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * Context dependent logic for managing TextToSpeech.
 */
public class StdTextToSpeechManager extends StdManager {

    private static final Logger L = new Logger("StdTextToSpeechManager");

    /**
     * Keeps the engine and the audio service under one monitor, so requestTts sets both and
     * releaseTts clears both in a single locked block.
     */
    private static class MustLock {
        AudioManager audioManager;
        TextToSpeech tts;
    }

    @SuppressLint("StaticFieldLeak")
    private static StdTextToSpeechManager sInstance;

    private final MustLock ML = new MustLock();

    public StdTextToSpeechManager(@NonNull Context context) {
        super(context);
    }

    /**
     * msgOrResId goes through ToString.fromStrOrId, so callers may pass text or a resource id.
     * With flush true, queued speech is dropped and this message plays now (QUEUE_FLUSH); with
     * false, it is appended to the queue (QUEUE_ADD).
     */
    public void speak(@NonNull Object msgOrResId, boolean flush) {
        final String message = ToString.fromStrOrId(getContext(), msgOrResId);

        final TextToSpeech tts;
        // The engine reference is copied under the lock and used after it, so the lock is not held
        // during the engine calls below.
        synchronized (ML) {
            tts = ML.tts;
        }

        if (tts == null) {
            L.e("speak not initialised", message, flush);
            return;
        }

        L.i("speak", message, flush);

        // Request transient audio focus when speaking
        requestAudioFocus();

        // The id is a fixed prefix plus the current time in milliseconds; the progress listener
        // receives it back in its callbacks.
        final String utteranceId = "Wahoo" + TimeInstant.nowMs();

        HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
        // The utterance id goes in through the params map. Without it, this overload produces no
        // onDone or onError callbacks, and focus would not be given back.
        int apiResult = tts.speak(message, flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, params);
        boolean ok = (apiResult == TextToSpeech.SUCCESS);

        L.ie(ok, "speak", ToString.ok(ok), message, flush);
    }

    public void stopSpeaking() {
        // releaseAudioFocus locks the same monitor again; Java monitors are reentrant, so the
        // nested lock does not block.
        synchronized (ML) {
            if (ML.tts == null) {
                L.e("stopSpeaking not initialised");
                return;
            }

            L.i("stopSpeaking");

            ML.tts.stop();

            // release audio focus when stop speaking
            releaseAudioFocus();
        }
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        L.i("onStart");
        // requestTts ignores the call while an engine already exists, so a repeated start keeps
        // the first engine.
        requestTts();
        mTestReceiver.start(getContext());
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
        L.i("onStop");
        // After this, both references are null, and speak or stopSpeaking only log an error until
        // onStart runs again.
        releaseTts();
        mTestReceiver.stop();
    }

    // ============================================================================================
    // Internal
    // ============================================================================================

    private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Focus changes are only logged; speech is not ducked, paused or stopped when another
            // app takes focus.
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                L.i("<< OnAudioFocusChangeListener onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                L.i("<< OnAudioFocusChangeListener onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                L.i("<< OnAudioFocusChangeListener onAudioFocusChange AUDIOFOCUS_LOSS");
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                L.i("<< OnAudioFocusChangeListener onAudioFocusChange AUDIOFOCUS_GAIN");
                break;
            }
        }
    };

    /**
     * Does nothing while the audio manager is null, before onStart or after releaseTts. Any
     * exception is caught and logged, so a focus failure does not reach the caller.
     */
    private void releaseAudioFocus() {
        L.i("releaseAudioFocus");
        try {
            synchronized (ML) {
                if (ML.audioManager != null) {
                    ML.audioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
                }
            }
        } catch (Exception e) {
            L.e("releaseAudioFocus Exception", e.getMessage());
            e.printStackTrace();
        }
    }

    private void releaseTts() {
        synchronized (ML) {
            if (ML.tts == null) {
                L.e("releaseTts already released");
                return;
            }

            L.i("releaseTts");

            // stop drops queued speech before shutdown frees the engine. Focus is released while
            // audioManager is still set, because releaseAudioFocus does nothing once it is null.
            ML.tts.stop();
            ML.tts.shutdown();

            releaseAudioFocus();

            ML.audioManager = null;
            ML.tts = null;
        }
    }

    /**
     * Asks for transient focus on the music stream. The result is not checked, so speech goes
     * ahead even if focus is refused.
     */
    private void requestAudioFocus() {
        L.i("requestAudioFocus");
        try {
            synchronized (ML) {
                if (ML.audioManager != null) {
                    ML.audioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                }
            }
        } catch (Exception e) {
            L.e("requestAudioFocus Exception", e.getMessage());
            e.printStackTrace();
        }
    }

    private void requestTts() {
        synchronized (ML) {
            if (ML.tts != null) {
                L.e("requestTts already initialised");
                return;
            }

            L.i("requestTts");

            final Context context = getContext();

            // The audio manager is fetched here, so it exists only between onStart and onStop.
            ML.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            ML.tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    final boolean ok = (status == TextToSpeech.SUCCESS);
                    L.ie(ok, "<< OnInitListener onInit", ToString.ok(ok));

                    synchronized (ML) {
                        // releaseTts may run before this callback arrives; the null check keeps
                        // the listener off a cleared engine. The listener is attached whatever the
                        // init status was.
                        if (ML.tts == null) {
                            return;
                        }
                        ML.tts.setOnUtteranceProgressListener(mUtteranceProgressListener);
                    }

                }
            });
        }
    }

    @NonNull
    private final UtteranceProgressListener mUtteranceProgressListener = new UtteranceProgressListener() {

        @Override
        public void onDone(String utteranceId) {
            L.i("<< UtteranceProgressListener onDone", utteranceId);
            releaseAudioFocus();
        }

        @Override
        public void onError(String utteranceId) {
            L.e("<< UtteranceProgressListener onError", utteranceId);
            releaseAudioFocus();
        }

        @Override
        public void onStart(String utteranceId) {
            L.i("<< UtteranceProgressListener onStart", utteranceId);
        }
    };

    /**
     * Debug hook that lives between onStart and onStop. Broadcasts with the actions below drive
     * speak and stopSpeaking, taking the text from the string extra msg. An intent without that
     * extra is ignored.
     */
    @NonNull
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {

        final static String PREFIX = "com.ralrevio.support.audio.StdTextToSpeechManager.";
        private static final String SPEAK = PREFIX + "SPEAK";
        private static final String SPEAK_HI = PREFIX + "SPEAK_HI";
        private static final String STOP_SPEAKING = PREFIX + "STOP_SPEAKING";

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            L.w("onReceive", action);
            switch (action) {
            case SPEAK:
                String msg = intent.getStringExtra("msg");
                if (msg != null) {
                    speak(msg, false);
                }
                break;
            // SPEAK_HI differs from SPEAK only in passing flush true, so it cuts off queued speech
            // instead of waiting behind it.
            case SPEAK_HI:
                String hiMsg = intent.getStringExtra("msg");
                if (hiMsg != null) {
                    speak(hiMsg, true);
                }
                break;
            case STOP_SPEAKING:
                stopSpeaking();
                break;
            }
        }

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(SPEAK);
            filter.addAction(SPEAK_HI);
            filter.addAction(STOP_SPEAKING);
        }
    };

    // ============================================================================================
    // Statics
    // ============================================================================================

    @NonNull
    public static StdTextToSpeechManager get() {
        // Looks the manager up through StdApp on first use and keeps it for later calls.
        if (sInstance == null) {
            sInstance = StdApp.getManager(StdTextToSpeechManager.class);
        }
        return sInstance;
    }

}
