/*
 * Represents one ANT+ device number and collects the Pioneer pedal monitor capabilities that
 * belong to it. It registers itself with the StdPioneerPmManager singleton on construction and
 * again on each registerCap call, and unregisters when released. getValue supplies no workout
 * values.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.pioneer.PioneerPedalMonitor;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.stdsensors.StdPioneerPmManager;
import com.ralrevio.support.stdworkout.StdValue;

import java.util.concurrent.CopyOnWriteArraySet;

public class StdPioneerPmProcessor extends StdProcessor {
	
	@NonNull
	private static final Logger L = new Logger("StdPioneerPmProcessor");

	private final int mDeviceNumber;
	
	@NonNull
	private final String TAG; // For Log statements

	/**
	 * A copy-on-write set ignores a cap that is already present and lets callers iterate while
	 * caps are added. getCaps hands out this live set.
	 */
	@NonNull
	private final CopyOnWriteArraySet<PioneerPedalMonitor> mCaps =
			new CopyOnWriteArraySet<>();
	
	public StdPioneerPmProcessor(@NonNull Parent parent, @NonNull PioneerPedalMonitor cap, int deviceNumber) {
		super(parent);
		mDeviceNumber = deviceNumber;
		TAG = "StdPioneerPmProcessor:" + mDeviceNumber;

		registerCap(cap);
	}

	@Override
	@Nullable
	public StdValue getValue(@NonNull CruxDefn cruxDefn) {
		return null;
	}

	/**
	 * @return The ANT+ device number this Processor represents
	 */
	public int getAntDeviceNumber() {
		return mDeviceNumber;
	}

	@NonNull
	public CopyOnWriteArraySet<PioneerPedalMonitor> getCaps() {
		return mCaps;
	}

	@Override
	public void onReleased() {
		Log.v(TAG, "onReleased");
		super.onReleased();

		StdPioneerPmManager.get().unregisterProcessor(this);
	}

	public void registerCap(@NonNull PioneerPedalMonitor cap) {
		mCaps.add(cap);
		Log.v(TAG, "registerCap", mCaps.size(), "caps");
		// Registers the processor again on every call, even when the cap was already in the set.
		StdPioneerPmManager.get().registerProcessor(this);
	}

	@Override
	public String toString() {
		return TAG;
	}

	@Override
	@NonNull
	protected Logger L() {
		return L;
	}
}
