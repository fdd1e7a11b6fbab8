/*
 * Shows a menu of locally stored routes with a sync status row, a sort-mode row and a
 * retrace-to-start row, and lets the user select or reverse a route. onStart calls
 * reloadItems(false), which checks the local route count and asynchronously loads every route into
 * mUnsortedRoutes, then calls reloadItems(true) to sort that list into mRoutes and refresh the
 * menu. The Adapter rebuilds its rows from mRoutes and the loaded flag each time items are
 * recreated. Listeners started in onStart and stopped in onStop reload the list when the store
 * changes or a sync finishes, and close the menu stack when the selected route changes. The sort
 * mode is kept in Prefs, which onStart creates, so sort reads rely on onStart having run.
 */
package com.ralrevio.bolt.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.ralrevio.bolt.BApplication;
import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.bolt.service.routes.BRouteManager;
import com.ralrevio.bolt.service.wifi.BWifiManager;
import com.ralrevio.bolt.service.wifi.BWifiWakeLock;
import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterAction;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterInfo;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.boltcommon.cfg.BCfgManager;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.boltcommon.routes.BRouteSortMode;
import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.GpsConnector;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.routes.StdRouteManager.SelectRouteCallback;
import com.ralrevio.support.routes.StdRouteProviderType;
import com.ralrevio.support.routes.StdRouteTaskResult.StdRouteTaskResultType;
import com.ralrevio.support.routes.model.LocalRouteStore;
import com.ralrevio.support.routes.model.LocalRouteStore.QueryAllCallback;
import com.ralrevio.support.routes.model.ParseRoute;
import com.ralrevio.support.routes.model.Route;
import com.ralrevio.support.routes.model.RouteSyncManager;
import com.ralrevio.support.routes.provider.RouteProvider;
import com.ralrevio.support.stdworkout.StdFormatter;

import java.util.List;

public class BRouteMenuFragment extends BMenuFragment {

    /**
     * Height passed to multi-line rows: 200 on isElemnt builds, 160 otherwise.
     */
    public static final int MULTI_LINE_ITEM_HEIGHT = BApplication.BOLT_TYPE.isElemnt() ? 200 : 160;

    @NonNull
    private static final Logger L = new Logger("BRouteMenuFragment");

    /**
     * Footer for route rows: no left action, the centre selects the route and the right one
     * selects it reversed.
     */
    @NonNull
    protected static final FooterInfo FI_SELECT_REVERSE = new FooterInfo(
            FooterAction.NONE,
            FooterAction.SELECT,
            FooterAction.ROUTE_REVERSE);

    /**
     * Keeps async queries from overlapping: set just before queryAllAsync and cleared in its
     * callback, and while it is true further reloadItems(false) calls return without querying.
     */
    private boolean mReloadItemsTaskRunning = false;

    /**
     * Created in onStart and holds the sort mode under the key "sortMode".
     */
    private Prefs mPrefs;

