/*
 * Feeds synthetic fixes into an Android test location provider. start registers the provider and a
 * MOCK_LOCATION broadcast receiver, then a Handler loop posts a point every POLL. Each point moves
 * east from a fixed start at APPROX_SPEED, with altitude climbing, falling and holding in a
 * repeating cycle. Broadcasts push arbitrary points through the same pushLocation path. mContext
 * doubles as the started flag checked by start, stop and pushLocation.
 */
package com.ralrevio.common.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;

import java.lang.reflect.Method;

public class MockLocationProvider {
		
	private final static Logger L = new Logger("MockLocationProvider");
	
	private static final String MOCK_LOCATION = "MOCK_LOCATION";
	
	private static final double LAT0 = -27.47468; 
	
	private static final double LON0 = 153.030163;
	
	protected final static Speed APPROX_SPEED = Speed.fromKilometersPerHour(10);
	
	/**
	 * Converts speed to a longitude step per second: at 10 km/h, 2.778 m/s × 8.98e-06 ≈ 2.49e-05
	 * degrees per second.
	 */
	private double deltaLonDegPerSec(Speed speed) {
		// Approximate degrees per metre
		return speed.asMetersPerSecond() * 8.98e-06;
	}

	protected final static TimePeriod POLL = TimePeriod.fromMilliseconds(1000);
	
	long startTimeMs;
	
	long lastTimeMs;
	
	boolean elevationUp = false;
	
	double elevationMeters = 0;
	
	private Context mContext;
	
	private String providerName;
	
	/**
	 * Built with no Looper argument, so it runs the poll loop on the Looper of the constructing
	 * thread, which must have one.
	 */
	private final Handler mHandler = new Handler();
	
	/**
	 * Previous generated point, paired with lastTimeMs; start seeds both so the first poll has a
	 * point to measure from.
	 */
	Location lastLocation = null;

	private final Runnable runnable = new Runnable() {

		long pollCount = 0;
		
		@Override
		public void run() {
			final Speed speed0 = APPROX_SPEED;
			
			final double elapsedSec = (System.currentTimeMillis() - startTimeMs) / 1000d;
			// Position comes from total elapsed time, not from summed steps, so a late poll still
			// lands where the fixed speed puts it.
			final double lon1 =  elapsedSec * deltaLonDegPerSec(speed0) + LON0;
			final Location location1 = newLocation(LAT0, lon1);
			
			final Distance distance = Distance.fromMeters(Math.abs(location1.distanceTo(lastLocation)));
			final long timeMs1 = System.currentTimeMillis();
			// Speed is the measured step over the real gap between polls, so it drifts from
			// APPROX_SPEED when a poll runs late.
			final Speed calculatedSpeed = Speed.fromDistance(distance, TimePeriod.fromMilliseconds(timeMs1 - lastTimeMs));
			
			final Angle elevationAngle;
			
			// A 180-poll cycle: polls 0-59 climb at 5 degrees, 60-119 descend at -5, and 120-179
			// stay level, so altitude comes back to about where it began.
			final long pollInCycle = pollCount % 180;
			if (pollInCycle < 60) {
				elevationAngle = Angle.fromDegrees(5);
			} else if (pollInCycle < 120) {
				elevationAngle = Angle.fromDegrees(-5);
			}
			else {
				elevationAngle = Angle.fromDegrees(0);
			}
			
			// Rise for this step is tan(angle) × horizontal distance, e.g. tan(5°) × 2.78 m ≈ 0.24
			// m.
			final double deltaMeters = Math.tan(elevationAngle.asRadians()) * distance.asMeters();
			
			
			elevationMeters += deltaMeters;
			pushLocation(LAT0, lon1, elevationMeters, calculatedSpeed.asMps());
			
			mHandler.postDelayed(runnable, POLL.asMilliseconds());
			pollCount++;
			
			lastLocation  = location1;
			lastTimeMs = timeMs1;
		}
	};
	
	static Location newLocation(double lat, double lon) {
		// The provider string is only a label; these Location objects are used for distanceTo and
		// never pushed.
		Location location = new Location(LAT0 + "" + LON0);
		location.setLatitude(lat);
		location.setLongitude(lon);
		return location;
	}
	
	public void start(Context context, String providerName) {
		if (mContext != null) {
			L.e("start already started");
			return;
		}
		
		this.providerName = providerName;
		
		L.i("start");
		
		mContext = context;
		
		// mContext and providerName are set first because release reads both. This clears a
		// provider left under the same name and this object's receiver, ignoring the error when
		// either is absent.
		release();
		
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		locationManager.addTestProvider(this.providerName, false, false, false, false, false, true, true, 0, 5);
		locationManager.setTestProviderEnabled(this.providerName, true);
		context.registerReceiver(mBroadcastReceiver, new IntentFilter(MOCK_LOCATION));
		
		startTimeMs = System.currentTimeMillis();
		lastTimeMs = startTimeMs;
		lastLocation = newLocation(LAT0, LON0);
		mHandler.postDelayed(runnable, POLL.asMilliseconds());
	}
	
	private void pushLocation(double lat, double lon, double altitude, double speed) {
		if (mContext != null) {
			L.i("pushLocation", lat, lon, altitude, speed);
			
			LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			Location location = new Location(providerName);
			location.setLatitude(lat);
			location.setLongitude(lon);
			location.setAltitude(altitude);
			location.setTime(System.currentTimeMillis());
			location.setAccuracy(30);
			location.setSpeed((float) speed);
			
			// Call Location.makeComplete() via reflection, if present
			try {
				// getMethod throws when the method is absent; the catch prints it and the location
				// is still pushed.
				Method newLocationMethod = Location.class.getMethod("makeComplete");
				
				if (newLocationMethod != null) {
					newLocationMethod.invoke(location);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			locationManager.setTestProviderLocation(providerName, location);
		}
		else {
			L.e("pushLocation not started", lat, lon);
		}
	}
	
	private void release()  {
		try {
			LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeTestProvider(providerName);
		}
		catch (IllegalArgumentException e) {
			
		}
		try {
			mContext.unregisterReceiver(mBroadcastReceiver);
		}
		catch (IllegalArgumentException e) {
			
		}
	}
	
	public void stop() {
		if (mContext != null) {
			L.i("stop");
			release();
			
			// Cleared only after release, which needs the context; once null, start may run again
			// and pushLocation drops points.
			mContext = null;
			mHandler.removeCallbacks(runnable);
		}
		else {
			L.i("stop already stopped");
		}
	}
	
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (action.equals(MOCK_LOCATION)) {
				// Missing extras default to 0.
				float lon = intent.getFloatExtra("lon", 0);
				float lat = intent.getFloatExtra("lat", 0);
				float speed = intent.getFloatExtra("speed", 0);
				float elevation = intent.getFloatExtra("elevation", 0);
				
				L.i("onReceive", MOCK_LOCATION, lat, lon, elevation, speed);
	
				pushLocation(lat, lon, elevation, speed);
			}
		}
	};
}
