/*
 * Simulates a headset button press for whichever media player is active. Each send method builds a
 * down/up pair of media key events for one key code and passes both to
 * AudioManager.dispatchMediaKeyEvent. It does this only if isMusicControlSupported passes;
 * otherwise it logs and returns false without touching the Context.
 */
package com.ralrevio.support.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.ralrevio.common.log.Logger;

public class MusicControl {
    private static final Logger L = new Logger("MusicControl");

    /**
     * Returns true once both events have been dispatched; true does not mean any player reacted.
     * The Context is used only to look up the audio service.
     */
    public static boolean sendPlayPause(Context context) {
        if (isMusicControlSupported()) {
            L.i("sendPlayPause");

            AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // Backdating by one millisecond puts the up event at the current uptime rather than in
            // the future. For example, at uptime 5000 the down event is stamped 4999 and the up
            // event 5000.
            long eventtime = SystemClock.uptimeMillis() - 1;

            // Send action down then up to replicate a headset key event.
            KeyEvent downEvent = new KeyEvent(
                    eventtime,
                    eventtime,
                    KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                    0);
            mAudioManager.dispatchMediaKeyEvent(downEvent);

            KeyEvent upEvent = new KeyEvent(eventtime + 1, eventtime + 1,
                    KeyEvent.ACTION_UP,
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                    0);
            mAudioManager.dispatchMediaKeyEvent(upEvent);

            return true;
        } else {
            L.e("sendPlayPause not available on SDK 18 or below");
            return false;
        }
    }

    /**
     * Same down-then-up sequence as sendPlayPause, with the next-track key code in place of
     * play/pause.
     */
    public static boolean sendSkip(Context context) {
        if (isMusicControlSupported()) {
            L.i("sendSkip");

            AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            long eventtime = SystemClock.uptimeMillis() - 1;

            // Send action down then up to replicate a headset key event.
            KeyEvent downEvent = new KeyEvent(
                    eventtime,
                    eventtime,
                    KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_MEDIA_NEXT,
                    0);
            mAudioManager.dispatchMediaKeyEvent(downEvent);

            KeyEvent upEvent = new KeyEvent(eventtime + 1, eventtime + 1,
                    KeyEvent.ACTION_UP,
                    KeyEvent.KEYCODE_MEDIA_NEXT,
                    0);
            mAudioManager.dispatchMediaKeyEvent(upEvent);

            return true;
        } else {
            L.e("sendSkip not available on SDK 18 or below");
            return false;
        }
    }

    /**
     * AudioManager.dispatchMediaKeyEvent first appeared in API level 19, so both send methods
     * depend on this check.
     */
    public static boolean isMusicControlSupported() {
        return (Build.VERSION.SDK_INT >= 19);
    }
}