    /**
     * Status row whose left text reports Wi-Fi, sync progress or time since the last sync; its
     * centre SYNC action starts a route sync.
     */
    @NonNull
    private final BMenuItemLR mStatusItem = new BMenuItemLR(R.string.map_status, "") {

        @NonNull
        final FooterInfo mFooterInfo = new FooterInfo(FooterAction.NONE, FooterAction.SYNC, FooterAction.NONE);

        @Override
        @NonNull
        protected FooterInfo getFooterInfo() {
            return mFooterInfo;
        }

        @Override
        protected boolean onFooterAction(@NonNull FooterAction action) {
            switch (action) {
                case SYNC:
                    BRouteManager.get().syncRoutes();
                    return true;
            }

            return super.onFooterAction(action);
        }

        // The checks run in priority order: a routes Wi-Fi wake lock held while not yet connected
        // wins, then an in-progress sync, and only then the last sync time.
        @Override
        protected Object getLeft() {
            {
                BWifiManager wifiManager = BWifiManager.get();
                if (wifiManager.hasWakeLock(BWifiWakeLock.ROUTES) && !wifiManager.isConnected()) {
                    return R.string.map_connecting_wifi;
                }
            }

            RouteSyncManager routeSyncManager = getSyncManager();

            StdRouteProviderType providerType = routeSyncManager.getSyncingProviderType();
            if (providerType != null) {
                Activity activity = getActivity();
                if (activity != null) {
                    return getString(R.string.map_syncing) + " " + providerType.getName(activity) + "...";
                } else {
                    return getString(R.string.map_syncing) + "...";
                }
            }

            // A last sync time of -1 means no sync has finished yet.
            long lastSyncTimeMs = routeSyncManager.getLastSyncTimeMs();
            if (lastSyncTimeMs == -1) {
                return R.string.map_never_synced;
            } else {
                long millisSinceLastSync = TimeInstant.nowMs() - lastSyncTimeMs;
                Resources resources = getResources();

                // Integer division truncates to the largest whole unit, e.g. 90,000,000 ms gives
                // 1500 mins, and 1500/60/24 = 1 so "1 day"; 5,400,000 ms gives 90 mins so "1
                // hour"; anything under 60,000 ms gives 0 mins and the plain synced text.
                int mins = (int) (millisSinceLastSync / 60000);
                if (mins / 60 / 24 > 0) {
                    int days = (mins / 60 / 24);
                    return resources.getQuantityString(R.plurals.map_synced_days_ago, days, days);
                } else if (mins / 60 > 0) {
                    int hours = (mins / 60);
                    return resources.getQuantityString(R.plurals.map_synced_hours_ago, hours, hours);
                } else if (mins > 0) {
                    return resources.getQuantityString(R.plurals.map_synced_mins_ago, mins, mins);
                } else {
                    return R.string.map_synced;
                }
            }
        }

    };

    /**
     * Starred sorting is only offered when Strava or RideWithGPS is authenticated; both
     * toggleSortMode and getSortMode depend on this.
     */
    private boolean allowStarredSort() {
        final RouteSyncManager routeSyncManager = getSyncManager();
        return routeSyncManager.isProviderAuthenticated(StdRouteProviderType.STRAVA) || routeSyncManager.isProviderAuthenticated(StdRouteProviderType.RIDEWITHGPS);
    }

    /**
     * Sort row: the right text names the current mode and the right footer action cycles to the
     * next mode.
     */
    private final BMenuItemLR mSortModeItem = new BMenuItemLR(R.string.SORT, "") {
        @Override
        @NonNull
        protected FooterInfo getFooterInfo() {
            if (isSelectable()) {
                return new FooterInfo(FooterAction.NONE, FooterAction.NONE, FooterAction.ROUTE_SORT);
            } else {
                return FI_NONE;
            }
        }

        @Override
        protected boolean isSelectable() {
            return true;
        }

        @Override
        protected boolean onFooterAction(@NonNull FooterAction action) {
            switch (action) {
                case ROUTE_SORT:
                    toggleSortMode();
                    return true;
            }

            return super.onFooterAction(action);
        }

        // A mode without a case here shows an empty right text.
        @Override
        protected Object getRight() {
            switch (getSortMode()) {
                case PROXIMITY:
                    return R.string.PROXIMITY;
                case DATE:
                    return R.string.DATE;
                case STARRED:
                    return R.string.STARRED;
                case AZ:
                    return R.string.AZ;
                default:
                    return "";
            }
        }
    };

    /**
     * Cycles PROXIMITY to DATE, DATE to STARRED (or to AZ when starred sorting is not allowed),
     * STARRED to AZ, and AZ back to PROXIMITY; each step stores the mode and re-sorts the cached
     * routes without querying the store again.
     */
    private void toggleSortMode() {
        final BRouteSortMode sortMode = getSortMode();

        switch (sortMode) {
            case PROXIMITY:
                setSortMode(BRouteSortMode.DATE);
                break;

            case DATE:
                if (allowStarredSort())
                    setSortMode(BRouteSortMode.STARRED);
                else
                    setSortMode(BRouteSortMode.AZ);
                break;

            case STARRED:
                setSortMode(BRouteSortMode.AZ);
                break;

            case AZ:
                setSortMode(BRouteSortMode.PROXIMITY);
                break;
        }
        reloadItems(true);
    }

