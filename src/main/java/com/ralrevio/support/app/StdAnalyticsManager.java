/*
 * Sends Google Analytics events and screen views for the app. Callers use the static methods,
 * which find the registered manager through opt() and do nothing when there is none or when
 * getTracker cannot supply a tracker. The tracker is created lazily once Google Play Services is
 * available and is then reused. The app-start screen view is sent from onAllStarted. Share results
 * are turned into events in the Share category, with labels built from the site's display name.
 */
package com.ralrevio.support.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.share.ShareSiteType;
import com.ralrevio.support.share.ShareSiteUploadError;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * Report usage of analytics.
 */
public class StdAnalyticsManager extends StdManager {

    @NonNull 
    private static final Logger L = new Logger("StdAnalyticsManager");

    @NonNull
    private static final String CAT_SHARE = "Share";
    
    @NonNull 
    private final String mTrackingId;
    
    @NonNull 
    private final String mAppName;
    
    @Nullable
    private Tracker mTracker;
    
    /**
     * Cached result of StdApp.optManager; it holds a manager that keeps a Context, hence the lint
     * suppression.
     */
    @SuppressLint("StaticFieldLeak")
    private static StdAnalyticsManager sInstance;
    
    public StdAnalyticsManager(@NonNull Context context, @NonNull String trackingId, @NonNull String appName) {
        super(context);
        mTrackingId = trackingId;
        mAppName = appName;
    }
    
    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
    }
    
    /**
     * Super runs first; the App Start screen view follows.
     */
    @Override
    public void onAllStarted() {
        super.onAllStarted();
        reportAppStart();
    }
    
    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
    }
    
    /**
     * Reports an error to analytics.
     */
    public static void reportError(@NonNull String type, @NonNull String msg, @NonNull Object...params) {
        // Builds the label as the message, a colon, and each param followed by a space, then
        // trimmed. For example, msg "timeout" with params 3 and "x" gives "timeout: 3 x", and no
        // params gives "timeout:". It is sent with category Error and the type as action.
        StringBuilder sb = new StringBuilder();
        sb.append(msg);
        sb.append(": ");
        for (Object param : params) {
            sb.append(param);
            sb.append(" ");
        }
        
        StdAnalyticsManager.reportEvent("Error", type, sb.toString().trim());
    }

    /**
     * Reports an event to analytics.
     * Helper for when you don't care about the event value.
     */
    public static void reportEvent(@NonNull String category, @NonNull String action, @NonNull String label) {
        reportEvent(category, action, label, null);
    }
    
    /**
     * Reports an event to analytics.
     * <p/>
     * Examples
     * <pre>
     *      // Made by a download button:
     *      reportEvent("click", "button press", "download")
     * </pre>
     *
     * @param category  A grouping of Event actions.
     * @param action    The type of event.
     * @param label     A description of the event.
     * @param value     A numeric value associated with the event. For example, if the category is
     *                  "Video" and the action is "play", the label would be the video's title (to
     *                  indicate the video played) and the value is the length of the video.
     */
    public static void reportEvent(@NonNull String category, @NonNull String action, @Nullable String label, @Nullable Long value) {
        // Without a registered manager or a tracker the event is dropped silently, so callers
        // never need to check availability.
        StdAnalyticsManager mgr = opt();
        if (mgr == null)
            return;
        
        Tracker tracker = mgr.getTracker();
        if (tracker == null)
            return;
        
        L.v("reportEvent", category, action, label);
        
        // Tracker fields persist across hits, so the screen name left by reportScreen or
        // reportAppStart is cleared to keep it off this event.
        tracker.setScreenName("");

        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory(category);
        eventBuilder.setAction(action);
        
        // Label and value are optional; a null one is simply not set on the hit.
        if (label != null)
            eventBuilder.setLabel(label);
        if (value != null)
            eventBuilder.setValue(value);
        
        tracker.send(eventBuilder.build());
    }
    
    /**
     * Report that a specific screen has been viewed.
     */
    public static void reportScreen(@NonNull String screenName) {
        StdAnalyticsManager mgr = opt();
        if (mgr == null)
            return;

        Tracker tracker = mgr.getTracker();
        if (tracker == null)
            return;
        
        L.v("reportScreen", screenName);

        // Setting the screen name on the tracker first makes the following screen view hit carry
        // it. It stays set until reportEvent clears it or another screen is reported.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    
    public static void shareFail(@NonNull ShareSiteType shareSiteType, @NonNull ShareSiteUploadError uploadError) {
        // Returns early without a manager so the label is not built for nothing; reportEvent would
        // drop it anyway.
        StdAnalyticsManager mgr = opt();
        if (mgr == null)
            return;
        
        // Label parts are joined with " - ", and the status and message are appended only when
        // present. For example, Strava with HTTP status 401 and no message gives "Strava - <type>
        // - 401".
        String label = getName(shareSiteType) + " - " + uploadError.getType();
        
        Integer httpStatus = uploadError.getHttpStatus();
        if (httpStatus != null)
            label += " - " + httpStatus;
        
        String msg = uploadError.getMsg();
        if (msg != null)
            label += " - " + msg;
        
        StdAnalyticsManager.reportEvent(CAT_SHARE, "upload-fail", label);
    }
    
    public static void shareOk(@NonNull ShareSiteType shareSiteType) {
        StdAnalyticsManager mgr = opt();
        if (mgr == null)
            return;
        
        StdAnalyticsManager.reportEvent(CAT_SHARE, "upload", getName(shareSiteType));
    }
    
    @SuppressLint("MissingPermission")
    @Nullable
    private Tracker getTracker() {
        Context context = getContext();

        // Play Services availability is checked on every call, even after a tracker exists, so no
        // hit is sent while it is unavailable.
        int googlePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (googlePlayServicesAvailable != ConnectionResult.SUCCESS) {
            L.e("getTracker Google Play Services NOT AVAILABLE");
            return null;
        }
        
        // The tracker is built once and cached; if GoogleAnalytics.getInstance throws, mTracker
        // stays null and creation is retried on the next call.
        if (mTracker == null) {
            GoogleAnalytics googleAnalytics;
            
            try {
                googleAnalytics = GoogleAnalytics.getInstance(context);
            } catch (Exception e) {
                L.e("getTracker Exception", e);
                return null;
            }
            
            mTracker = googleAnalytics.newTracker(mTrackingId); 
            
            mTracker.setAppName(mAppName);
            mTracker.enableExceptionReporting(true);
            mTracker.enableAutoActivityTracking(true);
        }
        return mTracker;
    }
    
    private void reportAppStart() {

        Tracker tracker = getTracker();
        if (tracker == null)
            return;
        
        L.v("reportAppStart");

        tracker.setScreenName("App Start");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    
    @Nullable
    public synchronized static StdAnalyticsManager opt() {
        // Only a non-null result is cached, so while no manager is registered each call queries
        // StdApp again. Synchronized keeps concurrent callers from racing on sInstance.
        if (sInstance == null) 
            sInstance = StdApp.optManager(StdAnalyticsManager.class);
        return sInstance;
    }
    
    private static String getName(@NonNull ShareSiteType siteType) {
        // Maps each share site to the name used in analytics labels; an unmapped site triggers
        // Logger.assert_ and yields an empty name.
        switch (siteType) {
            case CYCLINGANALYTICS:
                return "CyclingAnalytics";
            case BESTBIKESPLIT:
                return "BestBikeSplit";
            case DROPBOX:
                return "Dropbox";
            case KOMOOT:
                return "Komoot";
            case MAGELLANACTIVE:
                return "Magellan Active";
            case MYFITNESSPAL:
                return "MyFitnessPal";
            case NIKEFUEL:
                return "Nike+ Fuel";
            case POWERTRAXX:
                return "PowerTraxx";
            case RUNKEEPER:
                return "RunKeeper";
            case SPORTTRACKS:
                return "SPORTTRACKS";
            case STRAVA:
                return "Strava";
            case TRAININGPEAKS2:
                return "Training Peaks 2";
            case MAPMYFITNESS2:
                return "MapMyFitness";
            case WAHOOCLOUD:
                return "WahooCloud";
            case RIDEWITHGPS:
                return "RideWithGps";
            case TODAYSPLAN:
                return "TodaysPlan";
            case TODAYSPLANSKY:
                return "TodaysPlanSky";
            case TWITTER:
                return "Twitter";
            case GOOGLEFIT:
                return "GoogleFit";
            case WEB4TRAINER:
                return "web4trainer";
            case TWOPEAK:
                return "TwoPeak";
            default:
                Logger.assert_(siteType);
                return "";
        }
    }
    
}
