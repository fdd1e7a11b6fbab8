/*
 * A zoomable pedal-monitor page whose zoom levels map to inflated layouts chosen per device type,
 * with the deepest level capped by how many definitions are shown. The BPedalMonitorView inside
 * the current layout is cached in mPmView. The cache is cleared whenever the zoom level or content
 * view changes, then looked up again on the next refreshView. Each time the view is found, and
 * whenever the display config changes while the fragment is started, the graph type from the
 * config's pedal-monitor page is pushed into that view.
 */
package com.ralrevio.bolt.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import com.ralrevio.bolt.BApplication;
import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.displaycfg.BADisplayCfgManager;
import com.ralrevio.bolt.ui.view.BPedalMonitorView;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.display.CruxDisplayPage;
import com.ralrevio.crux.display.CruxDisplayPageType;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;

import java.util.HashMap;
import java.util.Map;

public class BPedalMonitorFragment extends BZoomFragment {

    /**
     * Cached lookup of R.id.pm_view in the current layout. It is null after any zoom or content
     * change until refreshView finds it again.
     */
    private BPedalMonitorView mPmView;

    /**
     * Re-applies the configured graph type to the current view when the display configuration
     * changes.
     */
    @NonNull
    private final BADisplayCfgManager.Listener mBADisplayCfgManagerListener = new BADisplayCfgManager.Listener() {
        @Override
        protected void onDisplayCfgChanged() {
            refreshCruxPedalMonitorGraphType();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();

        Activity activity = getActivityNonNull();

        // Listens only between onStart and onStop; the stop call in onStop undoes this start.
        mBADisplayCfgManagerListener.start(activity);


    }

    @Override
    public void onStop() {
        super.onStop();

        mBADisplayCfgManagerListener.stop();
    }

    /**
     * Looks up the view lazily and applies the graph type before refreshing. If the layout has no
     * pm_view, nothing is refreshed.
     */
    @Override
    public final void refreshView(@Nullable String reason) {
        super.refreshView(reason);

        if (mPmView == null) {
            View contentContainer = getContentContainer();
            mPmView = (BPedalMonitorView) contentContainer.findViewById(R.id.pm_view);
            refreshCruxPedalMonitorGraphType();
        }
        if (mPmView != null) {
            mPmView.refreshView();
        }
    }

    /**
     * Returns 200 px on ELEMNT devices and 160 px on every other type.
     */
    @Override
    public int getNotifTopPx() {
        return BApplication.BOLT_TYPE.isElemnt() ? 200 : 160;
    }

    //
    // BZoomFragment
    //

    @Override
    @SuppressLint("InflateParams")
    protected @NonNull Map<Integer, View> createBannerZoomViews(@NonNull LayoutInflater inflater) {
        // Keys are zoom levels: 0 always, 1–4 on ELEMNT and 1–3 on BOLT. MINI and RIVAL get only
        // level 0 and reach Logger.assert_.
        Map<Integer, View> bannerViews = new HashMap<>();
        bannerViews.put(0, inflater.inflate(R.layout.pedal_monitor_page_0_banner, null));
        switch (BApplication.BOLT_TYPE) {
            case ELEMNT:
                bannerViews.put(1, inflater.inflate(R.layout.pedal_monitor_page_1_elemnt_banner, null));
                bannerViews.put(2, inflater.inflate(R.layout.pedal_monitor_page_2_elemnt_banner, null));
                bannerViews.put(3, inflater.inflate(R.layout.pedal_monitor_page_3_elemnt_banner, null));
                bannerViews.put(4, inflater.inflate(R.layout.pedal_monitor_page_4_elemnt_banner, null));
                break;
            case BOLT:
                bannerViews.put(1, inflater.inflate(R.layout.pedal_monitor_page_1_bolt_banner, null));
                bannerViews.put(2, inflater.inflate(R.layout.pedal_monitor_page_2_bolt_banner, null));
                bannerViews.put(3, inflater.inflate(R.layout.pedal_monitor_page_3_bolt_banner, null));
                break;
            case MINI:
            case RIVAL:
                Logger.assert_(BApplication.BOLT_TYPE);
                break;
        }
        return bannerViews;
    }

    @Override
    @SuppressLint("InflateParams")
    protected @NonNull Map<Integer, View> createZoomViews(@NonNull LayoutInflater inflater) {
        // Mirrors the banner map key for key, using the non-banner layouts.
        Map<Integer, View> zoomViews = new HashMap<>();
        zoomViews.put(0, inflater.inflate(R.layout.pedal_monitor_page_0, null));
        switch (BApplication.BOLT_TYPE) {
            case ELEMNT:
                zoomViews.put(1, inflater.inflate(R.layout.pedal_monitor_page_1_elemnt, null));
                zoomViews.put(2, inflater.inflate(R.layout.pedal_monitor_page_2_elemnt, null));
                zoomViews.put(3, inflater.inflate(R.layout.pedal_monitor_page_3_elemnt, null));
                zoomViews.put(4, inflater.inflate(R.layout.pedal_monitor_page_4_elemnt, null));
                break;
            case BOLT:
                zoomViews.put(1, inflater.inflate(R.layout.pedal_monitor_page_1_bolt, null));
                zoomViews.put(2, inflater.inflate(R.layout.pedal_monitor_page_2_bolt, null));
                zoomViews.put(3, inflater.inflate(R.layout.pedal_monitor_page_3_bolt, null));
                break;
            case MINI:
            case RIVAL:
                Logger.assert_(BApplication.BOLT_TYPE);
                break;
        }
        return zoomViews;
    }

    /**
     * Counts 0–3 map directly to the same level. Larger counts cap at 4 on ELEMNT and 3 otherwise,
     * matching the highest key built for those device types. For example, 5 definitions on BOLT
     * gives 3.
     */
    @Override
    protected int getMaxZoomLevel() {
        switch (getDefnCountToDisplay()) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                // BOLT v ELEM graphs
                if (BApplication.BOLT_TYPE == CruxBoltType.ELEMNT) return 4;
                return 3;
        }
    }

    @Override
    protected void onZoomLevelChanged(int zoomLevel) {
        super.onZoomLevelChanged(zoomLevel);

        // The new zoom level shows a different layout, so the old view reference must not be
        // reused.
        mPmView = null;
    }

    @Override
    protected void setContentView(@Nullable View contentView, @NonNull String reason) {
        super.setContentView(contentView, reason);

        // Same reason as for zoom: a new content view may contain a different pm_view.
        mPmView = null;
    }

    /**
     * Does nothing if the config has no ELEMNT_PEDAL_MONITOR page or the view is not yet found. In
     * that second case, refreshView applies the type once it finds the view.
     */
    private void refreshCruxPedalMonitorGraphType() {
        CruxDisplayPage page = BADisplayCfgManager.get().getCruxDisplayCfg()
                .getPage(CruxDisplayPageType.ELEMNT_PEDAL_MONITOR);
        if (page != null) {
            int cruxPedalMonitorGraphType = page.getCruxPedalMonitorGraphType();
            if (mPmView != null) {
                mPmView.setCruxPedalMonitorGraphType(cruxPedalMonitorGraphType);
            }
        }
    }

    /**
     * The page id travels in the fragment arguments under "pageId".
     */
    @NonNull
    public static BPedalMonitorFragment create(int pageId) {
        BPedalMonitorFragment fragment = new BPedalMonitorFragment();

        Bundle args = new Bundle();
        args.putInt("pageId", pageId);
        fragment.setArguments(args);

        return fragment;
    }
}