    /**
     * Row that builds a route back to the start from the last ride; SELECT requests it and MORE
     * shows the explanation notification.
     */
    @NonNull
    private final BMenuItemLR mRetraceBackToStartMenuItem = new BMenuItemLR(R.string.route_RETRACE_BACK_TO_START, "") {
        @NonNull
        final FooterInfo mFooterInfo = new FooterInfo(FooterAction.NONE, FooterAction.SELECT, FooterAction.MORE);

        @Override
        @NonNull
        protected FooterInfo getFooterInfo() {
            return mFooterInfo;
        }

        @Override
        protected boolean isSelectable() {
            return true;
        }

        @Override
        protected boolean onFooterAction(@NonNull FooterAction action) {
            switch (action) {
                case SELECT: {
                    BRouteManager routeManager = BRouteManager.get();

                    L.i(">> BRouteManager selectRouteFromLastRideAsync in onFooterAction");
                    // The returned result type gives the immediate outcome, while the callback
                    // only clears the please-wait notification once the async work ends or fails.
                    StdRouteTaskResultType resultType = routeManager.selectRouteFromLastRideAsync(new SelectRouteCallback() {
                        @Override
                        public void onComplete(@NonNull Route route) {
                            BNotifManager.get().cancelPleaseWait();
                            L.i("<< BRouteManager onComplete in onFooterAction", route);
                        }

                        @Override
                        public void onFail(@NonNull StdRouteTaskResultType resultType) {
                            L.e("<< BRouteManager onFail in onFooterAction", resultType);
                            BNotifManager.get().cancelPleaseWait();
                        }
                    });

                    // On success the whole menu stack closes; with no workout the details
                    // notification is shown with false; any other failure is handled silently and
                    // still reports the action as consumed.
                    if (resultType.success()) {
                        getParent().popAllFragments();
                    } else if (resultType == StdRouteTaskResultType.NO_WORKOUT) {
                        BNotifManager.get().notifyRetraceBackToStartDetails(false);
                    }

                    return true;
                }
                case MORE: {
                    BNotifManager.get().notifyRetraceBackToStartDetails(true);
                    return true;
                }
            }

            return super.onFooterAction(action);
        }
    };

    /**
     * Help text shown only when the store holds no routes.
     */
    private final BMenuItemMultiLine mStatusDetailItem = new BMenuItemMultiLine("", MULTI_LINE_ITEM_HEIGHT) {
        @Override
        @NonNull
        protected Object getTitle() {
            // With no stored routes, the title is the first-sync message while syncing and the
            // companion hint otherwise; once routes exist it is empty.
            if (getSyncManager().isSyncing()) {
                int routeCount = LocalRouteStore.queryRouteCount(0);
                if (routeCount == 0)
                    return R.string.map_first_sync;
                return "";

            } else {
                int routeCount = LocalRouteStore.queryRouteCount(0);
                if (routeCount == 0)
                    return R.string.map_no_routes_companion;
                return "";
            }
        }
    };

    protected final BMenuItemDivider mDividerItem = new BMenuItemDivider();

    /**
     * Sorted routes the Adapter turns into rows; the debug mock-location entry also copies from
     * it.
     */
    @NonNull
    final Array<ParseRoute> mRoutes = new Array<>();

    /**
     * Result of the last successful query, kept so every re-sort starts from the same list without
     * another query.
     */
    @NonNull
    private final Array<ParseRoute> mUnsortedRoutes = new Array<>();

    /**
     * False until the first query returns or the store is found empty; until then addRoutes shows
     * only a loading row.
     */
    boolean mRoutesLoaded = false;

    /**
     * Any change in the local store runs a full reload through the query path.
     */
    @NonNull
    private final LocalRouteStore.Listener mLocalRouteStoreListener = new LocalRouteStore.Listener() {

        @Override
        protected void onChanged(int routeCount) {
            L.i("<< LocalRouteStore onChanged routeCount=", routeCount);
            reloadItems(false);
        }
    };

