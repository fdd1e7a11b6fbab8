/*
 * Runs as a thread that walks a crumb definition from first to last crumb, pushing interpolated
 * locations to a MockLocationProvider about every 500 ms so the device appears to travel at
 * mSpeed. The time for each leg is the crumb-to-crumb distance divided by the speed, and each push
 * carries a target timestamp inside that leg. Speed and pause state are changed from other threads
 * through methods synchronized on this object, and setPaused calls notify to wake the waits in
 * doWork. A pause shifts the leg's timestamps so travel resumes where it stopped, and an interrupt
 * ends the walk.
 */
package com.ralrevio.support.routes.test;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.routes.StdCrumbDefn;

/**
 * Simulates travelling through a route at a specified speed.
 */
public class MockRoutePlayer extends Thread {
    
    private static final Logger L = new Logger("MockRoutePlayer");
    
    /**
     * Read under the lock once per leg, so a change through setSpeed applies from the next crumb
     * on.
     */
    @NonNull
    private Speed mSpeed = Speed.fromKilometersPerHour(20.0);
    
    @NonNull
    private final StdCrumbDefn mStdCrumbDefn;
    
    @NonNull
    private final MockLocationProvider mMockLocationProvider;
    
    /**
     * Guarded by this object's monitor: written in setPaused and read in the wait loops of doWork.
     */
    private boolean mPaused;
    
    /**
     * Create details about the mock route to play.
     */
    public MockRoutePlayer(@NonNull StdCrumbDefn stdCrumbDefn, 
                           @NonNull MockLocationProvider mockLocationProvider) {
        mStdCrumbDefn = stdCrumbDefn;
        mMockLocationProvider = mockLocationProvider;
    }
    
    /**
     * @return true if sending mock locations is allowed.
     */
    public static boolean isAllowed(@NonNull Context ctx) {
        return MockLocationProvider.isMockLocationAllowed(ctx);
    }
    
    @Override
    public synchronized void start() {
        super.start();
    }
    
    public synchronized void setPaused(boolean paused) {
        mPaused = paused;
        // Wakes a wait in doWork at once, so a pause or resume does not wait out the current delay
        // or the 100 ms poll.
        notify();
    }
    
    public synchronized boolean isPaused() {
        return mPaused;
    }
    
    public synchronized void setSpeed(@NonNull Speed speed) {
        mSpeed = speed;
    }

    @Override
    public void interrupt() {
        super.interrupt();
    }
    
    @Override
    public void run() {
        try {
            doWork();
        } catch (InterruptedException e) {
            // An interrupt during wait ends the thread here.
            L.e("run InterruptedException", e);
            e.printStackTrace();
        }
    }
    
    /**
     * Put the locations of every crumb onto the location manager (spaced in time based on the 
     * delta distance of the crumbs and the specified speed).
     */
    private void doWork() throws InterruptedException {
        
        final int stdCrumbCount = mStdCrumbDefn.getStdCrumbCount();
        
        // With no crumbs nothing is pushed at all.
        if (stdCrumbCount == 0) {
            L.e("doWork no crumbs");
            return;
        }
        
        // Put first location
        L.d("doWork Putting first location");
        
        GeoLocation lastLoc = mStdCrumbDefn.getStdCrumb(0).getGeoLocation();

        // The first crumb is pushed with the current time, and that timestamp is the base for the
        // first leg.
        long lastTs = mMockLocationProvider.pushLocation(lastLoc.getLatDeg(), 
                                                         lastLoc.getLonDeg(), 
                                                         lastLoc.getElevM());
        
        for (int ii = 1; ii < stdCrumbCount; ii++) {
            
            if (isInterrupted()) {
                return; // outa here
            }

            // Pause / Resume
            synchronized (this) {
                // Pausing between legs resets lastTs to now on each poll, so the next leg is timed
                // from the resume and not from before the pause.
                while (mPaused && !isInterrupted()) {
                    wait(100);
                    
                    lastTs = System.currentTimeMillis();
                }
            }

            GeoLocation nextLoc = mStdCrumbDefn.getStdCrumb(ii).getGeoLocation();
            
            double distanceM = GeoLocation.distanceBetweenM(lastLoc, nextLoc);

            Speed speed;
            synchronized (this) {
                speed = mSpeed;
            }
            
            // For example, 100 m at the default 20 km/h (about 5.56 m/s) gives 18 s, so targetTs
            // is lastTs + 18000.
            double timeS = distanceM / speed.asMetersPerSecond();
            
            long targetTs = lastTs + (long) (timeS * 1000);
            
            L.v("doWork distance,totalDelta", distanceM, targetTs - lastTs);
            
            final long pushIntervalMs = 500;
            long startTs = lastTs;
            long nextPushTs = startTs;
            
            // For that 18000 ms leg this pushes 36 points with ratios 500/18000 up to 1. A leg
            // whose target is not later than the current time, such as two crumbs at the same
            // spot, pushes nothing.
            while (targetTs > System.currentTimeMillis()) {

                // Clamping to targetTs makes the last ratio exactly 1, so the final push lands on
                // the crumb itself.
                nextPushTs = Math.min(nextPushTs + pushIntervalMs, targetTs);
                
                final double ratio = (double) (nextPushTs - startTs) / (targetTs - startTs);
                
                GeoLocation loc = GeoLocation.geoLocationBetweenLocations(lastLoc, nextLoc, ratio);
                
                long delayMs = nextPushTs - System.currentTimeMillis();
                
                L.v("doWork delay,ratio,loc", delayMs, ratio, loc);

                synchronized (this) {
                    while ((mPaused && !isInterrupted()) || delayMs > 0) {
                        if (mPaused) {
                            final long pauseStartTs = System.currentTimeMillis();
                            while (mPaused && !isInterrupted()) {
                                wait(100);
                            }
                            final long pausedMs = System.currentTimeMillis() - pauseStartTs;
                            // Moving all three timestamps by the paused time keeps the ratios
                            // unchanged: after a 3000 ms pause the leg ends 3 s later and
                            // continues from where it stopped.
                            startTs += pausedMs;
                            targetTs += pausedMs;
                            nextPushTs += pausedMs;
                        } else {
                            // wait can return early through notify, so the delay is recomputed
                            // below and the loop waits again.
                            wait(delayMs);
                        }
                        delayMs = nextPushTs - System.currentTimeMillis();
                    }
                }
                
                L.d("doWork pushLocaiton:", loc);

                // lastTs takes the pushed timestamp, which MockLocationProvider also keeps to
                // derive bearing and speed from the previous push.
                lastTs = mMockLocationProvider.pushLocation(nextPushTs, 
                                                            loc.getLatDeg(), 
                                                            loc.getLonDeg(), 
                                                            loc.getElevM());
            }

            // The next leg starts from the crumb itself rather than from the last interpolated
            // point.
            lastLoc = nextLoc;
        }
    }

}
