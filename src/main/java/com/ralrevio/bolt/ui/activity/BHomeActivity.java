/*
 * Hosts the device's home screen: one base page (first-run, recovering, settings or a workout data
 * page) sits in the content container, and menus, details and other pages are pushed on the
 * fragment back stack above it. A separate notification fragment is laid over the content, and it
 * takes the footer and button focus while it is visible. Hardware buttons go to the focused
 * fragment first and then to a shared table of footer actions. Listeners for managers and
 * broadcasts, started in onStart and stopped in onStop, update mCurrentPageId and
 * mCurrentPageType. Most of them then call checkRefreshWorkoutPage, which rebuilds the workout
 * base page only when no pushed fragment would be torn down.
 */
package com.ralrevio.bolt.ui.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.emulator.BEmulatorActivity;
import com.ralrevio.bolt.service.btle.BBtleManager;
import com.ralrevio.bolt.service.button.BTestModeListener;
import com.ralrevio.bolt.service.displaycfg.BADisplayCfgManager;
import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.bolt.service.notif.BNotif_LowBattery;
import com.ralrevio.bolt.service.routes.BRouteManager;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.service.sys.BBacklightManager;
import com.ralrevio.bolt.service.wifi.BWifiManager;
import com.ralrevio.bolt.service.wifi.BWifiWakeLock;
import com.ralrevio.bolt.ui.fragment.BBaseFragment;
import com.ralrevio.bolt.ui.fragment.BBaseFragmentParent;
import com.ralrevio.bolt.ui.fragment.BClimbFragment;
import com.ralrevio.bolt.ui.fragment.BComplianceFragment;
import com.ralrevio.bolt.ui.fragment.BDebugFragment;
import com.ralrevio.bolt.ui.fragment.BDiscoveryFragmentHold;
import com.ralrevio.bolt.ui.fragment.BFirstRunFragments;
import com.ralrevio.bolt.ui.fragment.BFreeSpaceFragment;
import com.ralrevio.bolt.ui.fragment.BKickrFragment;
import com.ralrevio.bolt.ui.fragment.BManualZeroFragment;
import com.ralrevio.bolt.ui.fragment.BMapFragment;
import com.ralrevio.bolt.ui.fragment.BMapMenuFragment;
import com.ralrevio.bolt.ui.fragment.BNotifFragment;
import com.ralrevio.bolt.ui.fragment.BPedalMonitorFragment;
import com.ralrevio.bolt.ui.fragment.BPlanDetailsFragment;
import com.ralrevio.bolt.ui.fragment.BPlanGoToFragment;
import com.ralrevio.bolt.ui.fragment.BPlanListFragment;
import com.ralrevio.bolt.ui.fragment.BPlanLiveFragment;
import com.ralrevio.bolt.ui.fragment.BPlanScaleFragment;
import com.ralrevio.bolt.ui.fragment.BQRCodeFragment;
import com.ralrevio.bolt.ui.fragment.BRecoveringFragment;
import com.ralrevio.bolt.ui.fragment.BRemoteNotifMoreFragment;
import com.ralrevio.bolt.ui.fragment.BRouteMenuFragment;
import com.ralrevio.bolt.ui.fragment.BSegmentFragment;
import com.ralrevio.bolt.ui.fragment.BSelectedRouteFragment;
import com.ralrevio.bolt.ui.fragment.BSensorInfoFragment;
import com.ralrevio.bolt.ui.fragment.BSensorUpgradeMoreFragment;
import com.ralrevio.bolt.ui.fragment.BSettingsFragment;
import com.ralrevio.bolt.ui.fragment.BSpindownFragment;
import com.ralrevio.bolt.ui.fragment.BSysInfoFragment;
import com.ralrevio.bolt.ui.fragment.BTestModeFragment;
import com.ralrevio.bolt.ui.fragment.BWeeklyTotalsFragment;
import com.ralrevio.bolt.ui.fragment.BWorkoutDetailsFragment;
import com.ralrevio.bolt.ui.fragment.BZoomFragment;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.boltcommon.sys.BButtonListener;
import com.ralrevio.boltcommon.sys.BPowerWakeLock;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.crux.display.CruxDisplayCfg;
import com.ralrevio.crux.display.CruxDisplayPage;
import com.ralrevio.crux.display.CruxDisplayPageType;
import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.database.StdDeviceIdManager;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.kickr.StdKickrManager;
import com.ralrevio.support.managers.StdActivity;
import com.ralrevio.support.plan.StdPlanManager;
import com.ralrevio.support.routes.StdRouteManager;
import com.ralrevio.support.segments.StdSegmentId;
import com.ralrevio.support.segments.StdSegmentManager;
import com.ralrevio.support.segments.StdSegmentResult;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdsensors.StdSensorProfileManager;
import com.ralrevio.support.stdsensors.StdSensorQuery;
import com.ralrevio.support.stdworkout.StdPeriodDao;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdSessionWorkout;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.util.Locale;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

/**
 * Acts as the BBaseFragmentParent for every fragment it shows, so fragments report resume and
 * pause and ask it to push, pop or switch pages instead of touching the FragmentManager
 * themselves.
 */
public class BHomeActivity extends StdActivity implements BBaseFragmentParent {
	
    /**
     * Static so the static nested Listener can log through it too.
     */
    @NonNull
    private static final Logger LOG = new Logger("BHomeActivity");

    /**
     * Tag under which onCreate adds the notification fragment; getNotifFragment finds it again by
     * this tag, so both must use the same string.
     */
    private static final String NOTIF_FRAG = "notif";

    /**
     * Kind of page at the bottom of the content container, under any pushed fragments;
     * mCurrentPageType holds the last one shown and the power button toggles between SETTINGS and
     * WORKOUT.
     */
    private enum BasePageType {
        
        FIRST_RUN,
        
        SETTINGS,
        
        WORKOUT,
        
        RECOVERING;
        
        /**
         * The three helpers let callers test the type without a switch; RECOVERING has no helper
         * and is matched by none of them.
         */
        boolean isSettings() {
            return this == SETTINGS;
        }
        
        boolean isWorkout() {
            return this == WORKOUT;
        }
        
        boolean isFirstRun() {
            return this == FIRST_RUN;
        }
    }
    
    /**
     * Local broadcast telling other components that checkShowHideNotif has just made the
     * notification overlay visible; subclasses override onNotificationShown, while receiving and
     * filtering stay fixed.
     */
    public static class Listener extends LocalIntentListener {
        