    /**
     * A finished sync reloads the list through the query path.
     */
    @NonNull
    private final RouteSyncManager.Listener mRouteSyncListener = new RouteSyncManager.Listener() {

        @Override
        protected void onSyncComplete() {
            L.d("<< RouteSyncManager onSyncComplete");
            reloadItems(false);
        }
    };

    /**
     * When a route gets selected elsewhere the menu stack is closed.
     */
    @NonNull
    private final BRouteManager.Listener mRouteManagerListener = new BRouteManager.Listener() {

        @Override
        protected void onSelectedRouteChanged() {
            getParent().popAllFragments();
        }
    };

    public BRouteMenuFragment() {
    }

    public static Fragment newInstance() {
        return new BRouteMenuFragment();
    }

    @NonNull
    private RouteSyncManager getSyncManager() {
        BRouteManager routeManager = BRouteManager.get();
        return routeManager.getRouteSyncManager();
    }

    /**
     * With sortEnabled the cached unsorted routes are sorted by the current mode into mRoutes and
     * the menu refreshed; if the cache is empty nothing happens and mRoutes keeps its previous
     * contents. Without it the store is queried and the sort branch runs from the callback.
     */
    private void reloadItems(boolean sortEnabled) {
        if (sortEnabled) {
            // The last known location is fetched for every sort and handed to the sort mode with
            // the routes.
            Location lastKnownLocation = GpsConnector.getLastKnownLocation(getActivityNonNull());
            if (mUnsortedRoutes.size() > 0) {
                List<ParseRoute> sortedRoutes = getSortMode().getSortedRoutes(lastKnownLocation, mUnsortedRoutes);
                mRoutes.clear();
                mRoutes.addAll(sortedRoutes);

                refreshItems(true, "BRouteMenuFragment sortItems");
            }
        } else {
            int routeCount = LocalRouteStore.queryRouteCount(0);

            // An empty store skips the query: the cache is cleared and the loaded flag set, so
            // addRoutes shows the status detail row instead of the loading row.
            if (routeCount == 0) {
                L.d("reloadItems no routes, don't bother with the query");
                mUnsortedRoutes.clear();
                mRoutesLoaded = true;
                refreshItems(true, "BRouteMenuFragment reloadItems");
                return;
            }

            if (mReloadItemsTaskRunning) {
                L.v("refreshView mReloadItemsTaskRunning");
                return;
            }

            mReloadItemsTaskRunning = true;

            L.i(">> ParseRoute queryAll in reloadItems");
            LocalRouteStore.queryAllAsync(new QueryAllCallback() {

                // Both flags are reset before any check, so a failed or late result still frees
                // the guard and no later reload is blocked.
                @Override
                public void onComplete(@Nullable List<ParseRoute> parseRoutes) {
                    mReloadItemsTaskRunning = false;
                    mRoutesLoaded = true;

                    // A null result leaves the previous cached routes in place.
                    if (parseRoutes == null) {
                        L.e("<< LocalRouteStore onComplete in reloadItems FAILED");
                        return;
                    } else {
                        L.i("<< LocalRouteStore onComplete in reloadItems", parseRoutes.size());
                    }

                    // The result is dropped once the fragment has no activity or is being removed.
                    if (getActivity() == null || isRemoving()) {
                        L.d("ParseQuery::done Fragment closed, bail");
                        return;
                    }

                    mUnsortedRoutes.clear();
                    mUnsortedRoutes.addAll(parseRoutes);

                    mRoutesLoaded = true;
                    // Hands the new routes to the sort branch, which fills mRoutes and refreshes
                    // the menu.
                    reloadItems(true);
                }
            });
        }
    }

    /**
     * Base for debug rows that react only to SELECT; every other action returns false without
     * reaching the base handler.
     */
    abstract class SelectItem extends BMenuItemLR {

        SelectItem(@NonNull String title, @NonNull String right) {
            super(title, right);
        }

        @Override
        @NonNull
        protected FooterInfo getFooterInfo() {
            return FI_SELECT;
        }

        @Override
        protected boolean onFooterAction(@NonNull FooterAction action) {
            switch (action) {
                case SELECT:
                    onSelect();
                    return true;
            }

            return false;
        }

