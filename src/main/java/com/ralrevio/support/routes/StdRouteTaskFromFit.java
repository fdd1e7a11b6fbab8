/*
 * Turns the GPS records of a workout file into a route, optionally reversed. It runs either on an
 * AsyncTask background thread or through a direct call to buildFromFit. A decoder callback
 * collects one crumb for each record that has latitude, longitude and elevation. The crumbs then
 * go through RouteImplem.Builder with the workout number as provider id, and the outcome is
 * wrapped in a StdRouteTaskResult.
 */
package com.ralrevio.support.routes;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.crux.fit.CruxRecordMesg;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.R;
import com.ralrevio.support.routes.StdRouteTaskResult.StdRouteTaskResultType;
import com.ralrevio.support.routes.model.RouteImplem;
import com.ralrevio.support.stdworkout.StdFitFile;
import com.ralrevio.support.stdworkout.StdFitMesgDecoder;
import com.ralrevio.support.stdworkout.StdFitUtils;
import com.ralrevio.support.stdworkout.StdSampleGen;

import java.util.ArrayList;
import java.util.List;

public abstract class StdRouteTaskFromFit extends StdRouteTask {

	@NonNull
	private final Context mContext;
	
	@NonNull
	private final StdRouteType mStdRouteType;
	
	@NonNull
	private final StdFitFile mStdFitFile;
	
	/**
	 * When true, the built route is passed through StdRouteReverser before it is returned.
	 */
	private final boolean mReverse;
	
	protected StdRouteTaskFromFit(@NonNull Context context, @NonNull StdFitFile fitFile, @NonNull StdRouteType stdRouteType, boolean reverse) {
		mContext = context;
		mStdRouteType = stdRouteType;
		mStdFitFile = fitFile;
		mReverse = reverse;
	}
	
	@Override
	protected StdRouteTaskResult doInBackground(Void... params) {
		return buildFromFit(mContext, mStdFitFile, mStdRouteType, mReverse);
	}
	
	@NonNull
	public static StdRouteTaskResult buildFromFit(@NonNull Context context, @NonNull StdFitFile stdFitFile, @NonNull StdRouteType stdRouteType, boolean reverse) {
		// The decoder callback fills this list while decode() runs, and the code reads it once
		// decode() returns.
		final List<StdCrumb> stdCrumbs = new ArrayList<>();
		
		new StdFitMesgDecoder(stdFitFile.getFile(), false) {
			@Override
			protected void onRecordMesg(@NonNull CruxRecordMesg rec, boolean timerRunning) {
				StdSampleGen sample = StdFitUtils.createStdSample(rec, 0L, -1, -1, true);
				
				Double latitude = sample.getValue(CruxDataType.LAT_GPS);
				Double longitude = sample.getValue(CruxDataType.LON_GPS);
				Double elevation = sample.getValue(CruxDataType.ELEVATION);
				
				// Records missing any one of the three values are dropped, not stored with gaps.
				if (latitude != null && longitude != null && elevation != null) {
					stdCrumbs.add(new StdCrumb(latitude, longitude, elevation));
				}
			}
		}.decode();
		
		// If no record is usable the result is BAD_DATA, so the start location read below always
		// exists.
		if (stdCrumbs.isEmpty()) {
			return new StdRouteTaskResult(StdRouteTaskResultType.BAD_DATA, null);
		}
		
		GeoLocation startLocation = stdCrumbs.get(0).getGeoLocation();
		
		String name = context.getString(R.string.last_ride);

		
		RouteImplem.Builder builder = new RouteImplem.Builder(StdRouteProviderType.WAHOO, name, "" + stdFitFile.getWorkoutNum(), StdRouteFileType.NO_FILE);
		builder.setStdRouteType(stdRouteType);
		builder.setStartLocation(startLocation);
		builder.setStdCrumbs(stdCrumbs, true);
		
		RouteImplem buildResult = builder.build();
		
		if (buildResult == null) {
			return new StdRouteTaskResult(StdRouteTaskResultType.BUILDER_ERROR, null);
		} else {
			if (reverse) { 
				return new StdRouteTaskResult(StdRouteTaskResultType.SUCCESS, StdRouteReverser.reverseRoute(buildResult));
			} else {
				return new StdRouteTaskResult(StdRouteTaskResultType.SUCCESS, buildResult);
			}
		}
	}
}
