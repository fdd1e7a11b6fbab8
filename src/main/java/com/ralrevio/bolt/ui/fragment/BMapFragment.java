/*
 * Shows the map page: a map view plus up to six data fields, kept in step with the display config,
 * map data, posse clusters and the follow-with-heading setting. On the first refreshView after
 * creation or after a pause, it inflates a layout chosen by how many fields the MAP page shows,
 * binds the fields and adds posse markers. Later refreshes only rebind the field definitions.
 * onResume starts the map view and the three listeners, and onPause stops them and clears
 * mLoadedPageCfg so the next refresh rebuilds the layout. The up and down buttons zoom the map and
 * pass the resulting zoom level to the posse manager.
 */
package com.ralrevio.bolt.ui.fragment;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrevio.bolt.BApplication;
import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.displaycfg.BADisplayCfgManager;
import com.ralrevio.bolt.service.maps.BMapManager;
import com.ralrevio.bolt.service.maps.BPosseManager;
import com.ralrevio.bolt.service.maps.BWahooligan;
import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.ui.maps.BMapView;
import com.ralrevio.bolt.ui.maps.BPosseMarker;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.bolt.ui.pages.BZoomItem3;
import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.crux.display.CruxDisplayPage;
import com.ralrevio.crux.display.CruxDisplayPageType;
import com.ralrevio.crux.track.CruxDefnType;
import com.ralrevio.maps.mapsforge.clustering.Cluster;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdSessionWorkout;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;

public class BMapFragment extends BBaseFragment {

    private static final Logger L = new Logger("BMapFragment");

    /**
     * Set first from the placeholder layout in onCreateContentView, then replaced by the map view
     * of the layout that loadPageCfg inflates; listeners, buttons and lifecycle calls all act on
     * whichever instance is current.
     */
    private BMapView mMapView;

    /**
     * Null until loadPageCfg runs; holds six slots looked up by id, and a slot is null when the
     * inflated layout has no view with that id.
     */
    @Nullable
    private BZoomItem3[] mZoomItems;

    /**
     * False until loadPageCfg has run, and reset in onPause, so the first refreshView after a
     * resume inflates the layout again.
     */
    private boolean mLoadedPageCfg = false;

    @NonNull
    private final BZoomItem3.Parent mZoomItemParent = new BZoomItem3.Parent() {
        @Override
        public boolean isNotifVisible() {
            return getParent().isNotifVisible();
        }
    };

    @NonNull
    private final BMapManager.Listener mMapManagerListener = new BMapManager.Listener() {
        @Override
        protected void onMapDataChanged() {
            L.d("onMapDataChanged");
            mMapView.reloadMapLayers();
        }
    };

    @NonNull
    private final BPosseManager.Listener mPosseListener = new BPosseManager.Listener() {
        @Override
        protected void onPossesChanged() {
            L.d("onPossesChanged");
            // The base handler runs first, then every posse marker on the map is rebuilt from the
            // current clusters.
            super.onPossesChanged();
            updatePosseMarkers();
        }
    };

    @NonNull
    private final BCfgManager.Listener mCfgManagerListener = new BCfgManager.Listener() {
        @Override
        protected void onBoltCfgChanged(@Nullable String boltId, int profileId, @NonNull BoltCfg.BBoltCfg cfg, String intentTag) {
            // Only FOLLOW_WITH_HEADING is acted on, and other config keys fall through; the new
            // value is read back from BACfgManager rather than taken from the event.
            switch (cfg) {
                case FOLLOW_WITH_HEADING:
                    L.d("<< BCfgManager onBoltCfgChanged", boltId, profileId, cfg);
                    mMapView.setFollowWithHeading(BACfgManager.get().isFollowWithHeading());
                    break;
            }
        }
    };