        abstract void onSelect();

    }

    /**
     * Row for one route; a null route draws a placeholder, cannot be selected and has no footer
     * actions.
     */
    protected class RouteItem extends BMenuItem {

        private ParseRoute mRoute;

        RouteItem(ParseRoute route) {
            mRoute = route;
        }

        public void setRoute(ParseRoute route) {
            mRoute = route;
        }

        @Override
        @NonNull
        protected final View createView(@NonNull Context context) {
            RouteItemView view = new RouteItemView(context);
            populateView(view);
            return view;
        }

        @Override
        protected void populateView(@NonNull View view) {
            RouteItemView riv = (RouteItemView) view;
            if (mRoute == null)
                riv.setNoRoute();
            else
                riv.setValues(mRoute, isDark());

        }

        /**
         * The selected row is drawn with the dark colours, so the highlight follows selection.
         */
        protected boolean isDark() {
            return isItemSelected(this);
        }

        @Override
        @NonNull
        protected BFooterView.FooterInfo getFooterInfo() {
            if (mRoute == null) {
                return FI_NONE;
            } else {
                return FI_SELECT_REVERSE;
            }
        }

        @Override
        protected boolean onFooterAction(@NonNull FooterAction action) {
            if (mRoute == null) {
                return false;
            } else {
                BRouteManager routeManager = BRouteManager.get();

                // Selection runs async with no callback, so the menu closes right away; the
                // reverse choice also shows a reverse-route warning.
                switch (action) {
                    case ROUTE_REVERSE:
                        routeManager.selectRouteAsync(mRoute, true, null);
                        getParent().popAllFragments();
                        BNotifManager.get().notifyReverseRouteWarning();
                        return true;

                    case SELECT:
                        routeManager.selectRouteAsync(mRoute, false, null);
                        getParent().popAllFragments();
                        return true;
                }

                return false;
            }
        }

        @Override
        protected boolean isSelectable() {
            return mRoute != null;
        }

        @Override
        public String toString() {
            return "RouteItem [" + mRoute + "]";
        }

    }

    /**
     * Builds the menu rows; a hidden debug section appears after up is pressed six times in a row
     * on the top item.
     */
    protected class Adapter extends BMenuAdapter {
        private boolean showDebugMenu = false;
        private int mUpTopCount = 0;

        public Adapter(@NonNull Context context) {
            super(context);
        }

        /**
         * Debug rows need both an alpha-plus user profile and the flag set by selectPrev.
         */
        private void addDebugMenu() {
            if (BCfgManager.get().getUserProfile().isAlphaPlus() && showDebugMenu) {
                add(new BMenuItemHeader("Debug"));

                add(new SelectItem("Map Management", ">") {
                    void onSelect() {
                        BMapMenuFragment mf = new BMapMenuFragment();
                        pushFragment(mf);
                    }
                });

                add(new SelectItem("Sync All", "") {
                    @NonNull
                    String state = "";

                    @Override
                    protected Object getRight() {
                        return state;
                    }

                    void onSelect() {
                        // The right text shows "..." once a sync is requested; nothing here clears
                        // it.
                        state = "...";
                        refreshItems(false, "syncAll");

                        BRouteManager routeManager = BRouteManager.get();
                        routeManager.syncRoutes();
                    }
                });

                {
                    Context context = getContext();
                    // One read-only row per route provider with its name and authentication state.
                    for (RouteProvider provider : getSyncManager().getProviders()) {
                        add(new BMenuItemLR(provider.getStdRouteProviderType().getName(context), provider.isAuthenticated() ? "Auth" : "No Auth"));
                    }
                }

                add(new SelectItem("Unpin All", "") {
                    void onSelect() {
                        Activity activity = getActivity();

                        if (activity == null) {
                            L.e("onSelect no activity");
                            return;
                        }

                        // Deletes all local routes and empties mRoutes directly so the rows
                        // disappear at once.
                        LocalRouteStore.deleteAll(activity, null, -1L);
                        mRoutes.clear();
                        refreshItems(true, "unpinAll");
                    }
                });

                add(new SelectItem("Mock location", ">") {
                    void onSelect() {
                        BMockRouteFragment mrf = new BMockRouteFragment();
                        // The mock-location page gets a copy of the current sorted routes.
                        mrf.mRoutes.addAll(mRoutes);
                        pushFragment(mrf);
                    }
                });

                add(mDividerItem);
            }
        }

