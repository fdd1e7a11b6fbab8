/*
 * A notification with no view that flashes the warning LED, plays a fixed buzzer pattern and lasts
 * one second.
 */
package com.ralrevio.bolt.service.notif;

import android.support.annotation.Nullable;

class BNotif_SimpleLedBuzzer extends BNotif_Dismiss {
	
	BNotif_SimpleLedBuzzer() {
	}

	@Override
	@Nullable
	BLedManager.BLedCmd getLedCmd() {
		// Unlike the segment notifications, it returns this LED command without checking any
		// config setting.
		return BLedPatternFactory.WARNING_FLASH_CMD;
	}

	@Override
	String getBuzzerPattern() {
		return "B#1046 S#50 B#0 S#1 B#1318 S#50 B#0 S#1 B#1567 S#50 B#0 S#1 B#2093 S#80 B#0 S#1";
	}
	
	@Override
	long getLifeTimeMs() {
		return 1000;
	}

	@Override
	public String toString() {
		return "BNotif_SimpleLedBuzzer";
	}

}
