/*
 * Runs a manual zero calibration on a ManualZeroCalibration capability and broadcasts its progress
 * as local intents. startManualZero sends the start command and sets the state to IN_PROGRESS, or
 * to FAILED if sending fails. The capability's result callback then sets COMPLETE and stores the
 * result, or sets FAILED. Each onPoll fails an IN_PROGRESS run that has lasted more than 60
 * seconds. The nested Listener both sends the STARTED, COMPLETE and FAILED intents and decodes
 * them for subclasses that override its callbacks.
 */
package com.ralrevio.support.stdprocessors;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.capabilities.ManualZeroCalibration;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.stdworkout.StdValue;

public class StdManualZeroProcessor extends StdProcessor {
	
	@NonNull
	private static final Logger L = new Logger("StdManualZeroProcessor");

	public enum StdManualZeroProcessorState { 
		READY, IN_PROGRESS, FAILED, COMPLETE 
	}
	
	/**
	 * Last successful calibration result. Failures and new starts do not clear it, so it can
	 * belong to an earlier run than the current state describes.
	 */
	@Nullable
	private ManualZeroCalibration.ManualZeroCalibrationResult mResult;

	@NonNull
	private StdManualZeroProcessorState mStdManualZeroProcessorState = StdManualZeroProcessorState.READY;
	
    @NonNull
    private final ManualZeroCalibration mCap;
    
    /**
     * Reset only when a start command is sent successfully; its age matters only while
     * IN_PROGRESS, for the timeout check.
     */
    @NonNull
    private TimeInstant mStartTime = TimeInstant.now();
    
    public StdManualZeroProcessor(@NonNull Parent parent, @NonNull ManualZeroCalibration cap) {
		super(parent);
		mCap = cap;
		// Field initialisers run after super(parent) and before this constructor body, so the
		// listener field is already set when it is registered here.
		mCap.addListener(mManualZeroCalibrationListener);
  	}

	@NonNull
	private final ManualZeroCalibration.Listener mManualZeroCalibrationListener = new ManualZeroCalibration.Listener() {
		
		@Override
		public void onManualZeroCalibrationResult(boolean success, 
				@Nullable ManualZeroCalibration.ManualZeroCalibrationResult result) {
			
			L.ie(success, "<< ManualZeroCalibration onManualZeroCalibrationResult", ToString.ok(success), result);
			
			// A success flag with a null result counts as a failure. The callback does not check
			// the current state, so a late result still overwrites FAILED after a timeout or READY
			// after stopManualZero.
			if (success && result != null) {
				mResult = result;
				mStdManualZeroProcessorState = StdManualZeroProcessorState.COMPLETE;
				Listener.notifyManualZeroComplete(getContext(), getSensorId(), result);
			} else {
				mStdManualZeroProcessorState = StdManualZeroProcessorState.FAILED;
				Listener.notifyManualZeroFailed(getContext(), getSensorId());
			}
		}
	};
	
	@Nullable
	public ManualZeroCalibration.ManualZeroCalibrationResult getManualZeroCalibrationResult() {
		return mResult;
	}
	
	@NonNull
	public StdManualZeroProcessorState getStdManualZeroProcessorState() {
		return mStdManualZeroProcessorState;
	}
	
	@Override
    @Nullable
    public StdValue getValue(@NonNull CruxDefn cruxDefn) {
        return null;
    }
	
	@Override
	public void onPoll(long tick) {
		super.onPoll(tick);
		
		checkForManualZeroTimeout();
	}
	
	public boolean startManualZero() {
		// Only IN_PROGRESS blocks a start; a processor that is READY, FAILED or COMPLETE can start
		// again.
		if (mStdManualZeroProcessorState == StdManualZeroProcessorState.IN_PROGRESS) {
			L.e("startManualZero already in progress");
			return false;
		}
		
		L.i(">> ManualZeroCalibration sendStartManualZeroCalibration in startManualZero");
		boolean okay = mCap.sendStartManualZeroCalibration();
		
		if (okay) {
			L.i("startManualZero sendStartManualZeroCalibration OK");
			mStdManualZeroProcessorState = StdManualZeroProcessorState.IN_PROGRESS;
			mStartTime = TimeInstant.now();
			Listener.notifyManualZeroStarted(getContext(), getSensorId());
		} else {
			L.e("startManualZero sendStartManualZeroCalibration FAILED");
			mStdManualZeroProcessorState = StdManualZeroProcessorState.FAILED;
			Listener.notifyManualZeroFailed(getContext(), getSensorId());
		}
		
		return okay;
	}
	
