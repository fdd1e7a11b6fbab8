/*
 * Shows one configured page of workout data fields at a chosen zoom level, where a lower level
 * holds more fields. onCreateContentView inflates a plain and a banner layout for each level from
 * 0 to 7 and tags each with an id, and refreshView then picks one by banner need and zoom level,
 * binds the page's definitions to its item slots and hides empty rows. The zoom level is kept per
 * page id in SharedPreferences, so onCreate must run before getZoomLevel or the button handlers
 * are called. The footer actions and the notification top offset are derived from live workout
 * state and the current layout.
 */
package com.ralrevio.bolt.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralrevio.bolt.BApplication;
import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.displaycfg.BADisplayCfgManager;
import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.bolt.ui.pages.BZoomItem3;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.crux.display.CruxDisplayPage;
import com.ralrevio.crux.track.CruxDefnType;
import com.ralrevio.support.database.StdDeviceIdManager;
import com.ralrevio.support.stdworkout.StdPeriodDao;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdSessionWorkout;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays,InflateParams")
public class BZoomFragment extends BBaseFragment {

    /**
     * getFooterInfo picks one of these four sets: a live workout that is active or paused, or no
     * live workout with or without stored workouts.
     */
    @NonNull
    private static final BFooterView.FooterInfo FOOTER_INFO_LIVE_ACTIVE =
            new BFooterView.FooterInfo(BFooterView.FooterAction.LAP, BFooterView.FooterAction.PAUSE, BFooterView.FooterAction.PAGE);

    @NonNull
    private static final BFooterView.FooterInfo FOOTER_INFO_LIVE_PAUSED =
            new BFooterView.FooterInfo(BFooterView.FooterAction.STOP, BFooterView.FooterAction.RESUME, BFooterView.FooterAction.PAGE);

    @NonNull
    private static final BFooterView.FooterInfo FOOTER_INFO_HIST =
            new BFooterView.FooterInfo(BFooterView.FooterAction.PUSH_HISTORY, BFooterView.FooterAction.START, BFooterView.FooterAction.PAGE);

