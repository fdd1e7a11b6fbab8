/*
 * Sets the activity type on an ActivityControl capability from the app's configured workout type.
 * Bike workouts map to cycling and run workouts to running; any other type sends nothing and logs
 * a warning. The mapping is sent once during construction and again on each poll whose tick is a
 * multiple of 30. No data values are supplied.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityControl;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.stdworkout.StdValue;

/**
 * Uses an ActivityControl capability to set the activity type matching the app workout type.
 */
public class StdActivityControlProcessor extends StdProcessor
{
    @NonNull
    private static final Logger L = new Logger("StdActivityControlProcessor");
    
    @NonNull
    private final ActivityControl mCap;
    
    public StdActivityControlProcessor(@NonNull Parent parent, @NonNull ActivityControl cap)
    {
        super(parent);
        
        mCap = cap;
        
        // Called in the constructor so the capability receives an activity type right away instead
        // of waiting for a qualifying poll; mCap must already be assigned above.
        refreshActivityType();
    }
    
    @Override
    public StdValue getValue(@NonNull CruxDefn defn)
    {
        // Returns null for every definition.
        return null;
    }
    
    private void refreshActivityType()
    {
        final StdCfgManager stdCfgMgr = StdCfgManager.get();
        
        // Read from the config on every refresh, so a changed workout type is picked up by the
        // next refresh.
        final int workoutType = stdCfgMgr.getAppWorkoutType(null, null);
        
        final ActivityType activityType;
        // Bike is tested before run, so a type that matches both maps to cycling.
        if (CruxWorkoutType.isBike(workoutType))
        {
            activityType = ActivityType.CYCLING;
        }
        else if (CruxWorkoutType.isRun(workoutType))
        {
            activityType = ActivityType.RUNNING;
        }
        else
        {
            // Null marks a workout type with no mapping and selects the warning branch below.
            activityType = null;
        }
        
        if (activityType != null)
        {
            L.i("refreshActivityType sendSetActivityType", activityType, "for workout", workoutType);
            // Resent on every refresh even when the type has not changed.
            mCap.sendSetActivityType(activityType);
        }
        else
        {
            L.w("refreshActivityType no activity type for", workoutType);
        }
    }
    
    //
    // StdProcessor
    //
    
    @Override
    public void onPoll(long tick)
    {
        super.onPoll(tick);
        
        // A refresh happens only on polls whose tick is an exact multiple of 30, so how often
        // it runs depends on when polls arrive.
        if (tick % 30 == 0)
        {
            refreshActivityType();
        }
    }
    
    @Override
    @NonNull
    protected Logger L()
    {
        return L;
    }
    
    @Override
    public String toString()
    {
        return "StdActivityControlProcessor []";
    }
    
}
