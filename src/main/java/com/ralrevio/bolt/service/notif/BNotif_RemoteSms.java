/*
 * Represents an SMS notification built from a remote id, a sender and a message body. The sender
 * is the title and the body is the only content line, since getContent1 is always null. Buzzer and
 * top-LED cues depend on BACfgManager settings, as they do for the email variant, but the LED
 * command here is SMS_CMD.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.support.database.StdCfgManager;

public class BNotif_RemoteSms extends BNotif_Remote {

	@NonNull
	private final String mFrom;

	@NonNull
	private final String mBody;

	public BNotif_RemoteSms(@NonNull Context context,
							long remoteId,
							@NonNull String from,
							@NonNull String body) {
		super(context, remoteId, R.drawable.ic_notif_sms_white, R.drawable.ic_notif_sms_black);

		mFrom = from;
		mBody = body;
	}

	@Override
	@NonNull
	public String getContent0(boolean isLive) {
		// The live form is the bare body with no time prefix.
		if (isLive) {
			return mBody;
		} else {
			// In the stored form, the user-formatted getTime() goes in front of the body with " -
			// ", for example "09:30 - On my way".
			return getTime().format(StdCfgManager.get().getUserTimeFormat()) + " - " + mBody;
		}
	}

	@Override
	@Nullable
	public String getContent1(boolean isLive) {
		// There is no second content line. A null here lets BNotif_RemoteView stop once the body's
		// own overflow runs out.
		return null;
	}

	@Override
	@NonNull
	public String getTitle() {
		return mFrom;
	}
	
	@Override
	public String toString() {
		return "BNotif_RemoteSms [remoteId=" + getRemoteId() + "]";
	}

	@Override
	String getBuzzerPattern() {
		if (BACfgManager.get().isBuzzerNotif()) {
			return "B#587 S#100 B#0 S#10 B#1480 S#100 B#0 S#10 B#2349 S#150 B#0";
		}
		return null;
	}

	@Override
	@Nullable
	BLedManager.BLedCmd getLedCmd() {
		if (BACfgManager.get().isTopLedNotif()) {
			return BLedPatternFactory.SMS_CMD;
		}
		return null;
	}

	@Override
	long getLifeTimeMs() {
		// Stays shown for 10000 ms, the same as the email notification.
		return 10000;
	}
}
