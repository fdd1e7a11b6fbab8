/*
 * Gives each notification a process-wide id, a creation time and an expiry test. It also supplies
 * no-op UI, LED, buzzer and footer hooks for subclasses to override, and a rank taken from the
 * class's position in a fixed list. Subclasses must answer getLifeTimeMs and toString. onPoll
 * re-renders each tick through refreshView, and update and getAllNotifs pass straight through to
 * the BNotifManager singleton.
 */
package com.ralrevio.bolt.service.notif;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for Bolt notifications.
 */
public abstract class BNotif {
    
    protected int getId() {
        return id;
    }

    /**
     * Unique per instance. The static counter starts at 0 and is incremented before use, so the
     * first notification gets 1 and concurrent constructors never share a value.
     */
    private final int id;
    
    private static final @NonNull AtomicInteger sNextNotifId = new AtomicInteger();
    
    BNotif() {
        this.id = sNextNotifId.incrementAndGet();
    }
    
    /**
     * Set when the object is created and left non-final, so a subclass can reset it and with it
     * the age that isExpired measures.
     */
    protected @NonNull TimeInstant time = TimeInstant.now();
    
    public @NonNull TimeInstant getTime() {
        return this.time;
    }
    
    /**
     * The default ignores the count and calls refreshView, which does nothing unless overridden.
     */
    public void onPoll(long pollCountSec) {
        refreshView();
    }
    
    /**
     * @return lifetime in millis.
     */
    abstract long getLifeTimeMs();
    
    /**
     * @return true if lifetime exceeded or lifetime is 0.
     */
    boolean isExpired() {
        // A lifetime of 0 expires at once. Otherwise age in ms is compared inclusively, so with a
        // lifetime of 5000 an age of exactly 5000 ms is already expired.
        final long lifeTimeMs = getLifeTimeMs();
        if (lifeTimeMs == 0) {
            return true;
        }
        
        if (time.getAge().asMs() >= lifeTimeMs) {
            return true;
        }
        
        return false;
    }
    
    
    @Override
    abstract public String toString();
    
    /**
     * The base supplies no views. Subclasses that draw return their own.
     */
    @Nullable public View getBannerView() {
        return null;
    }
    
    @Nullable public View getView() {
        return null;
    }
    
    /**
     * Return true when the press was consumed. The base consumes none.
     */
    protected boolean onUpDnButtonPressed(boolean isUp) {
        return false;
    }
    
    public boolean isFullScreen() {
        return false;
    }
    
    /**
     * @return led pattern.
     */
    @Nullable BLedManager.BLedCmd getLedCmd() {
        return null;
    }
    
    /**
     * @return buzzer pattern.
     */
    @Nullable String getBuzzerPattern() {
        return null;
    }
    
    @Nullable BFooterView.FooterInfo getFooterInfo() {
        return null;
    }
    
