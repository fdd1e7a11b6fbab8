/*
 * A notification with no view override that only plays a fixed buzzer pattern and lasts one
 * second.
 */
package com.ralrevio.bolt.service.notif;

class BNotif_SpinDownEvent extends BNotif {
	
	BNotif_SpinDownEvent() {}

	@Override
	String getBuzzerPattern() {
		return "B#1318 S#50 B#0 S#5 B#1244 S#50 B#0 S#5 B#1318 S#100 B#0";
	}

	@Override
	long getLifeTimeMs() {
		return 1000;
	}

	@Override
	public String toString() {
		return "BNotif_SpinDownEvent";
	}

}
