/*
 * Decides which built-in phone sensors (accelerometer, barometer, GPS, temperature) receive
 * connection parameters, and builds those parameters. Each public getXCpSet method asks the
 * matching isXAllowed hook first and then the getXCp hook. It wraps a non-null result in a
 * ConnectionParamsSet, so null means either not allowed or not supported. The allowed hooks read
 * the session state from StdSessionManager and the workout type from StdCfgManager. GPS is also
 * gated by a flag set through enableGps. The getters are final and the hooks are protected, so
 * subclasses change behaviour only through the hooks.
 */
package com.ralrevio.support.stdsensors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.AccelConnectionParams;
import com.ralrevio.connector.conn.connections.params.BaromConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParamsSet;
import com.ralrevio.connector.conn.connections.params.GPSConnectionParams;
import com.ralrevio.connector.conn.connections.params.TempConnectionParams;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.stdworkout.StdSessionManager;

import javax.annotation.OverridingMethodsMustInvokeSuper;

public class StdSensorCfgManager extends StdManager {
	
	private static final Logger L = new Logger("StdSensorCfgManager");
	
	/**
	 * Its state is read and written only while synchronized on the ML instance. gpsEnabled starts
	 * true, so GPS is permitted until enableGps(false) is called.
	 */
	private static class MustLock {
		private boolean gpsEnabled = true;
	}
	
	@SuppressLint("StaticFieldLeak")
    private static StdSensorCfgManager sInstance;
	
	private final MustLock ML = new MustLock();

	public StdSensorCfgManager(@NonNull Context context) {
		super(context);
	}

	/**
	 * Affects only later calls, because isGpsAllowed reads the flag each time getGpsCpSet runs.
	 */
	public void enableGps(boolean enabled) {
		synchronized (ML) {
			ML.gpsEnabled = enabled;
		}
	}
	
	@Nullable
	public final ConnectionParamsSet getAccelCpSet() {
		if (!isAccelAllowed()) 
			return null;
		
		final AccelConnectionParams cp = getAccelCp();
		
		if (cp != null) 
			return new ConnectionParamsSet("accel", cp);
		
		// Not supported
		L.w("getAccelCpSet accel not supported");
		// Reached only when the sensor is allowed but its hook gave no parameters; a disallowed
		// sensor returns null at the top without logging.
		return null;
	}

	@Nullable
	public final ConnectionParamsSet getBaromCpSet() {
		if (!isBaromAllowed()) 
			return null;
		
		final BaromConnectionParams cp = getBaromCp();
		
		if (cp != null) 
			return new ConnectionParamsSet("barom", cp);
		
		// Not supported
		L.w("getBaromCpSet barom not supported");
		return null;
	}
	
	@Nullable
	public final ConnectionParamsSet getGpsCpSet() {
		if (!isGpsAllowed())
			return null;
		
		final GPSConnectionParams cp = getGpsCp();
		
		// Unlike the other three sets, the GPS set is keyed by the parameters' own id rather than
		// a fixed name.
		if (cp != null)
			return new ConnectionParamsSet(cp.getId(), cp);
		
		// Not supported
		L.w("getGpsCpSet gps not supported");
		return null;
	}
	
	@Nullable
	public final ConnectionParamsSet getTempCpSet() {
		if (!isTempAllowed()) 
			return null;
		
		final TempConnectionParams cp = getTempCp();
		
		if (cp != null) 
			return new ConnectionParamsSet("temp", cp);
		
		// Not supported
		L.w("getTempCpSet temp not supported");
		return null;
	}
	
	public boolean isGpsEnabled() {
		synchronized (ML) {
			return ML.gpsEnabled;
		}
	}
	
    //*********************************************************************************************
    // OVERRIDES
    //*********************************************************************************************
	
	@Override
	@OverridingMethodsMustInvokeSuper
	protected void onStart() {
	}
	
	/**
	 * Both lifecycle hooks do nothing here, and the annotation requires any subclass override to
	 * call super.
	 */
	@Override
	@OverridingMethodsMustInvokeSuper
	protected void onStop() {
	}

	//*********************************************************************************************
    // CONNECTION CFG PARAMS
    //*********************************************************************************************
	
	@Nullable
	protected AccelConnectionParams getAccelCp() {
		// The base class offers no accelerometer parameters and isAccelAllowed returns false, so
		// getAccelCpSet gives null unless a subclass overrides both hooks.
		return null;
	}
	
	public int getLeftAtHomeTimeoutSec() {
		return 0;
	}

	@Nullable
	protected BaromConnectionParams getBaromCp() {
		return BaromConnectionParams.create(getContext(), 1000000);
	}
	
	@Nullable
	protected GPSConnectionParams getGpsCp() {
        // The isRun result for the app workout type is passed as the final argument of create.
        boolean appRun = CruxWorkoutType.isRun(StdCfgManager.get().getAppWorkoutType(null, null));
        return GPSConnectionParams.create(getContext(), 1000L, 0.0F, 20.0F, 0, appRun);
	}
	
	@Nullable
	protected TempConnectionParams getTempCp() {
		// The ambient sensor first, then the deprecated one, as InternalStack picks them.
		final TempConnectionParams ambient = TempConnectionParams.createAmbient(getContext());
		return ambient != null ? ambient : TempConnectionParams.create(getContext());
	}
	
	//*********************************************************************************************
    // SENSOR ALLOWED
    //*********************************************************************************************

	protected boolean isAccelAllowed() {
		return false;
	}

	protected boolean isBaromAllowed() {
		final StdSessionManager sessionManager = StdSessionManager.get();

		// A session that is neither live nor imminent disables the barometer regardless of workout
		// type; otherwise only outdoor workout types allow it.
		if (!sessionManager.isLive() && !sessionManager.isImminent()) {
			return false;
		}
		
		final int wt = StdCfgManager.get().getAppWorkoutType(null, null);
		if (CruxWorkoutType.isOutdoor(wt)) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean isGpsAllowed() {
		// The enableGps flag is checked first, so when it is off the method returns false without
		// consulting the session or the workout type.
		if (!isGpsEnabled()) {
			return false;
		}

		final StdSessionManager sessionManager = StdSessionManager.get();

		if (!sessionManager.isLive() && !sessionManager.isImminent()) {
			return false;
		}
		
		final int wt = StdCfgManager.get().getAppWorkoutType(null, null);
		if (CruxWorkoutType.isOutdoor(wt)) {
			return true;
		} else {
			return false;
		}
	}
	
	protected boolean isTempAllowed() {
		final StdSessionManager sessionManager = StdSessionManager.get();

		if (!sessionManager.isLive() && !sessionManager.isImminent()) {
			return false;
		}
		
		// Temperature depends only on session state, so it is allowed for non-outdoor workout
		// types as well.
		return true;
	}
    
    //*********************************************************************************************
    // GET INSTANCE
    //*********************************************************************************************

	@NonNull
	public static synchronized StdSensorCfgManager get() {
		// Fetches the instance from StdApp on the first call and caches it. The method is
		// synchronized, so concurrent first calls perform a single lookup.
		if (sInstance == null)
			sInstance = StdApp.getManager(StdSensorCfgManager.class);
		return sInstance;
	}
}