        /**
         * Rows are added in order: a loading row only, or the status row followed either by the
         * detail row alone (empty store) or by sort, retrace, a header with the count, and the
         * route rows or an empty-list message.
         */
        protected void addRoutes() {
            if (!mRoutesLoaded) {
                add(new BMenuItemLR(R.string.map_loading, ""));
                return;
            }
            add(mStatusItem);

            {
                // The store count is checked rather than mRoutes, so an empty store shows the
                // detail row even if mRoutes still holds old entries.
                int routeCount = LocalRouteStore.queryRouteCount(0);
                if (routeCount == 0) {
                    add(mStatusDetailItem);
                    return;
                }
            }

            add(mSortModeItem);
            add(mRetraceBackToStartMenuItem);

            int routeCount = mRoutes.size();

            String title = getString(R.string.Routes) + " (" + routeCount + ")";
            add(new BMenuItemHeader(title));

            if (routeCount > 0) {
                for (ParseRoute route : mRoutes) {
                    add(new RouteItem(route));
                }
            } else {
                // The empty-list message depends on the sort mode: proximity gets the no-GPS text,
                // starred gets one hint per authenticated provider, and every other mode the
                // generic no-routes text.
                String msg = "";
                switch (getSortMode()) {
                    case PROXIMITY:
                        msg = getString(R.string.map_no_gps_sort_msg);
                        break;
                    case STARRED:
                        if (getSyncManager().isProviderAuthenticated(StdRouteProviderType.STRAVA))
                            msg = getString(R.string.map_star_route_strava) + "\n";
                        if (getSyncManager().isProviderAuthenticated(StdRouteProviderType.RIDEWITHGPS))
                            msg = msg + getString(R.string.Pin_routes_on_RideWithGPS) + "\n";
                        break;
                    default:
                        msg = getString(R.string.You_do_not_have_any_routes) + "\n";
                }
                BMenuItemMultiLine item = new BMenuItemMultiLine(msg, MULTI_LINE_ITEM_HEIGHT);
                add(item);
            }
        }


        @Override
        protected void recreateItems() {
            clear();
            addDebugMenu();
            addRoutes();
        }

        /**
         * Each up press that does not move the selection counts toward opening the debug menu;
         * selectNext resets the count.
         */
        @Override
        protected boolean selectPrev() {
            // On the top item, up stays there (instead of the base menu's wrap to the last item)
            boolean selected = getSelectedItem() != getFirstSelectableItem() && super.selectPrev();
            if (!selected) {
                mUpTopCount++;
                // The test is for exactly 6, so the menu is shown once and further presses only
                // keep counting.
                if (mUpTopCount == 6) {
                    showDebugMenu = true;
                    refreshItems(true, "selectPrev");
                }
            }
            return selected;
        }

        @Override
        protected boolean selectNext() {
            mUpTopCount = 0;
            return super.selectNext();
        }

    }

    @Override
    protected BMenuAdapter createAdapter(@NonNull Context context) {
        return new Adapter(context);
    }

    /**
     * The list is reloaded first, then the three listeners start with the current activity, and
     * the sort preferences are created last.
     */
    @Override
    public void onStart() {
        super.onStart();

        reloadItems(false);

        Activity activity = getActivity();
        mRouteSyncListener.start(activity);
        mLocalRouteStoreListener.start(activity);
        mRouteManagerListener.start(activity);

        mPrefs = new Prefs(activity, "BRouteMenuFragment");
    }

    /**
     * Listeners stop in the reverse of their start order.
     */
    @Override
    public void onStop() {
        super.onStop();
        mRouteManagerListener.stop();
        mLocalRouteStoreListener.stop();
        mRouteSyncListener.stop();
    }