    @NonNull
    private static final BFooterView.FooterInfo FOOTER_INFO_NO_HIST =
            new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.START, BFooterView.FooterAction.PAGE);

    @NonNull
    private final Logger L = new Logger("BZoomFragment");

    /**
     * Plain layouts keyed by zoom level 0 to 7, filled by onCreateContentView, where each view's
     * id is set to its key.
     */
    @NonNull
    private final Map<Integer, View> mLayoutsByZoomIndex = new HashMap<>();

    /**
     * Banner variants of the same levels, with each id set to key plus 100; refreshView reads this
     * map while BNotifManager reports that a banner is needed.
     */
    @NonNull
    private final Map<Integer, View> mLayoutsByZoomIndex_Banner = new HashMap<>();

    /**
     * Passed to every item in setDefn; reports false whenever the fragment has no home activity.
     */
    @NonNull
    private final BZoomItem3.Parent mZoomItemParent = new BZoomItem3.Parent() {
        @Override
        public boolean isNotifVisible() {
            BHomeActivity homeActivity = getHomeActivity();
            return homeActivity != null ? homeActivity.isNotifVisible() : false;
        }
    };

    /**
     * Assigned in onCreate; holds one int per page, keyed by the page id as a decimal string.
     */
    private SharedPreferences mPrefs;

    /**
     * Item slots of the current layout in zp_item1 to zp_item11 order, so slot i shows definition
     * i; rebuilt only when the layout changes.
     */
    private BZoomItem3[] mZoomItemViews;
    /**
     * Direct LinearLayout children of the current layout, treated as rows that can be hidden as a
     * whole.
     */
    private Array<LinearLayout> mZoomItemRows;

    //
    // BBaseFragment
    //

    /**
     * Footer depends on the live workout state.
     */
    @NonNull
    @Override
    public BFooterView.FooterInfo getFooterInfo() {
        // A live workout takes precedence over history; its active flag chooses lap/pause or
        // stop/resume.
        StdSessionWorkout live = StdSessionManager.get().getLiveWorkout();
        if (live != null) {
            return live.isActive() ? FOOTER_INFO_LIVE_ACTIVE : FOOTER_INFO_LIVE_PAUSED;
        }
        // With no live workout, the stored workout count for this device token decides whether the
        // first slot offers history or nothing.
        String appToken = StdDeviceIdManager.get().getAppToken();
        if (StdPeriodDao.queryWorkoutCount(appToken) > 0) {
            return FOOTER_INFO_HIST;
        } else {
            return FOOTER_INFO_NO_HIST;
        }
    }

    @Override
    public boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
        return false;
    }

    /**
     * Returns the pixel height taken by the top items of the current layout, so the notification
     * can sit below them. getHeight is 0 until the view has been laid out, so early calls can
     * return 0; refreshView calls notifyNotifTopPxChanged after each layout swap so the value is
     * read again.
     */
    @Override
    public int getNotifTopPx() {
        View contentView = getContentView();

        if (contentView == null) {
            L().e("getNotifTopPx no view, using default");
            return super.getNotifTopPx();
        }

        BZoomItem3 item1, item3, item4;

        // View ids are the zoom index, banner views are offset by 100
        int zoomViewId = contentView.getId();

        // Ids 0 to 7 are plain layouts and 101 to 107 are banner layouts, and the item count
        // summed differs between them: plain 4 adds only item1, banner 104 adds item1 and item3.
        // For example id 5 with item1 at 150 px and item3 at 90 px returns 240.
        switch (zoomViewId) {
            case 0:
                return super.getNotifTopPx();
            case 1:
            case 2:
            case 3:
            case 4:
                item1 = (BZoomItem3) contentView.findViewById(R.id.zp_item1);
                return item1.getHeight();
            case 5:
                item1 = (BZoomItem3) contentView.findViewById(R.id.zp_item1);
                item3 = (BZoomItem3) contentView.findViewById(R.id.zp_item3);
                return item1.getHeight() + item3.getHeight();
            case 6:
            case 7:
                item1 = (BZoomItem3) contentView.findViewById(R.id.zp_item1);
                item3 = (BZoomItem3) contentView.findViewById(R.id.zp_item3);
                item4 = (BZoomItem3) contentView.findViewById(R.id.zp_item4);
                return item1.getHeight() + item3.getHeight() + item4.getHeight();

            case 101:
            case 102:
            case 103:
                item1 = (BZoomItem3) contentView.findViewById(R.id.zp_item1);
                return item1.getHeight();
            case 104:
                item1 = (BZoomItem3) contentView.findViewById(R.id.zp_item1);
                item3 = (BZoomItem3) contentView.findViewById(R.id.zp_item3);
                return item1.getHeight() + item3.getHeight();
            case 105:
            case 106:
            case 107:
                item1 = (BZoomItem3) contentView.findViewById(R.id.zp_item1);
                item3 = (BZoomItem3) contentView.findViewById(R.id.zp_item3);
                item4 = (BZoomItem3) contentView.findViewById(R.id.zp_item4);
                return item1.getHeight() + item3.getHeight() + item4.getHeight();

            default:
                L().e("getNotifTopPx unexpected view id", zoomViewId);
                return super.getNotifTopPx();
        }
    }

    @NonNull
    @Override
    public BPageDefn getPageDefn() {
        // The page id comes from the fragment arguments and defaults to 0.
        int pageId = pageId();

        return new BPageDefn(BPageDefn.BPageType.ZOOM, pageId);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All zoom fragments share this one file and keep their levels apart through the page-id
        // key.
        mPrefs = getActivity().getSharedPreferences("BZoomFragment-ZoomLevel", Context.MODE_PRIVATE);
    }

    /**
     * Moving up lowers the level, which refreshView logs as zoom-in. For example, level 3 with a
     * configured minimum of 1 becomes 2, is saved and then redrawn, while level 1 stays put.
     */
    @Override
    public void onUpButtonPressed() {
        int zoomLevel = getZoomLevel();
        int min = BACfgManager.get().getZoomMinConfig();

        if (zoomLevel <= min) {
            return;
        }
        zoomLevel--;
        onZoomLevelChanged(zoomLevel);
        refreshView("zoom-in");
    }

    /**
     * Moving down raises the level up to getMaxZoomLevel; with 4 definitions the maximum is 4, so
     * pressing at level 4 does nothing.
     */
    @Override
    public void onDownButtonPressed() {
        CruxDisplayPage displayPage = getCruxDisplayPage();

        if (displayPage == null) {
            return;
        }
        int zoomLevel = getZoomLevel();
        int max = getMaxZoomLevel();
        if (zoomLevel >= max) {
            return;
        }
        zoomLevel++;
        onZoomLevelChanged(zoomLevel);
        refreshView("zoom-out");
    }

    @Override
    public void refreshView(@Nullable String why) {
        super.refreshView(why);

        BHomeActivity homeActivity = getHomeActivity();

        if (homeActivity == null) {
            L().e("refreshView no activity");
            return;
        }

        CruxDisplayPage displayPage = getCruxDisplayPage();

        if (displayPage == null) {
            L().e("refreshView no page");
            return;
        }

        BNotifManager notifManager = BNotifManager.get();

        int zoomLevel = getZoomLevel();

        // Checked on every refresh, so a change in banner need swaps in the other layout set,
        // since the two sets have different ids.
        Map<Integer, View> zoomViews = notifManager.isNotifBannerNeeded() ?
                mLayoutsByZoomIndex_Banner :
                mLayoutsByZoomIndex;

        ViewGroup newView = (ViewGroup) zoomViews.get(zoomLevel);

        // The content is cleared only when there are no definitions and no layout for the level;
        // with a layout present, refresh continues and the item loop below hides every slot.
        if (displayPage.getDefnCountToDisplay(BApplication.BOLT_TYPE) == 0 && newView == null) {
            L().e("refreshView no defns");
            setContentView(null, "no-defn");
            notifManager.notifyNoPageData(true);
            return;
        }

        notifManager.notifyNoPageData(false);

        // A level with no layout, that is outside 0 to 7, is replaced by 1 and saved so the next
        // getZoomLevel returns it.
        if (newView == null) {
            L().e("refreshView bad zoomLevel", zoomLevel);
            zoomLevel = 1;
            newView = (ViewGroup) zoomViews.get(zoomLevel);
            onZoomLevelChanged(zoomLevel);
        }

        View origView = getContentView();
        boolean changed;

        // Comparing ids tells both the level and the banner variant apart, for example 3 against
        // 103.
        if (origView == null || mZoomItemViews == null || mZoomItemRows == null) {
            changed = true;
            L().i("refreshView no layout yet");
        } else {
            int origResId = origView.getId();
            int newResId = newView.getId();
            changed = origResId != newResId;
            if (changed) {
                L().i("refreshView zoom level changed", origResId, newResId);
            }
        }

        if (changed) {
            // Layouts with fewer slots give null for the missing ids; the item loop stops at the
            // first null, so slots must be numbered without gaps.
            mZoomItemViews = new BZoomItem3[]{
                    (BZoomItem3) newView.findViewById(R.id.zp_item1),
                    (BZoomItem3) newView.findViewById(R.id.zp_item2),
                    (BZoomItem3) newView.findViewById(R.id.zp_item3),
                    (BZoomItem3) newView.findViewById(R.id.zp_item4),
                    (BZoomItem3) newView.findViewById(R.id.zp_item5),
                    (BZoomItem3) newView.findViewById(R.id.zp_item6),
                    (BZoomItem3) newView.findViewById(R.id.zp_item7),
                    (BZoomItem3) newView.findViewById(R.id.zp_item8),
                    (BZoomItem3) newView.findViewById(R.id.zp_item9),
                    (BZoomItem3) newView.findViewById(R.id.zp_item10),
                    (BZoomItem3) newView.findViewById(R.id.zp_item11),
            };

            // Only direct LinearLayout children count as rows; deeper layouts are not checked.
            mZoomItemRows = new Array<>();
            int childCount = newView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = newView.getChildAt(i);

                if (child instanceof LinearLayout) {
                    mZoomItemRows.add((LinearLayout) child);
                }
            }

            setContentView(newView, "view-changed");

            // Called after setContentView so the top offset is taken from the new layout.
            homeActivity.notifyNotifTopPxChanged();
        }

        // Slot i shows definition i of the page; a slot whose definition is null is set to GONE so
        // it takes no space.
        for (int i = 0; i < mZoomItemViews.length; i++) {
            BZoomItem3 zoomItemView = mZoomItemViews[i];
            if (zoomItemView == null) {
                // greater index will be null as well
                break;
            }
            CruxDefnType cruxDefn = displayPage.getDefn(i);
            if (cruxDefn != null) {
                zoomItemView.setVisibility(View.VISIBLE);
                zoomItemView.setDefn(mZoomItemParent, cruxDefn);

            } else {
                zoomItemView.setVisibility(View.GONE);
            }
        }

        // Rows are checked on every refresh. A row is hidden when every item in it is hidden, so
        // it takes no space, and shown again once it has a visible item.
        for (LinearLayout zoomItemRow : mZoomItemRows) {
            boolean visibleChildFound = false;

            int childCount = zoomItemRow.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = zoomItemRow.getChildAt(i);

                if (child != null) {
                    if (child.getVisibility() == View.VISIBLE) {
                        visibleChildFound = true;
                        break;
                    }
                }
            }

            zoomItemRow.setVisibility(visibleChildFound ? View.VISIBLE : View.GONE);
        }

        // Runs after the layout and rows are settled, on every refresh that gets this far.
        refreshBannerNotif();
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    //
    // BZoomFragment
    //

    @NonNull
    protected Map<Integer, View> createBannerZoomViews(@NonNull LayoutInflater inflater) {
        // Keys must be the zoom levels 0 to 7, since onCreateContentView turns each key into the
        // view id plus 100 and refreshView looks views up by level.
        Map<Integer, View> rv = new HashMap<>();
        rv.put(0, inflater.inflate(R.layout.zoom_page_0_banner, null));
        rv.put(1, inflater.inflate(R.layout.zoom_page_1_banner, null));
        rv.put(2, inflater.inflate(R.layout.zoom_page_2_banner, null));
        rv.put(3, inflater.inflate(R.layout.zoom_page_3_banner, null));
        rv.put(4, inflater.inflate(R.layout.zoom_page_4_banner, null));
        rv.put(5, inflater.inflate(R.layout.zoom_page_5_banner, null));
        rv.put(6, inflater.inflate(R.layout.zoom_page_6_banner, null));
        rv.put(7, inflater.inflate(R.layout.zoom_page_7_banner, null));
        return rv;
    }

    @NonNull
    protected Map<Integer, View> createZoomViews(@NonNull LayoutInflater inflater) {
        // Same keys as the banner map; each view's id becomes its key, which getNotifTopPx and
        // refreshView compare.
        Map<Integer, View> rv = new HashMap<>();
        rv.put(0, inflater.inflate(R.layout.zoom_page_0, null));
        rv.put(1, inflater.inflate(R.layout.zoom_page_1, null));
        rv.put(2, inflater.inflate(R.layout.zoom_page_2, null));
        rv.put(3, inflater.inflate(R.layout.zoom_page_3, null));
        rv.put(4, inflater.inflate(R.layout.zoom_page_4, null));
        rv.put(5, inflater.inflate(R.layout.zoom_page_5, null));
        rv.put(6, inflater.inflate(R.layout.zoom_page_6, null));
        rv.put(7, inflater.inflate(R.layout.zoom_page_7, null));
        return rv;
    }

    @Nullable
    protected CruxDisplayPage getCruxDisplayPage() {
        // Looked up again on every call, so a config change takes effect on the next refresh; null
        // when the config has no page with this id.
        return BADisplayCfgManager.get().getCruxDisplayCfg().getPageWithId(pageId());
    }

    protected int getMaxZoomLevel() {
        // Maps the number of definitions to the highest allowed level. For example, 0 or 1 gives
        // 1, 7 gives 5, 9 gives 6 and 12 gives 7, which is also the highest key among the layouts.
        int defnCountToDisplay = getDefnCountToDisplay();

        switch (defnCountToDisplay) {
            case 0:
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
            case 6:
            case 7:
                return 5;
            case 8:
            case 9:
                return 6;
            default:
                return 7;
        }
    }

    @CallSuper
    protected void onZoomLevelChanged(int zoomLevel) {
        // The write goes through apply. Overrides must call this method, because it is where the
        // level is saved for getZoomLevel.
        mPrefs.edit().putInt("" + pageId(), zoomLevel).apply();
    }

    private int pageId() {
        // Falls back to page 0 when newInstance was not used to set the argument.
        Bundle args = getArgumentsNonNull();
        return args.getInt("pageId", 0);
    }

    @NonNull
    public static BZoomFragment newInstance(int pageId) {
        BZoomFragment fragment = new BZoomFragment();
        Bundle args = new Bundle();
        args.putInt("pageId", pageId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns 0 when the page is missing, which makes getMaxZoomLevel return 1.
     */
    protected int getDefnCountToDisplay() {
        CruxDisplayPage displayPage = getCruxDisplayPage();
        if (displayPage == null) {
            L().e("getDefnCountToDisplay no displayPage");
            return 0;
        }
        return displayPage.getDefnCountToDisplay(BApplication.BOLT_TYPE);
    }

    protected int getZoomLevel() {
        // -1 marks a page with no stored level. The result is capped by getMaxZoomLevel without
        // changing the stored value: a stored 6 on a page that now has 4 definitions returns 4. It
        // is not raised to the configured minimum.
        int zoomLevel = mPrefs.getInt("" + pageId(), -1);

        if (zoomLevel == -1) {
            // No stored level, fall back to the page's default
            CruxDisplayPage displayPage = getCruxDisplayPage();
            if (displayPage != null) {
                zoomLevel = displayPage.getDefaultZoomLevel();
            } else {
                L().e("getDefaultZoomLevel page cfg not found");
                zoomLevel = 1;
            }
        }

        return Math.min(zoomLevel, getMaxZoomLevel());
    }

    @Nullable
    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater) {
        L().i("onCreateContentView");

        // The maps are cleared and refilled, so recreating the content view replaces every earlier
        // layout rather than mixing old and new views.
        Map<Integer, View> newZoomViews = createZoomViews(inflater);
        mLayoutsByZoomIndex.clear();
        mLayoutsByZoomIndex.putAll(newZoomViews);

        Map<Integer, View> bannerZoomViews = createBannerZoomViews(inflater);
        mLayoutsByZoomIndex_Banner.clear();
        mLayoutsByZoomIndex_Banner.putAll(bannerZoomViews);

        // View ids are the zoom index, banner views are offset by 100
        for (Map.Entry<Integer, View> entry : mLayoutsByZoomIndex.entrySet()) {
            int key = entry.getKey();
            View value = entry.getValue();

            value.setId(key);
        }

        for (Map.Entry<Integer, View> entry : mLayoutsByZoomIndex_Banner.entrySet()) {
            int key = entry.getKey();
            View value = entry.getValue();

            value.setId(key + 100);
        }

        // Returns no view; refreshView later passes one of these layouts to setContentView.
        return null;
    }
}