        /**
         * Built from the outer PREFIX, so the action string is unique to this activity's package
         * path.
         */
        private static final String NOTIF_SHOWN = PREFIX + "NOTIF_SHOWN";
        
        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            // The filter registers only this action, so anything else arriving here is ignored.
            if (action.equals(NOTIF_SHOWN)) {
                onNotificationShown();
            }
        }
        
        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(NOTIF_SHOWN);
        }
        
        /**
         * Empty by default; a subclass that cares about the notification being shown overrides
         * this.
         */
        protected void onNotificationShown() {
            
        }
        
        /**
         * Package-private sender, called from checkShowHideNotif each time the overlay is shown,
         * including a forced re-show while it is already visible.
         */
        static void notifyNotificationShown(@NonNull Context context) {
            LOG.d("notifyNotificationShown");
            Intent intent = new Intent(NOTIF_SHOWN);
            sendLocalBroadcast(context, intent);
        }
    }
    
    /**
     * Common prefix for every action string in this class, so the broadcast actions here differ
     * from those of other components.
     */
    private static final String PREFIX = "com.ralrevio.bolt.ui.activity.BHomeActivity.";
    
    /**
     * Receives global broadcasts that drive navigation from outside the UI: each action maps to
     * the same call a button or manager event would make, which lets the screen be steered without
     * pressing buttons.
     */
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {
        
        private final static String PUSH_ROUTES_MENU = PREFIX + "PUSH_ROUTES_MENU";
        
        private final static String POP_ALL = PREFIX + "POP_ALL";
        
        private final static String SHOW_BASE_RECOVERING = PREFIX + "SHOW_BASE_RECOVERING";

        private final static String PUSH_HISTORY = PREFIX + "PUSH_HISTORY";
        
        private final static String SHOW_BASE_WORKOUT = PREFIX + "SHOW_BASE_WORKOUT";
        
        private static final String AUTO_SHOW_SEGMENT_PAGE = PREFIX + "AUTO_SHOW_SEGMENT_PAGE";
        
        private static final String AUTO_HIDE_SEGMENT_PAGE = PREFIX + "AUTO_HIDE_SEGMENT_PAGE";
        
        private static final String SHOW_LAST_WORKOUT_PAGE = PREFIX + "SHOW_LAST_WORKOUT_PAGE";
        
        private static final String SHOW_COMPLIANCE_PAGE = PREFIX + "SHOW_COMPLIANCE_PAGE";
        
        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            LOG.w("onReceive", action);
            
            // Most actions are matched ignoring case; the match order does not matter because
            // every action string is distinct.
            if (action.equalsIgnoreCase(PUSH_ROUTES_MENU)) {
                onFooterAction(BFooterView.FooterAction.PUSH_ROUTES_MENU);
            } else if (action.equalsIgnoreCase(POP_ALL)) {
                popAllFragments();
            } else if (action.equalsIgnoreCase(SHOW_BASE_RECOVERING)) {
                showBasePage(BasePageType.RECOVERING);
            } else if (action.equalsIgnoreCase(PUSH_HISTORY)) {
                onFooterAction(BFooterView.FooterAction.PUSH_HISTORY);
            } else if (action.equalsIgnoreCase(SHOW_BASE_WORKOUT)) {
                showBasePage(BasePageType.WORKOUT);
            } else if (action.equalsIgnoreCase(AUTO_SHOW_SEGMENT_PAGE)) {
            	autoShowSegmentsWorkoutPage();
            } else if (action.equalsIgnoreCase(AUTO_HIDE_SEGMENT_PAGE)) {
            	checkAutoHideSegmentsWorkoutPage();
            } else if (action.equalsIgnoreCase(SHOW_LAST_WORKOUT_PAGE)) {
            	// Jumps to whichever page getPages lists last for the current state, then rebuilds
            	// the workout base page on that id through showBasePage.
            	ReadOnlyArray<CruxDisplayPage> pages = getPages();
            	CruxDisplayPage page = pages.getLast();
            	mCurrentPageId = page.getId();
            	showBasePage(BasePageType.WORKOUT);
            } else if (action.equals(SHOW_COMPLIANCE_PAGE)) {
            	showCompliancePage();
            }
        }
        
        // Every action handled in onReceive must also be added here, otherwise the broadcast never
        // arrives.
        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(PUSH_ROUTES_MENU);
            filter.addAction(POP_ALL);
            filter.addAction(SHOW_BASE_RECOVERING);
            filter.addAction(PUSH_HISTORY);
            filter.addAction(SHOW_BASE_WORKOUT);
            filter.addAction(AUTO_SHOW_SEGMENT_PAGE);
            filter.addAction(AUTO_HIDE_SEGMENT_PAGE);
            filter.addAction(SHOW_LAST_WORKOUT_PAGE);
            filter.addAction(SHOW_COMPLIANCE_PAGE);
        }
    };

    /**
     * The content fragment currently resumed; set in onFragmentResume and cleared in
     * onFragmentPause, and it never holds the notification fragment. It is null while content is
     * switching.
     */
    @Nullable
    private BBaseFragment mContentFragment;
	
    /**
     * Looked up from the layout in onCreate; refreshFooter and onButtonPress check it for null
     * before use.
     */
    private BFooterView mBFooterView;
    private View mNotifView;
    private View mContentView;
    /**
     * Locale seen on the previous poll; null until the first onPoll, which only records it.
     */
    private Locale mLocale;

    /**
     * Starts as FIRST_RUN, and onCreate picks the real value before onResume shows it.
     */
    @NonNull
    private BasePageType mCurrentPageType = BasePageType.FIRST_RUN;
    
    /**
     * Page type of the focused fragment, falling back to SETTINGS when nothing has focus, so
     * callers comparing against other types simply see no match.
     */
    @NonNull
    private BPageDefn.BPageType getCurrentBPageType() {
    	BBaseFragment bBaseFragment = getFocusFragment();
    	
    	if (bBaseFragment != null) {
    		return bBaseFragment.getPageDefn().getPageType();
    	}
    	
    	LOG.e("getCurrentBPageType no focus fragment");
    	
    	return BPageDefn.BPageType.SETTINGS;
    }
    
    /**
     * Visibility is set only by checkShowHideNotif and onCreate, which hides the overlay with
     * GONE, so VISIBLE here means the overlay currently owns focus.
     */
    @Override
	public boolean isNotifVisible() {
		return mNotifView.getVisibility() == View.VISIBLE;
	}

	/**
	 * The notification fragment never counts as content, so its pause must not clear
	 * mContentFragment.
	 */
	@Override
    public void onFragmentPause(@NonNull BBaseFragment fragment) {
        LOG.v("onFragmentPause", fragment);
        
        if (fragment instanceof BNotifFragment) {
            return;
        }

        // A pause for some other fragment (for example, a late pause after the next one has
        // already resumed) is logged and ignored, so it cannot wipe the current content reference.
        if (mContentFragment == null || !mContentFragment.equals(fragment)) {
            LOG.e("onFragmentPause unexpected", fragment, "while", mContentFragment);
            return;
        }
        
        // Clearing the page type tells the notification manager no content page is showing until
        // the next resume sets it again.
        mContentFragment = null;
        BNotifManager.get().setBPageType(null);
    }
    
    /**
     * The parameter shadows the field, so the field is written through this.
     */
    @Override
    public void onFragmentResume(@NonNull BBaseFragment mContentFragment) {
        LOG.v("onFragmentResume", mContentFragment);

        // Only content fragments are tracked; resuming the notification fragment just refreshes
        // the footer.
        if (!(mContentFragment instanceof BNotifFragment)) {
            if (this.mContentFragment != null) {
                LOG.e("onFragmentResume unexpected", mContentFragment, "while", this.mContentFragment);
            }
            
            this.mContentFragment = mContentFragment;
            
            // Keeps the notification manager informed of which kind of content page is under the
            // overlay.
            BNotifManager.get().setBPageType(mContentFragment.getPageDefn().getPageType());
        }
        
        // Runs for both kinds of fragment, so the footer follows whichever fragment has focus
        // after the change.
        refreshFooter("onFragmentResume");
    }

    /**
     * Pops one pushed fragment, revealing the one below it or the base page; with an empty stack
     * there is nothing to pop and it only logs.
     */
    @Override
    public void popFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            LOG.e("popFragment called with nothing on stack");
        }
    }

    /**
     * Defaults to the duplicate check, so re-pushing a fragment of the same class as the current
     * content does nothing.
     */
    @Override
    public void pushFragment(@NonNull Fragment fragment) {
        pushFragment(fragment, true);
    }

    @Override
	public void showPlanDetailsFragment(@NonNull CruxPlan plan, boolean isSuggested) {
    	LOG.v("showPlanDetailsFragment", plan);
    	pushFragment(BPlanDetailsFragment.create(plan, isSuggested));
	}
    
    @Override
	public void showPlanGoToFragment(@NonNull CruxPlanId planId, int graphHeightPx) {
    	LOG.v("showPlanGoToFragment", planId, graphHeightPx);
    	pushFragment(BPlanGoToFragment.create(graphHeightPx));
	}
    
    /**
     * popBackStackImmediate empties the stack synchronously, so the plan list is pushed onto an
     * empty stack right over the base page.
     */
    @Override
	public void showPlanListPage() {
    	LOG.v("showPlanListPage");
    	getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    	pushFragment(BPlanListFragment.create(0));
	}
    
    @Override
	public void showPlanLivePage() {
    	LOG.v("showPlanLivePage");
    	// The pop is asynchronous, unlike the immediate pop in showPlanListPage.
    	popAllFragments();
    	
    	LOG.v(">> Handler post in showPlanLivePage");
    	// The work is posted to a later main-thread message, after the pop requested just above
    	// has run, because checkRefreshWorkoutPage refuses to rebuild while the back stack is not
    	// empty.
    	new Handler().post(new Runnable() {
			@Override
    		public void run() {
    			LOG.v("<< Handler run in showPlanLivePage");
    			
    	        BADisplayCfgManager datm = BADisplayCfgManager.get();
    	        CruxDisplayCfg pageCfg = datm.getCruxDisplayCfg();
    	        CruxDisplayPage page = pageCfg.getPage(CruxDisplayPageType.PLANNED_WORKOUT);
    	        if (page != null) {
    	            mCurrentPageId = page.getId();
    	        } else {
    	            LOG.e("showPlanLivePage PLANNED_WORKOUT page not found in page cfg");
    	        }
    	        
    			// Forcing WORKOUT lets checkRefreshWorkoutPage rebuild even if a settings or
    			// recovering base page was showing; if the PLANNED_WORKOUT page is missing, the
    			// old page id is kept.
    			mCurrentPageType = BasePageType.WORKOUT;
    			checkRefreshWorkoutPage();
    		}
    	});
	}
    
    @Override
	public void showPlanScaleFragment(@NonNull CruxPlanId id) {
    	LOG.v("showPlanScaleFragment");
    	pushFragment(BPlanScaleFragment.create(id));
	}
    
    /**
     * The duplicate check compares classes only, so with checkDup set, a new instance with
     * different arguments is also skipped when its class matches the current content. For example,
     * a second BWorkoutDetailsFragment pushed through pushFragment(fragment) is dropped.
     */
    @Override
    public void pushFragment(@NonNull Fragment fragment, boolean checkDup) {
        Class<? extends Fragment> c = fragment.getClass();
        if (mContentFragment != null && checkDup && c.equals(mContentFragment.getClass())) {
            LOG.w("pushFragment", fragment, "already shown, nothing to do");
            return;
        }
        
        LOG.i("pushFragment", fragment);
        
        FragmentManager fragmentManager = getFragmentManager();
        // commit throws IllegalStateException once the activity state has been saved; the push is
        // then lost, logged and not retried.
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.ha_content, fragment, null);
            // Unlike showBasePage, pushes go on the back stack so BACK can pop them and reveal
            // what was underneath.
            transaction.addToBackStack(null);
            transaction.setCustomAnimations(0,0);
            transaction.commit();
        } catch (IllegalStateException e) {
            LOG.e("pushFragment IllegalStateException", e);
            e.printStackTrace();
        }
    }

    public void refreshFooter(@NonNull String reason) {
        refreshFooter(false, reason);
    }

    /**
     * Footer content comes from the focused fragment, so while the notification overlay is visible
     * the footer shows its actions and not the content page's.
     */
    public void refreshFooter(boolean animate, @NonNull String reason) {
        if (mBFooterView == null) {
            LOG.e("refreshFooter no footer");
            return;
        }

        // With no fragment at all (between a pause and the next resume), the footer is blanked
        // with FooterInfo.NONE instead of keeping stale actions.
        BBaseFragment bBaseFragment = getFocusFragment();
        
        if (bBaseFragment != null) {
            LOG.v("refreshFooter", reason, bBaseFragment.getClass());
            mBFooterView.setFooterInfo(bBaseFragment.getFooterInfo(), animate);
        } else {
            LOG.w("refreshFooter", reason, "no fragment found");
            mBFooterView.setFooterInfo(BFooterView.FooterInfo.NONE, animate);
        }
    }
    
    /**
     * Clears every pushed fragment, leaving only the base page; the pop is queued, not immediate,
     * so the stack count is still non-zero until the pop runs.
     */
    @Override
    public void popAllFragments() {
        LOG.i("popAllFragments");
        try {
            // POP_BACK_STACK_INCLUSIVE with a null name removes every entry; the
            // IllegalStateException thrown after state is saved is caught and logged.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException e) {
            LOG.e("popAllFragments IllegalStateException", e);
            e.printStackTrace();
        }
    }
    
    /**
     * Used after a workout stops and by other callers; it replaces whatever was pushed with the
     * details of one workout.
     */
    @Override
    public void showWorkoutDetailsFragment(int workoutNum) {
        LOG.i("showWorkoutDetailsFragment", workoutNum);
        popAllFragments();
        // checkDup is off so details of a different workout replace a details page that is already
        // showing, where the class-only check would drop them.
        pushFragment(BWorkoutDetailsFragment.create(workoutNum), false);
    }
    
    @Override
    public void showWorkoutPage() {
    	LOG.i("showWorkoutPage");
    	showBasePage(BasePageType.WORKOUT);
    }
    
    public void showSettingsPage() {
    	LOG.i("showSettingsPage");
    	showBasePage(BasePageType.SETTINGS);
    }
    
    /**
     * Discovery always starts from the base page, with any pushed pages cleared first.
     */
    @Override
    public void showDiscoveryPage() {
        LOG.i("showDiscoveryPage");
        popAllFragments();
        pushFragment(new BDiscoveryFragmentHold());
    }

    @Override
    public void showManualZeroPage(int sensorId) {
        LOG.i("showManualZeroPage", sensorId);
        pushFragment(BManualZeroFragment.create(sensorId));
    }

    @Override
    public void showSpinDownPage(int sensorId, boolean autoStartWorkout) {
        LOG.i("showSpinDownPage", sensorId, autoStartWorkout);
        pushFragment(BSpindownFragment.newInstance(sensorId, autoStartWorkout));
    }
    
    @Override
    public void showSensorInfoPage(int sensorId) {
        LOG.i("showSensorInfoPage", sensorId);
        pushFragment(BSensorInfoFragment.newInstance(sensorId));
    }
    
    
    /**
     * Also reached through the test-mode listener when test mode is requested.
     */
    public void showTestModePage() {
        LOG.i("showTestModePage");
        pushFragment(BTestModeFragment.newInstance());
    }
    
    public void showCompliancePage() {
    	LOG.i("showCompliancePage");
        pushFragment(new BComplianceFragment());
    }
    
    /**
     * Undoes testModeOn: the root layout becomes transparent and each direct child is made
     * VISIBLE, whatever its visibility was before.
     */
    public void testModeOff() {
        LOG.i("testModeOff");
        ViewGroup vg = (ViewGroup) findViewById(R.id.ha_layout);
        vg.setBackgroundColor(Color.TRANSPARENT);
        
        int count = vg.getChildCount();
        for (int ii = 0; ii < count; ii++) {
            vg.getChildAt(ii).setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Hides every direct child of the root layout with INVISIBLE, so layout sizes stay the same,
     * and fills the screen with the given colour.
     */
    public void testModeOn(int backgroundColor) {
        LOG.i("testModeOn", backgroundColor);
        ViewGroup vg = (ViewGroup) findViewById(R.id.ha_layout);
        vg.setBackgroundColor(backgroundColor);
        int count = vg.getChildCount();
        for (int ii = 0; ii < count; ii++) {
            vg.getChildAt(ii).setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Chooses the base page type but does not show it; onResume calls showBasePage, so the first
     * fragment appears only then.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        LOG.i("onCreate");
        
        super.onCreate(savedInstanceState);
        
        // getLayoutId can be overridden, but the ids looked up below must exist in whatever layout
        // it returns.
        setContentView(getLayoutId());

        mBFooterView = (BFooterView) findViewById(R.id.ha_footer);
        
        mNotifView = findViewById(R.id.ha_notif);

        mContentView = findViewById(R.id.ha_content);
        
        // Held for the activity's lifetime and released in onDestroy.
        BPowerWakeLock.acquire(this);
        
        // Priority order: an incomplete first run wins over recovery, and recovery wins over the
        // normal workout page.
        int firstRunState = BACfgManager.get().getFirstRunState();
        
        if (!BoltCfg.BFirstRunState.isComplete(firstRunState)) {
            LOG.i("onCreate first run detected");
            mCurrentPageType = BasePageType.FIRST_RUN;
        } else if (com.ralrevio.support.stdworkout.StdSessionManager.get().isRecovering()) {
            mCurrentPageType = BasePageType.RECOVERING;
        } else {
            mCurrentPageType = BasePageType.WORKOUT;
        }
        
        // Registers this activity with two singletons; onDestroy unregisters both with null, so
        // they never keep a destroyed activity.
        BBacklightManager.get().setActivity(this);
        
        BNotifManager.get().setActivity(this);
        
        // The notification fragment is added once, under NOTIF_FRAG, and is not on the back stack,
        // so popAllFragments never removes it.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.ha_notif, BNotifFragment.newInstance(), NOTIF_FRAG);
        transaction.setCustomAnimations(0, 0);
        transaction.commit();
        
        // The overlay starts hidden; checkShowHideNotif decides later whether to show it.
        mNotifView.setVisibility(View.GONE);
        
        String manufacturer = Build.MANUFACTURER.trim();
        // Launches the emulator activity only when the manufacturer reads motorola or unknown,
        // ignoring case, and not from the emulator activity itself (it runs this onCreate too).
        if (!(this instanceof BEmulatorActivity) && (manufacturer.equalsIgnoreCase("motorola") || manufacturer.equalsIgnoreCase("unknown"))) {
        	BEmulatorActivity.launch(this);
        }
 
    }
    
    /**
     * Releases in reverse what onCreate set up.
     */
    @Override
    protected void onDestroy() {
        LOG.i("onDestroy");
        super.onDestroy();
        
        BBacklightManager.get().setActivity(null);
        BNotifManager.get().setActivity(null);
        BPowerWakeLock.release();
    }
    
    @Override
    protected void onPause() {
        LOG.e("onPause");
        super.onPause();
    }
    
    /**
     * Each poll checks the notification state without forcing, refreshes the focused views and
     * watches for a locale change.
     */
    @Override
    protected void onPoll() {
    	// Non-forced, so the overlay is only re-laid out when the notification manager's dialog
    	// state differs from the cached one.
    	checkShowHideNotif(false);
        
        if (mContentFragment != null) {
            mContentFragment.refreshView("home-poll");
        }
        
        // The overlay refreshes separately, since mContentFragment never holds the notification
        // fragment.
        if (isNotifVisible()) {
            getNotifFragment().refreshView("home-poll");
        }
        
        Locale locale = getResources().getConfiguration().locale;
        
        // Skipped on the first poll, when no earlier locale was recorded, so a first-time value is
        // never treated as a change.
        if (mLocale != null) {
            if (!mLocale.equals(locale)) {
                LOG.i("onPoll locale changed", locale);
                
                getNotifFragment().refreshView("LocaleChanged");
                if (mContentFragment != null) {
                    mContentFragment.refreshView("LocaleChanged");
                }
                refreshFooter(true, "LocaleChanged");
            }
        }
        
        // Recorded after the comparison so the next poll compares against this one.
        mLocale = locale;
    }
    
    /**
     * Every resume rebuilds the base page of the current type, which also pops anything that was
     * pushed before the activity left the foreground.
     */
    @Override
    protected void onResume() {
        LOG.i("onResume");
        
        super.onResume();
        
        showBasePage(mCurrentPageType);
    }
    
    /**
     * Every listener started here is stopped in onStop, so none keeps calling into a stopped
     * activity.
     */
    @Override
    protected void onStart() {
    	LOG.i("onStart");
    	super.onStart();
    	mBWifiManagerListener.start(this);
    	mStdSensorManagerListener.start(this);
    	mStdSessionManagerListener.start(this);
    	mBButtonListener.start(this);
    	mBNotifManagerListener.start(this);
    	mBRouteManagerListener.start(this);
    	mBDisplayCfgManagerListener.start(this);
    	mBTestModeManagerListener.start(this);
    	mBBtleManagerListener.start(this);
    	mStdKickrManagerListener.start(this);
    	mTestReceiver.start(this);
    	mStdSegmentManagerListener.start(this);
    	mBNotif_LowBatteryListener.start(this);
    	mBCfgManagerListener.start(this);
    	mStdPlanManagerListener.start(this);
    	
		// HockeySDK throws on any id but 32 hex digits, such as this placeholder: crash reporting
		// stays off until a real id is set.
		final String hockeyAppId = "YOUR_HOCKEYAPP_APP_ID";
		if (hockeyAppId.matches("[0-9a-fA-F]{32}")) CrashManager.initialize(this, hockeyAppId, new CrashManagerListener() {});
    }
    
    /**
     * Stops the same listeners onStart started; a listener added to one list must be added to the
     * other.
     */
    @Override
    protected void onStop() {
        LOG.e("onStop");
        super.onStop();
        
        mBWifiManagerListener.stop();
        mStdSensorManagerListener.stop();
        mStdSessionManagerListener.stop();
        mBButtonListener.stop();
        mBNotifManagerListener.stop();
        mBRouteManagerListener.stop();
        mBDisplayCfgManagerListener.stop();
        mBTestModeManagerListener.stop();
        mBBtleManagerListener.stop();
        mStdKickrManagerListener.stop();
        mTestReceiver.stop();
        mStdSegmentManagerListener.stop();
        mBNotif_LowBatteryListener.stop();
        mBCfgManagerListener.stop();
        mStdPlanManagerListener.stop();
    }
    
    /**
     * The overlay takes priority: while visible it receives button presses and supplies the
     * footer, otherwise the content fragment does, which may be null.
     */
    @Nullable
    private BBaseFragment getFocusFragment() {
        if (isNotifVisible()) {
            return getNotifFragment();
        }
        
        return mContentFragment;
    }

    /**
     * Cast of the tag lookup; it is non-null only because onCreate added the fragment under
     * NOTIF_FRAG.
     */
    @NonNull
    private BNotifFragment getNotifFragment() {
        return (BNotifFragment) getFragmentManager().findFragmentByTag(NOTIF_FRAG);
    }

    /**
     * Builds the list of workout pages enabled right now from live state, so the same page id can
     * be present on one call and absent on the next.
     */
    @NonNull
    private ReadOnlyArray<CruxDisplayPage> getPages() {
        StdSessionWorkout stdSessionWorkout = StdSessionManager.get().getLiveWorkout();
        
        boolean liveWorkout = stdSessionWorkout != null;
        boolean liveKickr = StdKickrManager.get().isKickrPresent();
        // Lap page content is only offered once the live workout has more than one lap.
        boolean lapPresent = liveWorkout && stdSessionWorkout.getLapCount() > 1;
        boolean routeSelected = StdRouteManager.get().getSelectedRoute() != null;
        boolean segmentsCfgEnabled = BACfgManager.get().isSegmentsEnabledRaw();
        boolean segmentsProviderFound = StdSegmentManager.get().getStdSegmentSyncManager().hasAllowedProvider();

        // True when any sensor matching PAIRED_PIONEER_PM is paired, which passes the pioneer flag
        // to the page config.
        boolean pioneer = StdSensorManager.get().getSensors(PAIRED_PIONEER_PM).isNotEmpty();
        
        boolean climbPageEnabled = true;
        boolean mapPageEnabled = true;
        // The segment page needs both the raw configuration flag and a permitted segment provider;
        // either one missing disables it.
        boolean segmentPageEnabled = segmentsCfgEnabled && segmentsProviderFound;
        
        // During a live workout with a KICKR present and no selected route, the map, climb and
        // segment pages are turned off.
        if (liveWorkout && liveKickr && !routeSelected) {
            mapPageEnabled = climbPageEnabled = segmentPageEnabled = false;
        }

        // The planned-workout page exists only while a plan is selected.
        boolean plannedWorkoutPageEnabled = StdPlanManager.get().getSelectedPlan() != null;
        
        BADisplayCfgManager datm = BADisplayCfgManager.get();
        CruxDisplayCfg pageCfg = datm.getCruxDisplayCfg();
        // All of the flags above go to the display config, which decides the page list and its
        // order.
        ReadOnlyArray<CruxDisplayPage> pages = pageCfg.getPages(liveKickr, lapPresent, climbPageEnabled, mapPageEnabled, segmentPageEnabled,
        		plannedWorkoutPageEnabled, pioneer);
        
        return pages;
    }
    
    /**
     * Sensors of the WAHOO_KICKR_SNAP product type that are connected now; START consults it
     * before starting a workout.
     */
    @NonNull
    private static final StdSensorQuery CONNECTED_SNAPS = new StdSensorQuery().only(ProductType.WAHOO_KICKR_SNAP).onlyConnected();

    /**
     * Sensors of the PIONEER_PM product type paired to the default profile; getPages passes
     * whether any exist.
     */
    @NonNull
    private static final StdSensorQuery PAIRED_PIONEER_PM = new StdSensorQuery().onlyPairedToDefaultProfile().only(ProductType.PIONEER_PM);
    
    /**
     * Maps a physical button to an action: CENTER, LEFT and RIGHT run the matching footer slot,
     * while UP and DOWN go straight to the focused fragment.
     */
    private void onButtonPress(@NonNull BButtonListener.BButtonPosition position) {
        LOG.i("onButtonPress", position);
        
        if (mBFooterView == null) {
            LOG.e("onButtonPress no footer");
            return;
        }
        
        // The footer slot is read at press time, so the action follows whatever the footer
        // currently shows, including the overlay's footer.
        switch (position) {
            case CENTER:
                onFooterAction(mBFooterView.getFooterInfo().getCenter());
                break;
            case DOWN:
                BBaseFragment downF = getFocusFragment();
                if (downF != null) {
                    downF.onDownButtonPressed();
                } else {
                    LOG.e("onButtonPress no fragment found");
                }
                break;
            case LEFT:
                onFooterAction(mBFooterView.getFooterInfo().getLeft());
                break;
            // Power presses are filtered out before this method, so arriving here with POWER is
            // reported as an assertion.
            case POWER:
                Logger.assert_(position);
                break;
            case RIGHT:
                onFooterAction(mBFooterView.getFooterInfo().getRight());
                break;
            case UP:
                BBaseFragment upF = getFocusFragment();
                if (upF != null) {
                    upF.onUpButtonPressed();
                } else {
                    LOG.e("onButtonPress", position, "no fragment found");
                }
                
                break;
            default:
                Logger.assert_(position);
                break;
        }
    }
    
    /**
     * The focused fragment gets first refusal; only when it returns false, or nothing has focus,
     * does the shared table below run. Returns false only for actions missing from the table.
     */
    private boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
        boolean ok = false;
        
        BBaseFragment bBaseFragment = getFocusFragment();
        if (bBaseFragment != null) {
            ok = bBaseFragment.onFooterAction(footerAction);
            if (ok) {
                return true;
            }
        } else {
            LOG.e("onFooterAction no focus fragment found", footerAction);
        }
        
        // Each listed case sets ok true even when it does nothing, as with NONE and
        // NOTIF_REMOTE_MORE, so only unlisted actions log as not handled.
        switch (footerAction) {
            case BACK:
                popFragment();
                ok = true;
                break;
            case BACK_TO_BASE:
                popAllFragments();
                ok = true;
                break;
            case FREE_SPACE_MORE:
            	pushFragment(new BFreeSpaceFragment());
            	ok = true;
            	break;
            case LAP:
                com.ralrevio.support.stdworkout.StdSessionManager.get().lap();
                ok = true;
                break;
            case NONE:
            	ok = true;
            	break;
            case NOTIF_REMOTE_MORE:
            	ok = true;
            	break;
            case PAGE:
                showNextWorkoutPage();
                ok = true;
                break;
            case PAUSE:
                com.ralrevio.support.stdworkout.StdSessionManager.get().pauseWorkout();
                ok = true;
                break;
            case PUSH_DEBUG_MENU:
                pushFragment(BDebugFragment.newInstance());
                ok = true;
                break;
            // Finds the most recent workout for this device's app token and pushes its details;
            // the duplicate check applies, so an existing details page stays.
            case PUSH_HISTORY:
                StdPeriodDao dao = StdPeriodDao.queryMostRecentWorkout(StdDeviceIdManager.get().getAppToken(), false);
                if (dao != null) {
                    pushFragment(BWorkoutDetailsFragment.create(dao.getWorkoutId()));
                    ok = true;
                } else {
                    LOG.e("onFooterAction", footerAction, "queryLastWorkout FAILED");
                    // Still counted as handled so a missing workout does not also log as an
                    // unhandled action.
                    ok = true;
                }
                break;
            case PUSH_HISTORY_TOTALS:
            	pushFragment(BWeeklyTotalsFragment.create());
            	ok = true;
            	break;
            case PUSH_MAP_MENU:
                pushFragment(BMapMenuFragment.newInstance());
                ok = true;
                break;
            case PUSH_QR_PAGE:
                pushFragment(new BQRCodeFragment());
                ok = true;
                break;
            case PUSH_ROUTES_MENU:
                if (BRouteManager.get().hasSelectedRoute()) {
                    pushFragment(BSelectedRouteFragment.newInstance());
                } else {
                    pushFragment(BRouteMenuFragment.newInstance());
                }
                
                ok = true;
                break;
            case PUSH_SYSINFO_MENU:
                pushFragment(new BSysInfoFragment());
                ok = true;
                break;
            case RESUME:
                com.ralrevio.support.stdworkout.StdSessionManager.get().resumeWorkout();
                ok = true;
                break;
            case SENSOR_UPGRADE_MORE:
            	pushFragment(new BSensorUpgradeMoreFragment());
            	ok = true;
            	break;
            // If a device matching CONNECTED_SNAPS is connected, the first one gets a
            // spindown-required notification and the workout is not started; without one the
            // workout starts at once.
            case START:
                StdSensor connectedSnap = StdSensorManager.get().getSensors(CONNECTED_SNAPS).getFirst();
                if (connectedSnap != null) {
                    BNotifManager.get().notifySpindownRequired(connectedSnap);
                } else {
                    com.ralrevio.support.stdworkout.StdSessionManager.get().startWorkout();
                }
                ok = true;
                break;
            // The stop itself is requested through the notification manager; with no live workout
            // the press is only logged.
            case STOP:
                if (com.ralrevio.support.stdworkout.StdSessionManager.get().isLive()) {
                    BNotifManager.get().requestStopWorkout();
                } else {
                    LOG.e("onFooterAction no live workout found", footerAction);
                }
                ok = true;
                break;
            // Both mute cases refresh the footer immediately, since the footer shows the opposite
            // action.
            case SEGMENTS_MUTE:
            	BACfgManager.get().setSegmentsMuted(true);
            	refreshFooter("segments mute");
            	ok = true;
            	break;
            case SEGMENTS_UNMUTE:
            	BACfgManager.get().setSegmentsMuted(false);
            	refreshFooter("segments un-mute");
            	ok = true;
            	break;
             default:
                break;
        }
        
        if (!ok) {
            LOG.e("onFooterAction not handled", footerAction);
        }
        
        return ok;
    }

    /**
     * Resets the content area to one base page: every pushed fragment is popped, then the base
     * fragment replaces the content without a back-stack entry, so nothing can pop it.
     */
    private void showBasePage(@NonNull BasePageType pageType) {
    	LOG.i("showBasePage", pageType);
    	
        // Queued before the replace below, so both run in that order once the FragmentManager
        // executes them.
        popAllFragments();
        
        Fragment fragment = null;

        switch (pageType) {
            case FIRST_RUN:
                fragment = BFirstRunFragments.createFirstRunFragment(false);
                break;
            case RECOVERING:
                fragment = BRecoveringFragment.create();
                break;
            case WORKOUT:
                // The page list is rebuilt on every call, so a page that is now disabled cannot be
                // shown.
                ReadOnlyArray<CruxDisplayPage> pages = getPages();
                
                if (!pages.isEmpty()) {
                	CruxDisplayPage page = null;
                    int index = -1;
                    
                    int count = pages.size();
                    // Linear search by id. For example, page ids [3, 7, 9] with mCurrentPageId 7
                    // give index 1.
                    for (int ii = 0; ii < count; ii++) {
                    	CruxDisplayPage p = pages.getNonNull(ii);
                        int pageId = p.getId();
                        if (pageId == mCurrentPageId) {
                            index = ii;
                            break;
                        }
                    }
                    
                    if (index >= 0) {
                        LOG.i("showBasePage workout page", mCurrentPageId,  "found");
                        page = pages.getNonNull(index);
                    } else {
                        // With ids [3, 7, 9] and mCurrentPageId 5 (or the initial 0 when no page
                        // has that id), index becomes 0 and page 3 is shown.
                        LOG.e("showBasePage workout page", mCurrentPageId,  "not found, using page 0");
                        page = pages.getNonNull(0);
                        index = 0;
                    }
                    
                    fragment = createWorkoutFragment(page);
                    
                    // Update mCurrentPageId
                    mCurrentPageId = page.getId();
                    
                    // The position in the enabled list, not the page id, goes to the notification
                    // manager.
                    BNotifManager.get().notifyPageIndex(index);
                } else {
                	LOG.e("showBasePage no enabled pages found, using settings");
                	fragment = new BSettingsFragment();
                }
                
                break;
            // Skips the rebuild when settings is already the content, so mCurrentPageType is left
            // unchanged in that case.
            case SETTINGS:
            	if (mContentFragment instanceof BSettingsFragment) {
            		LOG.w("showBasePage settings already visible");
            		fragment = null;
            	} else {
            		fragment = new BSettingsFragment();
            	}

                break;
            default:
                break;
        }
        
        // mCurrentPageType changes only when a fragment was actually placed; the FIRST_RUN,
        // RECOVERING and WORKOUT cases always produce one.
        if (fragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.ha_content, fragment, null);
            transaction.setCustomAnimations(0,0);
            transaction.commit();
            mCurrentPageType = pageType;
        }
    }
    
    /**
     * Id of the workout page to show next; it may name a page that is not enabled, which
     * showBasePage handles by falling back to the first enabled page.
     */
    private int mCurrentPageId = 0;
    
    /**
     * PAGE footer action: returns from an automatic segment switch if one is pending, otherwise
     * advances to the next enabled page and wraps around.
     */
    @Override
    public void showNextWorkoutPage() {
        LOG.i("showNextWorkoutPage");
        
        ReadOnlyArray<CruxDisplayPage> pages = getPages();
        
        // A pending automatic switch takes priority, so the first PAGE press after a segment
        // started goes back to the page the rider was on.
        if (mAutoSegmentPagePreviousPageId == null ) {
        	LOG.i("showNextWorkoutPage finding next page id");
        	int count = pages.size();
        	
        	for (int ii = 0; ii < count; ii++) {
        		CruxDisplayPage page = pages.getNonNull(ii);
        		int pageId = page.getId();
        		if (pageId == mCurrentPageId) {
        			// Wraps around: with ids [3, 7, 9] and current 9, (2 + 1) % 3 = 0 selects 3.
        			// An empty list skips the loop, so there is no modulo by zero; a current id
        			// missing from the list is left as it is, and showBasePage then shows index 0.
        			int nextIndex = (ii + 1) % count;
                    page = pages.getNonNull(nextIndex);
        			mCurrentPageId = page.getId();
        			break;
        		}
        	}
        } else {
        	LOG.i("showNextWorkoutPage going back to previous page before auto-segment-page");
        	mCurrentPageId = mAutoSegmentPagePreviousPageId;
        	mAutoSegmentPagePreviousPageId = null;
        }
        
        showBasePage(BasePageType.WORKOUT);
    }

    /**
     * Page id that was showing before a segment start switched to the SEGMENT page; null when no
     * automatic switch is pending.
     */
    @Nullable
    private Integer mAutoSegmentPagePreviousPageId = null;

    /**
     * Switches to the configured SEGMENT page and remembers the page it replaced so the switch can
     * be undone later.
     */
    private void autoShowSegmentsWorkoutPage() {
    	BADisplayCfgManager datm = BADisplayCfgManager.get();
        CruxDisplayCfg pageCfg = datm.getCruxDisplayCfg();
        
        CruxDisplayPage page = pageCfg.getPage(CruxDisplayPageType.SEGMENT);
        if (page != null) {
        	// The old id is saved only when the page actually changes, so a second segment
        	// starting while already on SEGMENT does not overwrite it with the segment page's own
        	// id.
        	if (mCurrentPageId != page.getId()) {
        		LOG.i("autoShowSegmentsWorkoutPage page changed to SEGMENT save mCurrentPageId=", mCurrentPageId);
        		mAutoSegmentPagePreviousPageId = mCurrentPageId;
        		mCurrentPageId = page.getId();
        	} else {
        		LOG.i("autoShowSegmentsWorkoutPage page already SEGMENT");
        	}
        } else {
        	LOG.e("autoShowSegmentsWorkoutPage SEGMENT page not found in page cfg");
        }
        
        checkRefreshWorkoutPage();
    }
    
    /**
     * Restores the saved page only once no segment is live, then refreshes either way.
     */
    private void checkAutoHideSegmentsWorkoutPage() {
    	LOG.i("autoHideSegmentsWorkoutPage", mAutoSegmentPagePreviousPageId);

    	// With two overlapping segments, completing the first leaves a count of 1, so the segment
    	// page stays until the second ends.
    	if (StdSegmentManager.get().getLiveSegmentCount() == 0) {
    		if (mAutoSegmentPagePreviousPageId != null) {
    			mCurrentPageId = mAutoSegmentPagePreviousPageId;
    			mAutoSegmentPagePreviousPageId = null;
    		}
    	}
    	
    	checkRefreshWorkoutPage();
    }

    /**
     * Maps a display page type to the fragment that renders it; the fragment gets the page id
     * except for the KICKR and MAP types, whose factories take none.
     */
    @NonNull
    private static Fragment createWorkoutFragment(@NonNull CruxDisplayPage page) {
    	int pageId = page.getId();
    	CruxDisplayPageType pageType = page.getPageType();
    	switch (pageType) {
		case CLIMB:
			return BClimbFragment.create(pageId);
		case ELEMNT_PEDAL_MONITOR:
			return BPedalMonitorFragment.create(pageId);
			
		case KICKR:
			return BKickrFragment.create();
		case SEGMENT:
			return BSegmentFragment.newInstance(pageId);
		case PLANNED_WORKOUT:
			return BPlanLiveFragment.create(pageId);
		case MAP:
			return new BMapFragment();
			
		// Four data-field page types share the zoom fragment, which renders them by page id.
		case GRAPH:
		case WORKOUT:
		case LAP:
		case ZOOM:
			return BZoomFragment.newInstance(pageId);
		
		// These MINI and RNNR types are not expected here; each is logged and still gets a zoom
		// fragment so the screen is never empty.
		case MINI_WORKOUT:
		case MINI_LAP:
		case MINI_CADENCE:
		case MINI_HEARTRATE:
		case MINI_CALORIES:
		case MINI_CUSTOM:

		case RNNR_WORKOUT:
		case RNNR_CADENCE:
		case RNNR_LAP:
		case RNNR_CUSTOM:
		case RNNR_CLIMB:
		case RNNR_HEARTRATE:
		case RNNR_POWER:
			LOG.e("createWorkoutFragment unexpected pageType", pageType);
			return BZoomFragment.newInstance(pageId);
			
		// A type with no case is passed to Hockey.assert_ and still falls back to a zoom fragment.
		default:
			Hockey.assert_(pageType);
			return BZoomFragment.newInstance(pageId);
    	}
    }
    
    /**
     * Posted so the check runs after the current message finishes; forced because the dialog state
     * may not have changed even though the top offset did.
     */
    public void notifyNotifTopPxChanged() {
        LOG.i("notifyNotifTopPxChanged");
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                LOG.i("notifyNotifTopPxChanged checkShowHideNotif");
                checkShowHideNotif(true);
            }
        });
    }

    /**
     * Last dialog state applied to the overlay. It starts at 2, so a first non-forced check that
     * reads 2 counts as no change and returns early.
     */
    private int mBNotifDlgState = 2;
    
    /**
     * Shows, resizes or hides the overlay from the notification manager's dialog state; force
     * re-applies the layout even when the state matches the cached one.
     */
    private void checkShowHideNotif(boolean force) {
        BBaseFragment bBaseFragment = mContentFragment;
        // Returns before updating the cached state, so the next poll tries again once a content
        // fragment is resumed.
        if (bBaseFragment == null) {
            LOG.e("checkShowHideNotif mContentFragment null");
            return;
        }
        
        int bNotifDlgState = BNotifManager.get().getBNotifDlgState();
        
        // Non-forced polls do nothing while the state is unchanged, which keeps each poll from
        // re-laying out the overlay.
        if (!force && mBNotifDlgState == bNotifDlgState) {
            return;
        }
        
        // Cached only once the check has got this far, so later polls compare against what is
        // actually applied.
        mBNotifDlgState = bNotifDlgState;
        
        int topPx = -1;
        
        // State 0 shows the notif over the whole content, state 1 from the fragment's notif top, any other hides it
        switch (bNotifDlgState) {
            case 0:
                topPx = 0;
                break;
            case 1:
                topPx = mContentFragment.getNotifTopPx();
                break;
            default:
                break;
        }
        
        // A topPx of -1 from the default case means hide; zero or more gives the overlay's top
        // edge inside the content view.
        if (topPx >= 0) {
            LOG.i("checkShowHideNotif showing notif topPx", topPx);
            
            mNotifView.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams lp = mNotifView.getLayoutParams();
            // Height counts from topPx to the bottom of the content. For example, content 400 px
            // tall with topPx 150 gives an overlay 250 px tall; state 0 gives the full 400 px.
            lp.height = mContentView.getHeight() - topPx;
            
            BNotifFragment notifFragment = getNotifFragment();
            notifFragment.refreshView("show-notif");
            BFooterView.FooterInfo footerInfo = notifFragment.getFooterInfo();
            // The footer switches to the overlay's actions while it is shown, matching
            // getFocusFragment.
            mBFooterView.setFooterInfo(footerInfo);
            
            mNotifView.setLayoutParams(lp);
            
            // Broadcast on every show, including a forced re-show while already visible.
            Listener.notifyNotificationShown(this);
        } else {
            LOG.i("checkShowHideNotif hiding notif");
            // Hiding returns the footer to the content fragment's actions.
            mNotifView.setVisibility(View.GONE);
            mBFooterView.setFooterInfo(mContentFragment.getFooterInfo());
        }
        
        mContentFragment.refreshView("show-notif");   
    }
    
    /**
     * Rebuilds the workout base page only when it is the current base page and nothing is pushed,
     * so manager events never tear down a menu or detail page the rider opened.
     */
    private void checkRefreshWorkoutPage() {
    	if (!mCurrentPageType.isWorkout()) {
    		LOG.w("checkRefreshWorkoutPage FAILED. CurrentPageType=" + mCurrentPageType);
        } else if (getFragmentManager().getBackStackEntryCount() != 0) {
        	LOG.w("checkRefreshWorkoutPage FAILED. The stack is not empty");
        } else {
        	LOG.i("checkRefreshWorkoutPage showing", mCurrentPageType);
        	showBasePage(mCurrentPageType);
        }
    }
    
    /**
     * Closes the QR code page once a companion device connects, returning to the workout base page
     * whatever the base page was before.
     */
    @NonNull
    private final BBtleManager.Listener mBBtleManagerListener = new BBtleManager.Listener() {
        @Override
        protected void onCompanionConnected(BluetoothDevice device) {
            if (mContentFragment instanceof BQRCodeFragment) {
                LOG.i("onCompanionConnected while BQRCodeFragment visible, closing");
                showBasePage(BasePageType.WORKOUT);
            }
        }
    };

    /**
     * Routes raw button events: ordinary buttons act on DOWN, UP and DOWN repeat while held, and
     * the power button acts on PRESS.
     */
    @NonNull
    private final BButtonListener mBButtonListener = new BButtonListener(true) {
        @Override
        protected void onButtonEvent(@NonNull BButtonListener.BButtonPosition position, @NonNull BButtonListener.BButtonAction action) {
            LOG.d("<< BButtonListener onButtonEvent", position, action);
            switch (action) {
                // Acting on DOWN gives an immediate response; power is excluded here and handled
                // on PRESS below.
                case DOWN:
                    if (!position.isPower()) {
                        onButtonPress(position);
                    }
                    
                    break;
                // Holding UP or DOWN repeats the press so lists scroll, while LEFT and RIGHT
                // repeat only on the PLAN_GOTO_INTERVAL page.
                case LONG_PRESS:
                case LONG_PRESS_CONTINUE:
                	switch (position) {
					case UP:
					case DOWN:
						onButtonPress(position);
						break;
					case LEFT:
					case RIGHT:
						// LEFT and RIGHT fall through into the CENTER case, which only breaks.
						if (getCurrentBPageType() == BPageDefn.BPageType.PLAN_GOTO_INTERVAL) {
							onButtonPress(position);
						}
					case CENTER:
					case POWER:
					default:
						break;
                	}
                    break;
                // Power toggles between the settings and workout base pages after clearing pushed
                // pages; on the first-run or recovering pages it only clears the stack.
                case PRESS:
                    if (position.isPower()) {
                        popAllFragments();
                        if (mCurrentPageType.isSettings()) {
                            showBasePage(BasePageType.WORKOUT);
                        } else if (mCurrentPageType.isWorkout()) {
                            showBasePage(BasePageType.SETTINGS);
                        } else if (mCurrentPageType.isFirstRun()) {
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The page list depends on the display config, so any change rebuilds the workout page when
     * that is allowed.
     */
    @NonNull
    private final BADisplayCfgManager.Listener mBDisplayCfgManagerListener = new BADisplayCfgManager.Listener() {
        @Override
        protected void onDisplayCfgChanged() {
            LOG.i("<< BADisplayCfgManager onDisplayCfgChanged");
            checkRefreshWorkoutPage();
        }
    };

    /**
     * Reacts only to SEGMENTS_ENABLED, the one configuration value getPages reads here.
     */
    @NonNull
    private final BCfgManager.Listener mBCfgManagerListener = new BCfgManager.Listener() {
        @Override
        protected void onBoltCfgChanged(@Nullable String boltId, int profileId, @NonNull BoltCfg.BBoltCfg cfg, String intentTag) {
            switch (cfg) {
				case SEGMENTS_ENABLED:
		            LOG.v("<< BADisplayCfgManager onBoltCfgChanged", boltId, profileId, cfg);
		            checkRefreshWorkoutPage();
					break;
				default:
					break;
            }
        }
    };

    /**
     * Jumps to the KICKR page when a KICKR appears and refreshes on any presence change, since
     * getPages enables pages differently with one present.
     */
    @NonNull
    private final StdKickrManager.Listener mStdKickrManagerListener = new StdKickrManager.Listener() {
        @Override
        protected void onKickrPresenceChanged(boolean present) {
        	// Uses the focused fragment's page type, so while the overlay is visible its type is
        	// what gets compared.
        	BPageDefn.BPageType bPageType = getCurrentBPageType();
        	if (bPageType == BPageDefn.BPageType.PLAN_LIVE) {
        		// Ignore Kickr changes
        		LOG.i("<< StdKickrManager onKickrPresenceChanged", present, "ignoring on", bPageType);
        		return;
        	}
        	
            LOG.i("<< StdKickrManager onKickrPresenceChanged", present);
            
            // When the KICKR leaves, mCurrentPageId is kept; if that page is no longer enabled,
            // showBasePage falls back to the first enabled page.
            if (present) {
                // Kickr connected, make sure we're on the Kickr page
                BADisplayCfgManager datm = BADisplayCfgManager.get();
                CruxDisplayCfg pageCfg = datm.getCruxDisplayCfg();
                CruxDisplayPage page = pageCfg.getPage(CruxDisplayPageType.KICKR);
                if (page != null) {
                    LOG.i("onKickrPresenceChanged page changed to KICKR page");
                    mCurrentPageId = page.getId();
                } else {
                    LOG.e("onKickrPresenceChanged KICKR page not found in page cfg");
                }
            }
            
            checkRefreshWorkoutPage();
        }
    };

    /**
     * Offers today's plan once per activity instance, and rebuilds the workout page when the
     * selected plan changes.
     */
    @NonNull
    private final StdPlanManager.Listener mStdPlanManagerListener = new StdPlanManager.Listener() {
    	
		// Belongs to this listener instance, so the check runs at most once per activity instance,
		// not once per calendar day.
		boolean todaysChecked = false;
		
		@Override
		protected void onPlansListLoaded() {
			if (todaysChecked) {
				LOG.v("<< StdPlanManager onPlansListLoaded already checked");
				return;
			}
			
			// Set before the recovery check, so a plans list loaded during recovery suppresses the
			// offer for the rest of this instance.
			todaysChecked = true;
			
			if (StdSessionManager.get().isRecovering()) {
				LOG.w("<< StdPlanManager onPlansListLoaded don't show todays plan, recovering");
				return;
			}

			// Plans between the previous and the next midnight count as today's; only the first
			// one returned is considered.
			long prevMidnight = TimeInstant.prevMidnight().asMs();
			long nextMidnight = TimeInstant.nextMidnight().asMs();
			
			StdPlanManager manager = StdPlanManager.get();
			
			ReadOnlyArray<CruxPlan> plans = new ReadOnlyArray<>(manager.getPlans(prevMidnight, nextMidnight));
			CruxPlan plan = plans.getFirst();
			
			if (plan == null) {
				LOG.v("<< StdPlanManager onPlansListLoaded nothing planned for today");
	    	} else if (manager.hasPlanBeenRunToday(plan.getCruxPlanId())) {
    			LOG.v("<< StdPlanManager onPlansListLoaded plan has already been popped up", plan);
	    	} else {
	    		LOG.v("<< StdPlanManager onPlansListLoaded todays plan", plan);
	    		showPlanDetailsFragment(plan, true);
	    	}

		}
		
		@Override
		protected void onSelectedPlanChanged() {
			LOG.v("<< StdPlanManager onSelectedPlanChanged");
			checkRefreshWorkoutPage();
		}
    };
     
    /**
     * Route selection and KICKR navigation both feed the enabled pages, so each change asks for a
     * workout page rebuild.
     */
    @NonNull
    private final BRouteManager.Listener mBRouteManagerListener = new BRouteManager.Listener() {

        @Override
        protected void onKickrNavigationChanged(boolean enabled) {
            LOG.i("<< BRouteManager onKickrNavigationChanged", enabled);
            checkRefreshWorkoutPage();
        }

        @Override
        protected void onSelectedRouteChanged() {
            LOG.i("<< BRouteManager onSelectedRouteChanged");
            checkRefreshWorkoutPage();
        }
    };

    /**
     * Segment start may switch to the segment page automatically; completion and cancellation may
     * switch back.
     */
    @NonNull
    private final StdSegmentManager.Listener mStdSegmentManagerListener = new StdSegmentManager.Listener() {
    	@Override
    	protected void onSegmentStarted(@NonNull StdSegmentId segmentId) {
    		// The auto page change is a user setting read on each start, so changing it takes
    		// effect for the next segment.
    		if (BACfgManager.get().isSegmentsAutoPageChangeEnabled()) {
    			LOG.v("<< StdSegmentManager onSegmentStarted", segmentId, "auto change page");
        		autoShowSegmentsWorkoutPage();
    		} else {
    			LOG.v("<< StdSegmentManager onSegmentStarted", segmentId, "auto change page disabled");
    		}
    		
    	};
    	
    	@Override
    	protected void onSegmentCompleted(@NonNull StdSegmentResult result) {
    		LOG.i("<< StdSegmentManager onSegmentCompleted", result);
    		checkAutoHideSegmentsWorkoutPage();
    	};
    	
    	@Override
    	protected void onSegmentCanceled(@NonNull StdSegmentId segmentId) {
    		LOG.i("<< StdSegmentManager onSegmentCanceled", segmentId);
    		super.onSegmentCanceled(segmentId);
    		checkAutoHideSegmentsWorkoutPage();
    	};
    };

    /**
     * Dialog changes force the overlay check; remote notifications ask for their detail page to be
     * pushed.
     */
    @NonNull
    private final BNotifManager.Listener mBNotifManagerListener = new BNotifManager.Listener() {
        @Override
        protected void onDlgNotifChanged() {
            LOG.i("<< BNotifManager onDlgNotifChanged");
            checkShowHideNotif(true);
        }

        // Pushed with the duplicate check, so it is skipped when a BRemoteNotifMoreFragment is
        // already the content.
        @Override
        protected void onShowRemoteNotif(long remoteId, boolean isLive) {
            LOG.i("<< BNotifManager onShowRemoteNotif", remoteId);
            pushFragment(BRemoteNotifMoreFragment.create(remoteId, isLive));
        }
    };

    /**
     * Opening sensor details from the low-battery notification pushes the sensor info page.
     */
    @NonNull
    private final BNotif_LowBattery.Listener mBNotif_LowBatteryListener = new BNotif_LowBattery.Listener(){
        @Override
        protected void onShowSensorDetails(int sensorId) {
            LOG.i("<< BNotif_LowBattery onShowSensorDetails", sensorId);
            showSensorInfoPage(sensorId);
        }
    };

    /**
     * Handles session events that change the visible page: the first lap, the end of a workout,
     * and the start and end of recovery.
     */
    @NonNull
    private final StdSessionManager.Listener mStdSessionManagerListener = new StdSessionManager.Listener() {
    	
    	// Moves from the WORKOUT page to the LAP page at the first lap only; it does nothing on
    	// any other page or when the LAP page is missing or disabled.
    	private void checkSwitchToLapPage() {
            BADisplayCfgManager datm = BADisplayCfgManager.get();
            CruxDisplayCfg dtmCfg = datm.getCruxDisplayCfg();
            CruxDisplayPage workoutPage = dtmCfg.getPage(CruxDisplayPageType.WORKOUT);

            if (workoutPage == null || workoutPage.getId() != mCurrentPageId) {
                LOG.v("checkSwitchToLapPage not on workout page");
                return;
            }

            StdSessionWorkout workout = StdSessionManager.get().getLiveWorkout();
            
            if (workout == null) {
                return;
            }
            
            // The same threshold getPages uses for lapPresent, so the lap page becomes available
            // at the count that triggers this switch.
            int lapCount = workout.getLapCount();
            if (lapCount != 2) { // Only on first LAP drops us to the Lap page
                return;
            }
            
            // Checked against the config directly, so isEnabled guards against switching to a page
            // the config turned off.
            CruxDisplayPage page = dtmCfg.getPage(CruxDisplayPageType.LAP);
            if (page != null && page.isEnabled()) {
                LOG.v("checkSwitchToLapPage auto switch to lap page");
                mCurrentPageId = page.getId();
                showBasePage(BasePageType.WORKOUT);
            } else {
                LOG.w("checkSwitchToLapPage lap page not found or disabled");
            }
        }
        
        // workoutId is final so the delayed runnable for STOP can capture it.
        @Override
        protected void onSessionEvent(@NonNull final StdWorkoutId workoutId, @NonNull StdSessionManager.Event event, @Nullable String intentTag) {
        	
            switch (event) {
                case LAP:
                	checkSwitchToLapPage();
                    break;
                // Waits 500 ms, then shows details only if the workout still exists and is not
                // marked deleted, since it may have been discarded in between.
                case STOP:
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Looked up again at run time, not when the event arrived, so a
                            // deletion during the delay is seen.
                            StdPeriodDao PeriodDao = StdPeriodDao.queryWorkout(workoutId);
                            if (PeriodDao != null && !PeriodDao.isDeleted()) {
                                LOG.i("onSessionEvent showWorkoutDetailsFragment", workoutId);
                                showWorkoutDetailsFragment(workoutId.getWorkoutNum());
                            } else {
                                LOG.i("onSessionEvent workout has gone way", workoutId);
                            }
                        }
                    }, 500);
                    break;
                default:
                    break;
            }

        }

        // Switches the base type back to WORKOUT, but the page is rebuilt only if nothing is
        // pushed; otherwise it appears on the next showBasePage.
        @Override
        protected void onRecoveryComplete() {
            LOG.i("onRecoveryComplete");
            mCurrentPageType = BasePageType.WORKOUT;
            checkRefreshWorkoutPage();
        }

        // Shows the recovering page at once through showBasePage, which pops everything above it
        // regardless of what was pushed.
        @Override
        protected void onRecoveryStarted() {
            LOG.i("onRecoveryStarted");
            mCurrentPageType = BasePageType.RECOVERING;
            showBasePage(mCurrentPageType);
        }
    };

    /**
     * Pairing and unpairing change which sensors match PAIRED_PIONEER_PM in getPages, so both ask
     * for a workout page rebuild.
     */
    @NonNull
    private final StdSensorProfileManager.Listener mStdSensorManagerListener = new StdSensorProfileManager.Listener() {
        @Override
        protected void onSensorPaired(int sensorId, String intentTag) {
            LOG.i("<< StdSensor onSensorPaired", sensorId);
            checkRefreshWorkoutPage();
        }

        @Override
        protected void onSensorUnpaired(int sensorId, String intentTag) {
            LOG.i("<< StdSensor onSensorPaired", sensorId);
            checkRefreshWorkoutPage();
        }
    };

    /**
     * Opens the test-mode page whenever test mode is requested, pushing it over the current
     * content.
     */
    @NonNull
    private final BTestModeListener mBTestModeManagerListener = new BTestModeListener() {
        @Override
        protected void onTestModeRequested() {
            LOG.i("onTestModeRequested");
            showTestModePage();
        }
    };

    /**
     * Sending crash reports is tied to Wi-Fi connection; the wake lock callbacks are overridden
     * with empty bodies.
     */
    @NonNull
    private final BWifiManager.Listener mBWifiManagerListener = new BWifiManager.Listener() {
        
        @Override
        protected void onWifiConnected() {
            // Kick off a CrashManager execute - allows crashes discovered to be uploaded via WIFI
            CrashManager.execute(getApplicationContext(), new CrashManagerListener() {
                @Override
                public boolean shouldAutoUploadCrashes() {
                    return true;
                }

                @Override
                public void onConfirmedCrashesFound() {
                    LOG.v("<< CrashManager onConfirmedCrashesFound");
                }

                @Override
                public void onCrashesSent() {
                    LOG.v("<< CrashManager onCrashesSent");
                }
            });
        }
        
        @Override
        protected void onWifiWakeLockConnected(@NonNull BWifiWakeLock wakeLock) {
        }
        
        @Override
        protected void onWifiWakeLockExpired(@NonNull BWifiWakeLock wakeLock) {
        }
        
    };
   
	/**
	 * onCreate inflates whatever this returns and then looks up ha_footer, ha_notif and
	 * ha_content, and test mode looks up ha_layout, so an overriding layout must contain all four
	 * ids.
	 */
	protected int getLayoutId() {
		return R.layout.home_activity;
	}
	
	/**
	 * Public and NonNull-annotated, but it only returns the platform FragmentManager unchanged.
	 */
	@Override
    @NonNull
    public FragmentManager getFragmentManager() {
        return super.getFragmentManager();
    }
	
}
