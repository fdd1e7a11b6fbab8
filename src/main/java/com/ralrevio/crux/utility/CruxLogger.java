package com.ralrevio.crux.utility;

public class CruxLogger {

	// The level the crux logic logs at, as last set through setLogLevel.
	private static int sLogLevel;

	private static void set_log_level(int logLevel) {
		sLogLevel = logLevel;
	}

	/**
	 * Kept as given, with no range check.
	 */
	public static void setLogLevel(int logLevel) {
		set_log_level(logLevel);
	}

}