    /**
     * Falls back to DATE when no code is stored or the code is unknown, and also when STARRED is
     * stored but no provider allows it; the stored value is left unchanged in that case.
     */
    @NonNull
    private BRouteSortMode getSortMode() {
        int c = mPrefs.getInt("sortMode", BRouteSortMode.DATE.getCode());

        BRouteSortMode bRouteSortMode = BRouteSortMode.fromCode(c);
        if (bRouteSortMode == null)
            return BRouteSortMode.DATE;

        if (bRouteSortMode == BRouteSortMode.STARRED && !allowStarredSort())
            return BRouteSortMode.DATE;

        return bRouteSortMode;
    }

    /**
     * Stores the mode code and re-sorts the cached routes right away.
     */
    private void setSortMode(@NonNull BRouteSortMode sm) {
        mPrefs.putInt("sortMode", sm.getCode());
        reloadItems(true);
    }

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @Override
    @NonNull
    public BPageDefn getPageDefn() {
        // Marks this page as the route menu with a value of 0.
        return new BPageDefn(BPageDefn.BPageType.ROUTE_MENU, 0);
    }

    /**
     * The left footer button acts as back on this page.
     */
    @Override
    protected boolean isLeftFooterBack() {
        return true;
    }

    /**
     * Custom-drawn route row with a fixed height of 60 pixels and the width the parent offers.
     */
    private static class RouteItemView extends View {

        private static final int HEIGHT = 60;
        /**
         * Read from getContext() when the view is built; the null checks below guard its use.
         */
        Context context = getContext();

        @NonNull
        private final BBounds mNameBounds = new BBounds();

        /**
         * Route names are fitted between text sizes 20 and 22; distance text uses a fixed size of
         * 18.
         */
        @NonNull
        private final BTextPaint mNamePaint = new BTextPaint(3, 7).setMaxTextSize(22).setMinTextSize(20);

        @NonNull
        private final BBounds mDistanceBounds = new BBounds();

        @NonNull
        private final BTextPaint mDistancePaint = new BTextPaint(1, 1).setFixedTextSize(18);

        RouteItemView(@NonNull Context context) {
            super(context);
        }

        void setNoRoute() {
            if (context != null)
                mNamePaint.setText(ToString.fromStrOrId(context, R.string.map_no_route));
            mDistancePaint.setText("");
            setBackgroundColor(Color.WHITE);
            mNamePaint.setBlack();
        }

        void setValues(@NonNull Route route, boolean darkTheme) {
            // Starred routes get a star glyph and a space in front of the name.
            String routeName = route.isStarred()
                    ? (char) 0x2605 + " " + route.getName()
                    : route.getName();
            mNamePaint.setText(routeName);

            String dist;
            StdFormatter formatter = StdFormatter.get();
            String units = formatter.getUnitsStr(CruxDataType.DISTANCE, false );
            // The distance is formatted in the user's units with the unit string appended, and the
            // provider name is added for every provider except ASSET.
            dist = formatter.fmtDistance(route.getDistance().asMeters(), false) + units;


            if (route.getStdRouteProviderType() != StdRouteProviderType.ASSET && context != null) {
                dist += " - " + route.getStdRouteProviderType().getName(context);
            }

            mDistancePaint.setText(dist);

            // Dark rows get a black background with white text; otherwise white with black text.
            if (darkTheme) {
                setBackgroundColor(Color.BLACK);
                mNamePaint.setWhite();
                mDistancePaint.setWhite();
            } else {
                setBackgroundColor(Color.WHITE);
                mNamePaint.setBlack();
                mDistancePaint.setBlack();
            }

            // Forces a redraw so the new text and colours appear.
            invalidate();
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            // Both texts take the full canvas with different padding, the name with extra bottom
            // padding and the distance with extra top padding; where each lands within it depends
            // on its paint's settings.
            mNameBounds.set(canvas).addPadd(5, 5, 5, 10).drawText(canvas, mNamePaint);
            mDistanceBounds.set(canvas).addPadd(5, 10, 5, 5).drawText(canvas, mDistancePaint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width comes from the measure spec whatever its mode, and the height is always
            // HEIGHT.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, HEIGHT);
        }
    }
}