    public BMapFragment() {
    }

    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater) {
        // Placeholder content; the first refreshView swaps in a layout that matches the page
        // config.
        View v = View.inflate(getActivity(), R.layout.map_page_1, null);
        mMapView = (BMapView) v.findViewById(R.id.mp_map);
        return v;
    }

    @Nullable
    protected CruxDisplayPage pageCfg() {
        BADisplayCfgManager cfgManager = BADisplayCfgManager.get();
        return cfgManager.getCruxDisplayCfg().getPage(CruxDisplayPageType.MAP);
    }

    @Override
    public void refreshView(@Nullable String src) {
        super.refreshView(src);

        CruxDisplayPage pageDefn = pageCfg();

        // With no MAP page in the display config, nothing is updated, not even the banner or the
        // map itself.
        if (pageDefn == null)
            return;

        boolean wantsBanner = BNotifManager.get().isNotifBannerNeeded();

        View frag = getContentView();
        if (frag != null) {
            ViewGroup notifBanner = (ViewGroup) frag.findViewById(R.id.banner_notif);
            View mpDivider = frag.findViewById(R.id.mp_divider);

            if (notifBanner != null) {
                // The divider is made INVISIBLE rather than GONE while the banner shows, so it
                // keeps its layout space.
                if (wantsBanner) {
                    notifBanner.setVisibility(View.VISIBLE);
                    if (mpDivider != null) {
                        mpDivider.setVisibility(View.INVISIBLE);
                    }
                } else {
                    notifBanner.setVisibility(View.GONE);
                    if (mpDivider != null) {
                        mpDivider.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        refreshBannerNotif();

        // Either the full layout is built once, or the existing slots just receive the latest
        // definitions.
        if (!mLoadedPageCfg) {
            loadPageCfg(pageDefn);

            // Added after page cfg
            updatePosseMarkers();

            mLoadedPageCfg = true;
        } else {
            //
            // Update the zoom item defns
            //
            if (mZoomItems != null) {
                for (int i = 0; i < mZoomItems.length; ++i) {
                    BZoomItem3 zoomItem = mZoomItems[i];
                    // Stops at the first missing slot, so any slots after it are not updated.
                    if (zoomItem == null)
                        break; // odd.

                    // Slot i takes definition i; a slot with no definition keeps its old
                    // definition and visibility, because this path never hides slots.
                    CruxDefnType defn = pageDefn.getDefn(i);
                    if (defn != null) {
                        zoomItem.setDefn(mZoomItemParent, defn);
                    }
                }
            }
        }

        // Runs after either branch, so the map is refreshed on every call that has a page config.
        mMapView.refreshView();
    }

    private void loadPageCfg(@NonNull CruxDisplayPage pageDefn) {
        //
        // Inflate and cache correct map page config layout
        //
        View frag;

        // Layout by field count: 0 gives map_page_0, 1 or 2 gives map_page_1, 3 or 4 gives a
        // map_page_2 variant for the device type, and any other count, such as 5 or 6, gives
        // map_page_3.
        switch (pageDefn.getDefnCountToDisplay(BApplication.BOLT_TYPE)) {
            case 0:
                frag = View.inflate(getActivity(), R.layout.map_page_0, null);
                break;
            case 1:
            case 2:
                frag = View.inflate(getActivity(), R.layout.map_page_1, null);
                break;
            case 3:
            case 4:
                if (BApplication.BOLT_TYPE.isElemnt()) {
                    frag = View.inflate(getActivity(), R.layout.map_page_2_elemnt, null);
                } else {
                    frag = View.inflate(getActivity(), R.layout.map_page_2_bolt, null);
                }
                break;
            default:
                frag = View.inflate(getActivity(), R.layout.map_page_3, null);
                break;
        }

        // The new layout holds a new map view, so it needs the heading setting and start() before
        // it is shown.
        mMapView = (BMapView) frag.findViewById(R.id.mp_map);
        mMapView.setFollowWithHeading(BACfgManager.get().isFollowWithHeading());
        mMapView.start();

        setContentView(frag, "loadPageCfg");

        // Fixed order, so mp_item1 to mp_item6 line up with definition indices 0 to 5.
        mZoomItems = new BZoomItem3[] {
                (BZoomItem3) frag.findViewById(R.id.mp_item1),
                (BZoomItem3) frag.findViewById(R.id.mp_item2),
                (BZoomItem3) frag.findViewById(R.id.mp_item3),
                (BZoomItem3) frag.findViewById(R.id.mp_item4),
                (BZoomItem3) frag.findViewById(R.id.mp_item5),
                (BZoomItem3) frag.findViewById(R.id.mp_item6)
        };

        for (int i = 0; i < mZoomItems.length; ++i) {
            BZoomItem3 zoomItem = mZoomItems[i];
            if (zoomItem == null)
                break; // odd.

            CruxDefnType defn = pageDefn.getDefn(i);
            if (defn != null) {
                // Unlike the refresh path, slots with no definition are hidden here.
                zoomItem.setVisibility(View.VISIBLE);
                zoomItem.setDefn(mZoomItemParent, defn);
            } else {
                zoomItem.setVisibility(View.GONE);
            }
        }
    }

    @NonNull
    @Override
    public BFooterView.FooterInfo getFooterInfo() {
        // Left is the routes menu and right is the page action; the middle is PAUSE for an active
        // workout, RESUME for a live workout that is not active, and START when there is no live
        // workout.
        StdSessionWorkout liveWorkout = StdSessionManager.get().getLiveWorkout();

        if (liveWorkout != null) {
            if (liveWorkout.isActive()) {
                return new BFooterView.FooterInfo(BFooterView.FooterAction.PUSH_ROUTES_MENU, BFooterView.FooterAction.PAUSE, BFooterView.FooterAction.PAGE);
            } else {
                return new BFooterView.FooterInfo(BFooterView.FooterAction.PUSH_ROUTES_MENU, BFooterView.FooterAction.RESUME, BFooterView.FooterAction.PAGE);
            }
        } else {
            return new BFooterView.FooterInfo(BFooterView.FooterAction.PUSH_ROUTES_MENU, BFooterView.FooterAction.START, BFooterView.FooterAction.PAGE);
        }
    }

    @Override
    public boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
        // Returns false for every action, so this fragment handles none of them itself.
        return false;
    }

    @Override
    public void onUpButtonPressed() {
        L.i("onUpButtonPressed");
        // zoomIn returns the map's new zoom level, which the posse manager is given so it matches
        // what the map shows.
        byte zoomLvl = mMapView.zoomIn();
        BMapManager.get().getPosseManager().setZoomLevel(zoomLvl);
    }

    @Override
    public void onDownButtonPressed() {
        L.i("onDownButtonPressed");
        byte zoomLvl = mMapView.zoomOut();
        BMapManager.get().getPosseManager().setZoomLevel(zoomLvl);
    }

    @NonNull
    @Override
    public BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.MAP, 0);
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivityNonNull();

        // The config listener is stopped while paused, so the heading setting is read again here
        // in case it changed.
        mMapView.setFollowWithHeading(BACfgManager.get().isFollowWithHeading());
        mMapView.start();

        mMapManagerListener.start(activity);
        mPosseListener.start(activity);

        mCfgManagerListener.start(activity);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Forces the next refreshView to rebuild the layout and markers.
        mLoadedPageCfg = false;
        mMapView.stop();

        mMapManagerListener.stop();
        mPosseListener.stop();

        mCfgManagerListener.stop();
    }

    private void updatePosseMarkers() {
        L.d("updatePosseMarkers");

        Activity activity = getActivity();

        L.d("updatePosseMarkers find markers to remove");
        // Markers are collected first and removed afterwards, because removing layers while
        // walking them by index would shift later layers and skip some.
        List<BPosseMarker> toRemove = new ArrayList<BPosseMarker>();

        Layers layers = mMapView.getLayers();

        for (int i = 0, l = layers.size(); i < l; ++i) {
            Layer layer = layers.get(i);
            L.d("updatePosseMarkers layer", layer.getClass());
            if (layer instanceof BPosseMarker) {
                toRemove.add((BPosseMarker) layer);
            }
        }

        L.d("updatePosseMarkers remove markers");
        for (BPosseMarker m : toRemove) {
            L.d("updatePosseMarkers remove ", m.getName());
            layers.remove(m);
        }

        L.d("updatePosseMarkers get posse manager");
        BPosseManager posseManager = BMapManager.get().getPosseManager();

        L.d("updatePosseMarkers add markers back to map");
        for (Cluster<BWahooligan> posses : posseManager.getPosses()) {
            // The label is the first item's name, plus a count of the others: a cluster of three
            // named "Ann" first gives "Ann +2", and a single item gives just "Ann".
            String lbl = ((BWahooligan) posses.getItems().toArray()[0]).getName();
            int sz = posses.getItems().size() - 1;

            if (sz > 0) {
                lbl = lbl + " +" + sz;
            }

            // One marker per cluster, placed at the cluster's position.
            BPosseMarker m = BPosseMarker.createMarker(AndroidGraphicFactory.INSTANCE, activity, posses.getLatLong(), lbl);
            layers.add(m);
            L.d("updatePosseMarkers add ", m.getName());
        }
    }
}
