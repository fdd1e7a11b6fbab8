package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

/**
 * Controls the lap & session status in the ELLE ROAM.
 */
public interface SessionStateControl extends Capability {
	
	/** 
	 * The set of valid SessionStateCommand types for the sendSessionStateCommand() method. 
	 */
	public enum SessionStateCommandType {
		/**
		 * A true result from sendSessionStateCommand only means the command was validated.
		 */
		START,
		STOP,
		LAP,
	}

	/**
	 * Send an SessionStateControl control message to the ELLE ROAM
	 * 
	 * @return true if the request was validated
	 */
	boolean sendSessionStateCommand(@NonNull SessionStateCommandType sessionStateCommandType);
	
}
