/*
 * Turns tap events from a device capability into the action the user has configured. The
 * constructor registers an anonymous listener on the capability. On each tap the listener reads
 * the double-tap action setting, then either starts, pauses or resumes the workout, sends a music
 * play/pause or skip, or marks a lap. The processor sources no values of its own.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.capabilities.DeviceTap;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.audio.MusicControl;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdValue;

/**
 * Responsible for handling tap events from a device.
 */
public class StdDeviceTapProcessor extends StdProcessor {

    @NonNull
    private static final Logger L = new Logger("StdDeviceTapProcessor");

    @NonNull
    private final DeviceTap mCap;

    public StdDeviceTapProcessor(@NonNull Parent parent, @NonNull DeviceTap capability) {
        super(parent);
        mCap = capability;
        // Instance field initializers run right after super(parent), so mDeviceTapListener is
        // already assigned here even though it is declared further down.
        mCap.addListener(mDeviceTapListener);
    }

    @NonNull
    private final DeviceTap.Listener mDeviceTapListener = new DeviceTap.Listener() {

        @Override
        public void onDeviceTapData(@NonNull DeviceTap.Data data) {

            // The setting is read on every tap, so a changed setting takes effect on the next tap
            // without re-registering the listener.
            final StdCfgManager.StdDoubleTapAction doubleTapAction =
                    StdCfgManager.get().getAppStdDoubleTapAction(null, null);

            L.i("onDeviceTapData", data, doubleTapAction);

            {
                // An action value matching none of these cases leaves the tap with no effect
                // beyond the log line.
                switch (doubleTapAction) {
                    case START_STOP_WORKOUT:
                        final StdSessionManager sessionManager = StdSessionManager.get();
                        // One tap moves through the cycle: not live starts a workout, live and
                        // active pauses it, live but paused resumes it.
                        if (sessionManager.isLive()) {
                            if (sessionManager.isLiveActive()) {
                                sessionManager.pauseWorkout();
                            } else {
                                sessionManager.resumeWorkout();
                            }
                        } else {
                            sessionManager.startWorkout();
                        }
                        break;
                    case START_STOP_MUSIC:
                        final boolean playPause = MusicControl.sendPlayPause(getContext());
                        // The send result is only logged; a failed send is not retried.
                        L.ie(playPause, "onDeviceTapData sendPlayPause", ToString.ok(playPause));
                        break;
                    case SKIP_MUSIC:
                        final boolean skip = MusicControl.sendSkip(getContext());
                        L.ie(skip, "onDeviceTapData sendSkip", ToString.ok(skip));
                        break;
                    case LAP:
                        final StdSessionManager sessionManager2 = StdSessionManager.get();
                        // With no live workout the first tap starts one, and later taps record
                        // laps.
                        if (sessionManager2.isLive()) {
                            sessionManager2.lap();
                        } else {
                            sessionManager2.startWorkout();
                        }
                        break;
                }
            }
        }

        @Override
        public void onDeviceTapDataReset(DeviceTap.TapType tapType) {

        }
    };

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @Override
    public String toString() {
        return "StdDeviceTapProcessor";
    }

    /**
     * Tap data provides no values.
     *
     * @param defn the requested defn
     */
    @Override
    public StdValue getValue(@NonNull CruxDefn defn) {
        return StdValue.NotSourced(defn);
    }
}
