/*
 * Phone-call notification for a remote id. The title is the caller string; the first content line
 * is the incoming-call text while live and a timed missed-call text otherwise, and there is
 * neither a second line nor a more action. Buzzer and LED output each depend on their own
 * notification setting, and the notification lasts 30000 ms.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.support.database.StdCfgManager;

public class BNotif_RemoteCall extends BNotif_Remote {

    @NonNull
    private final String mCaller;

    @NonNull
    private final String mIncomingCall;

    @NonNull
    private final String mMissedCall;

    public BNotif_RemoteCall(@NonNull Context context, long remoteId, @NonNull String caller) {
        super(context, remoteId, R.drawable.ic_notif_phone_white, R.drawable.ic_notif_phone_black);
        mCaller = caller;

        // Both strings are read once here, so an existing notification keeps the text it was
        // created with.
        mIncomingCall = context.getString(R.string.ba_notif_INCOMING_CALL);
        mMissedCall = context.getString(R.string.ba_notif_MISSED_CALL);
    }

    @Override
    public boolean isSupportsMore() {
        // Turns off the more action, so the footer's right slot is NONE.
        return false;
    }

    @Override
    @NonNull
    public String getTitle() {
        return mCaller;
    }

    @Override
    @NonNull
    public String getContent0(boolean isLive) {
        // The live form shows the incoming-call string. Otherwise it is "<time> - <missed call>",
        // with the time in the user's time format.
        if (isLive) {
            return mIncomingCall;
        } else {
            return getTime().format(StdCfgManager.get().getUserTimeFormat()) + " - " + mMissedCall;
        }
    }

    @Override
    @Nullable
    public String getContent1(boolean isLive) {
        // A call has no second content line.
        return null;
    }

    @NonNull
    @Override
    public String toString() {
        return "BNotif_RemoteCall [remoteId=" + getRemoteId() + "]";
    }

    @Override
    String getBuzzerPattern() {
        // No buzzer pattern is returned while buzzer notifications are turned off.
        if (!BACfgManager.get().isBuzzerNotif()) {
            return null;
        }
        return "B#1567 S#40 B#0 S#5 B#2093 S#40 B#0 S#5 B#1567 S#40 B#0 S#5 B#2093 S#40 B#0 S#5 B#1567 S#40 B#0 S#5 B#2093 S#40 B#0 S#5 B#1567 S#40 B#0 S#5 B#2093 S#40 B#0 S#200 B#1567 S#40 B#0 S#5 B#2093 S#40 B#0 S#5 B#1567 S#40 B#0 S#5 B#2093 S#40 B#0 S#5 B#1567 S#40 B#0 S#5 B#2093 S#40 B#0 S#5 B#1567 S#40 B#0 S#5 B#2093 S#40 B#0 S#1000 REPEAT";
    }

    @Override
    @Nullable
    BLedManager.BLedCmd getLedCmd() {
        // No LED command is returned while top-LED notifications are off; otherwise the phone-call
        // command is used.
        if (!BACfgManager.get().isTopLedNotif()) {
            return null;
        }
        return BLedPatternFactory.PHONE_CALL_CMD;
    }

    @Override
    long getLifeTimeMs() {
        return 30000L;
    }
}
