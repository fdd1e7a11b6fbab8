/*
 * Turns crank revolution data from a CrankRevs capability into cadence for the shared rate
 * processing. New data is pulled at construction and whenever the capability's listener fires. It
 * is passed on only when its timestamp is newer than the last accepted sample. Processed rates are
 * published as both general and bike cadence.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.crux.track.CruxDataType;

public class StdCadenceProcessorBike extends StdCadenceProcessor {
	
	@NonNull
    private static final Logger L = new Logger("StdCadenceProcessorBike");
	
	public interface Parent extends StdRateProcessor.Parent {
		@NonNull ProductType getProductType();
	}
	
	@NonNull private final CrankRevs mCap;
	private CrankRevs.Data mData;
	
	public StdCadenceProcessorBike(@NonNull Parent parent, 
			@NonNull CrankRevs capability) {
		super(parent);
		mCap = capability;
		// Reads any data already present before the listener is registered.
		checkNewRateData();
		capability.addListener(mCrankRevsListener);
	}

	public boolean isTickr() {
		// The cast requires that the parent given to the constructor implements this class's
		// Parent interface.
		Parent parent = (Parent) getParent();
		return parent.getProductType().isTickr();	
	}
	
	@Override @NonNull
	protected Logger L() {
		return L;
	}

	@Override
	protected void onProcessedRateData(long timeMs,
			long deltaMs_sys, long deltaMs_sensor,
			float ratePerSec, float deltaEvents) {
		// Each processed sample is offered once for each cadence type this processor supports.
		checkNotifyRateData(CruxDataType.CADENCE, timeMs, deltaMs_sys, deltaMs_sensor, ratePerSec, deltaEvents);
		checkNotifyRateData(CruxDataType.CADENCE_BIKE, timeMs, deltaMs_sys, deltaMs_sensor, ratePerSec, deltaEvents);
	}
	
	@Override
	protected boolean supportsRateType(@NonNull CruxDataType cruxDataType) {
		return (cruxDataType == CruxDataType.CADENCE || cruxDataType == CruxDataType.CADENCE_BIKE);
	}

	private final CrankRevs.Listener mCrankRevsListener = new CrankRevs.Listener() {
		@Override
		public void onCrankRevsData(@NonNull CrankRevs.Data data) {
			checkNewRateData();
		}
	};
	
	private void checkNewRateData() {
		CrankRevs.Data capData = mCap.getCrankRevsData();
		if (capData == null) {
			return; // No data
		}
		// Equal or older timestamps are skipped, so a repeated listener call does not feed the
		// same sample twice.
		if ((mData != null) && (capData.getTimeMs() <= mData.getTimeMs())) {
			return; // No new data
		}
		
		onRawRateData(capData.getTimeMs(), capData.getCrankSpeed().asRevolutionsPerSecond(), capData.getAccumulatedCrankRevs(), capData.getAccumulationPeriodMs());
		
		// Stored only after processing, so it marks the last sample actually passed on.
		mData = capData;
	}

    @Override protected int getZeroRateSuspicionTimeoutMs() {
        // Thirty seconds, handed to the base class's zero-rate handling.
        return 30 * 1000;
    }

    @Override
	public String toString() {
		return "StdCadenceProcessorBike []";
	}
	
}