    /**
     * @return true if handled.
     */
    boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
        return false;
    }
    
    public void refreshView() {
    }
    
    /**
     * @return index in PRIORITIES, or 9999 if the class is missing from it.
     */
    final int getPriority() {
        // The lookup is by exact runtime class, so a subclass of a listed class is not matched
        // through inheritance. An unlisted class asserts and gets 9999, above every index in the
        // list.
        final int ndx = PRIORITIES.indexOf(this.getClass());
        if (ndx == -1) {
            Logger.assert_("Forget to add", this);
            return 9999;
        }
        return ndx;
    }
    
    /**
     * Delegates to the manager singleton. oldNotif may be null, and its handling is left to the
     * manager.
     */
    protected void update(@Nullable BNotif oldNotif, @NonNull BNotif...newNotifs) {
        BNotifManager.get().update(oldNotif, newNotifs);
    }
    
    protected @NonNull BNotif[] getAllNotifs(@NonNull Class<?>... classes) {
        return BNotifManager.get().getAllNotifs(classes);
    }
    
    /**
     * The rank is the position in this list, with index 0 first. Every concrete notification class
     * needs an entry here, or getPriority asserts for it.
     */
    private static final @NonNull Array<Class<? extends BNotif>> PRIORITIES = new Array<>();
    static {
        PRIORITIES.add(BNotif_PleaseWait.class);
        
        PRIORITIES.add(BNotif_AutoOff.class);
        PRIORITIES.add(BNotif_ConfirmShutdown.class);
        PRIORITIES.add(BNotif_LowBatterySuppressed.class);
        PRIORITIES.add(BNotif_FactoryReset1.class);
        PRIORITIES.add(BNotif_FactoryReset2.class); 
        PRIORITIES.add(BNotif_ConfirmFtpTestResult.class); 
        PRIORITIES.add(BNotif_ConfirmEndRoute.class);
        PRIORITIES.add(BNotif_PlanConfirmEnd.class);
        PRIORITIES.add(BNotif_ScanBlocked.class);
        PRIORITIES.add(BNotif_StartReminder.class);
        PRIORITIES.add(BNotif_CrashesFound.class);
        PRIORITIES.add(BNotif_ConfirmForgetPhone.class);
        PRIORITIES.add(BNotif_ConfirmDeleteMaps.class);
        PRIORITIES.add(BNotif_ConfirmCheckDownloadUpdate.class);
        PRIORITIES.add(BNotif_SpinDownEvent.class);
        PRIORITIES.add(BNotif_SpindownRequired.class);
        PRIORITIES.add(BNotif_WorkoutConfirmStop.class);
        PRIORITIES.add(BNotif_WorkoutStartResume.class);
        PRIORITIES.add(BNotif_ConfirmRemoveSensorFields.class); 
        PRIORITIES.add(BNotif_ConfirmInstallUpdate.class); 
        PRIORITIES.add(BNotif_SimpleLedBuzzer.class);
        PRIORITIES.add(BNotif_SimpleMsg.class);
        PRIORITIES.add(BNotif_SimpleBanner.class);
        PRIORITIES.add(BNotif_RetraceBackToStart.class);
        PRIORITIES.add(BNotif_ReverseRouteWarning.class);
        
        PRIORITIES.add(BNotif_SensorUpgrade.class);
        
        PRIORITIES.add(BNotif_Lap.class);
        PRIORITIES.add(BNotif_NavMessage.class);
        PRIORITIES.add(BNotif_NavOnRoute.class);
        PRIORITIES.add(BNotif_NavOffRoute.class);
        PRIORITIES.add(BNotif_NavCoursePoint.class);
        PRIORITIES.add(BNotif_PlanComplete.class);
        PRIORITIES.add(BNotif_PlanPreResume.class);
        PRIORITIES.add(BNotif_PlanIntervalStartIn321.class);
        PRIORITIES.add(BNotif_PlanIntervalCountdown.class);
        PRIORITIES.add(BNotif_SegmentStart.class);
        PRIORITIES.add(BNotif_SegmentAchievement.class);
        PRIORITIES.add(BNotif_SegmentFinish.class);
        PRIORITIES.add(BNotif_SegmentFinalPush.class);
        PRIORITIES.add(BNotif_SegmentProgress.class);
        PRIORITIES.add(BNotif_SegmentNearStart.class);
        
        PRIORITIES.add(BNotif_NavFinishRoute.class);
        
        PRIORITIES.add(BNotif_RemoteCall.class);
        PRIORITIES.add(BNotif_RemoteEmail.class);
        PRIORITIES.add(BNotif_RemoteSms.class);
        PRIORITIES.add(BNotif_RouteSelectedFromBxCA.class);
        PRIORITIES.add(BNotif_PlanSelectedFromBxCA.class);
        
        PRIORITIES.add(BNotif_LowBattery.class);
        
        PRIORITIES.add(BNotif_WorkoutPause.class);
        
        PRIORITIES.add(BNotif_PageIndex.class);
        PRIORITIES.add(BNotif_NewCompanionConnected.class);
        PRIORITIES.add(BNotif_NewWifiConnected.class);
        PRIORITIES.add(BNotif_NewShareSiteNotif.class);
        PRIORITIES.add(BNotif_CompanionConnect.class);
        
        PRIORITIES.add(BNotif_LedCompareSegment.class);
        PRIORITIES.add(BNotif_LedCompareAvg.class);
        PRIORITIES.add(BNotif_LedCompareZone.class);
        
        PRIORITIES.add(BNotif_ResetPages.class);
        PRIORITIES.add(BNotif_NoPageData.class);
        PRIORITIES.add(BNotif_FreeSpace.class);
        PRIORITIES.add(BNotif_NoWifi.class);
    }
}
