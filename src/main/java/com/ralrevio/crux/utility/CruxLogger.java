package com.ralrevio.crux.utility;

public class CruxLogger {

	static {
		System.loadLibrary("CruxAndroid");
	}

	private static native void set_log_level(int logLevel);

	/**
	 * Passed straight to the native library with no range check.
	 */
	public static void setLogLevel(int logLevel) {
		set_log_level(logLevel);
	}

}
