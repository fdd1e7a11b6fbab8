/*
 * Turns workout session events into session state commands sent through the session state control
 * capability. LAP, START and STOP map to the commands of the same name, and other events are
 * handled only by the superclass. No data is sourced, so getValue always returns null.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.SessionStateControl;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdValue;
import com.ralrevio.support.stdworkout.StdWorkoutId;

/*
 * Forwards session events to the connected sensor
 */
public class StdSessionStateControlProcessor extends StdProcessor {

    @NonNull
    private static final Logger L = new Logger("StdSessionStateControlProcessor");

    @NonNull
    private final SessionStateControl mCap;

    public StdSessionStateControlProcessor(@NonNull Parent parent, @NonNull SessionStateControl cap) {
        super(parent);

        mCap = cap;
    }

    @Override
    public void onSessionEvent(@NonNull StdWorkoutId stdWorkoutId, @NonNull StdSessionManager.Event event) {
        L.i("onSessionEvent", stdWorkoutId, event);
        // The superclass handler runs first for every event, before any command is sent.
        super.onSessionEvent(stdWorkoutId, event);

        // Events other than LAP, START and STOP send no command.
        switch (event) {
            case LAP:
                sendSessionStateCommand(SessionStateControl.SessionStateCommandType.LAP);
                break;

            case START:
                sendSessionStateCommand(SessionStateControl.SessionStateCommandType.START);
                break;

            case STOP:
                sendSessionStateCommand(SessionStateControl.SessionStateCommandType.STOP);
                break;
        }
    }

    /**
     * Public, so commands can also be sent directly; nothing is returned to the caller about the
     * result.
     */
    public void sendSessionStateCommand(@NonNull SessionStateControl.SessionStateCommandType command) {
        L.d("sendSessionStateCommand", command);
        mCap.sendSessionStateCommand(command);
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Nullable
    @Override
    public StdValue getValue(@NonNull CruxDefn defn) {
        return null;
    }

    @Override
    public String toString() {
        return "StdSessionStateControlProcessor []";
    }
}
