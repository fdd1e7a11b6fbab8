/*
 * Represents an email notification that arrives with a remote id and holds its sender, subject and
 * body. It supplies these to the remote-notification display: the sender is the title, the subject
 * is the first content line and the body is the second. The buzzer and top-LED cues are returned
 * only while the matching BACfgManager setting is on, and null otherwise.
 */
package com.ralrevio.bolt.service.notif;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.support.database.StdCfgManager;

public class BNotif_RemoteEmail extends BNotif_Remote {

	@NonNull
	private final String mFrom;

	@NonNull
	private final String mSubject;

	@NonNull
	private final String mSnippet;
	
	public BNotif_RemoteEmail(@NonNull Context context,
							  long remoteId,
							  @NonNull String from,
							  @NonNull String subject,
							  @NonNull String body) {
		super(context, remoteId, R.drawable.ic_notif_mail_white, R.drawable.ic_notif_mail_black);

		mFrom = from;
		mSubject = subject;
		mSnippet = body;
	}

	@Override
	@NonNull
	public String getContent0(boolean isLive) {
		// The live form drops the time prefix, so the subject gets the whole line.
		if (isLive) {
			return mSubject;
		} else {
			// Outside the live form, getTime() is formatted with the user's time format and joined
			// to the subject, for example "14:05 - Lunch plans".
			return getTime().format(StdCfgManager.get().getUserTimeFormat()) + " - " + mSubject;
		}
	}

	@Override
	@Nullable
	public String getContent1(boolean isLive) {
		return mSnippet;
	}

	@Override
	@NonNull
	public String getTitle() {
		return mFrom;
	}

	@Override
	public String toString() {
		return "BNotif_RemoteEmail [remoteId=" + getRemoteId() + "]";
	}

	@Override
	String getBuzzerPattern() {
		// Returns null while the buzzer setting is off, so this notification has no sound cue.
		if (BACfgManager.get().isBuzzerNotif()) {
			return "B#587 S#100 B#0 S#10 B#1480 S#100 B#0 S#10 B#2349 S#150 B#0";
		}
		return null;
	}

	@Override
	@Nullable
	BLedManager.BLedCmd getLedCmd() {
		if (BACfgManager.get().isTopLedNotif()) {
			return BLedPatternFactory.EMAIL_CMD;
		}
		return null;
	}

	@Override
	long getLifeTimeMs() {
		return 10000;
	}
}
