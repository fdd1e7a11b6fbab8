package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

/**
 * Base class for characteristic helpers that send ANT data through their observer.
 */
public abstract class ANTHelper extends CharacteristicHelper {

	public interface Observer extends CharacteristicHelper.Observer {

		public boolean sendAcknowledgedData(@NonNull Object callbackId, @NonNull byte[] value);

		public int getAntDeviceNumber();

	}

	public ANTHelper(@NonNull Observer observer) {
		super(observer);
	}

	@NonNull
	@Override
	protected Observer getObserver() {
		// The cast holds because the constructor only accepts an ANTHelper.Observer.
		return (Observer) super.getObserver();
	}

	/**
	 * Sends acknowledged data through the observer.
	 */
	protected boolean sendAcknowledgedData(@NonNull String tag, @NonNull byte[] data) {
		// The tag doubles as the callbackId handed to the observer.
		return getObserver().sendAcknowledgedData(tag, data);
	}

}