	public void stopManualZero() {
		L.i("stopManualZero");
		// Only local state changes, so a result that later arrives from the sensor is still
		// applied by the listener.
		mStdManualZeroProcessorState = StdManualZeroProcessorState.READY;
		
		// There's no actual sensor command to send to stop a manual zero session
	}
	
	private void checkForManualZeroTimeout() {
		if (mStdManualZeroProcessorState != StdManualZeroProcessorState.IN_PROGRESS)
			return;
		
		// The limit is 60000 ms of age, e.g. a run started 61 s ago is failed on the next poll.
		// The failure is reported once, because the state then leaves IN_PROGRESS.
		if (mStartTime.getAgeMs() > 60000) {
			L.e("onPoll manual zero timeout");
			mStdManualZeroProcessorState = StdManualZeroProcessorState.FAILED;
			Listener.notifyManualZeroFailed(getContext(), getSensorId());
		}
	}
	
	@Override
	@NonNull
	protected Logger L() {
		return L;
	}

	@Override
	public String toString() {
		return "StdManualZeroProcessor []";
	}
	
	public static class Listener extends LocalIntentListener {
		/**
		 * Each action is this prefix plus a suffix, and the same constants are used to send
		 * intents and to build the filter, so the two always agree.
		 */
		private static final String PREFIX = "com.ralrevio.bolt.processors.BManualZeroProcessor.Listener.";
		
		private static final String STARTED  = PREFIX + "STARTED";
		private static final String COMPLETE = PREFIX + "COMPLETE";
		private static final String FAILED   = PREFIX + "FAILED";

		@Override
		protected void onReceive(@NonNull String action, @NonNull Intent intent) {
		    // Every action carries the sensor id as its first integer. COMPLETE adds strain ticks,
		    // temperature and torque offset at indices 1 to 3, in the order
		    // notifyManualZeroComplete writes them.
		    switch (action) {
		        case STARTED : {
		            final int sensorId = extractIntegers(intent)[0];
		            onManualZeroStarted(sensorId);
                    break;
		        }
		        case FAILED :  {
		            final int sensorId = extractIntegers(intent)[0];
		            onManualZeroFailed(sensorId);
                    break;
		        }
		        case COMPLETE : {
		            final int[] results = extractIntegers(intent);
		            
		            final int sensorId = results[0];
		            final int strainTicks = results[1];
		            final int temperatureDegC = results[2];
		            final int torqueOffset = results[3];
		            onManualZeroComplete(sensorId, strainTicks, temperatureDegC, torqueOffset);
                    break;
		        }
	        }
		}
		
		@Override
		protected void populateFilter(@NonNull IntentFilter filter) {
			filter.addAction(STARTED);
			filter.addAction(COMPLETE);
			filter.addAction(FAILED);
		}
		
		/**
		 * Empty hooks for subclasses to override; each receives the values decoded in onReceive.
		 */
		protected void onManualZeroComplete(int sensorId, int strainTicks, int temperatureDegC, int torqueOffset) {}
		
		protected void onManualZeroFailed(int sensorId) {}
		
		protected void onManualZeroStarted(int sensorId) {}
	
		
		/**
		 * Package-private senders used by the processor. The order of the integers here must match
		 * the indices onReceive reads.
		 */
		static void notifyManualZeroComplete(@NonNull Context context, int sensorId,
				@NonNull ManualZeroCalibration.ManualZeroCalibrationResult result) {
			notifyInteger(context, COMPLETE, sensorId, 
					result.getStrainTicks(), 
					result.getTemperatureDegC(), 
					result.getTorqueOffset());
		}

		static void notifyManualZeroFailed(@NonNull Context context, int sensorId) {
			notifyInteger(context, FAILED, sensorId);
		}

		static void notifyManualZeroStarted(@NonNull Context context, int sensorId) {
			notifyInteger(context, STARTED, sensorId);
		}
	}
}
