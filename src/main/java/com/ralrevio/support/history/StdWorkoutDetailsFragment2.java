/*
 * Shows one stored workout as a scrolling list of detail cards, followed by a last row that opens
 * the card-order editor, with a map view added as the first child of the fragment's view. onCreate
 * resolves the workout id and its StdPeriodDao from the arguments. onStart registers six
 * listeners, refreshes upload states and loads the workout data, and onStop unregisters them.
 * Loaded data goes into mData, refreshCards turns it into mCards, and the adapter methods render
 * those cards, which read fragment state back through mCardParent. Per-site upload state is built
 * from local records, corrected by a remote status query and updated by upload events; sharing
 * sends either the raw FIT file or an exported copy.
 */
package com.ralrevio.support.history;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrevio.common.android.Screen;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.util.Array;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.R;
import com.ralrevio.support.cloud.CloudId;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.database.StdDatabase;
import com.ralrevio.support.database.StdDatabaseManager;
import com.ralrevio.support.database.StdDeviceIdManager;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.export.Exporter;
import com.ralrevio.support.export.StdExportType;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.map.StdMapActivity;
import com.ralrevio.support.map.StdMapView;
import com.ralrevio.support.parse.ParseShareSiteStatus;
import com.ralrevio.support.segments.StdSegmentId;
import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.ShareSiteDataStore;
import com.ralrevio.support.share.ShareSiteType;
import com.ralrevio.support.share.ShareSiteUploadManager;
import com.ralrevio.support.share.ShareSiteUploadResult;
import com.ralrevio.support.share.ShareSiteUploadState;
import com.ralrevio.support.stdworkout.StdFitFile;
import com.ralrevio.support.stdworkout.StdPeriodDao;
import com.ralrevio.support.stdworkout.StdWorkoutFit;
import com.ralrevio.support.stdworkout.StdWorkoutId;
import com.ralrevio.support.stdworkout.StdWorkoutLiveStateManager;
import com.ralrevio.support.stdworkout.StdWorkoutTransferStateManager;
import com.ralrevio.support.view.StdListViewItem;
import com.ralrevio.support.view.StdProgressDialog;
import com.ralrevio.support.view.StdRecyclerView;
import com.ralrevio.support.view.UserRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Workout details when using a {@link StdRecyclerView}.
 */
@SuppressWarnings("WeakerAccess")
public class StdWorkoutDetailsFragment2 extends StdListFragment {
    
    /**
     * View type of the extra last row. onItemCreate tests for it before decoding card type codes,
     * so a card type sharing this code would be shown as the reorder row.
     */
    private static final int REORDER_ITEMS_VIEW_TYPE = 9999;
    
    /**
     * Static, so the setting applies to every instance. When true, onShareClicked skips the format
     * menu and sends the raw FIT file.
     */
    private static boolean sShareFitOnly = false;

    @NonNull private static final Logger L = new Logger("StdWorkoutDetailsFragment2");
    
    public static void setShareFitOnly(boolean shareFitOnly) {
        StdWorkoutDetailsFragment2.sShareFitOnly = shareFitOnly;
    }
    
    /**
     * Rebuilt in place by StdWorkoutDetailsCard.populateCards in refreshCards. Adapter position N
     * maps to mCards.get(N), and the position equal to its size is the reorder row.
     */
    @NonNull private final Array<StdWorkoutDetailsCard> mCards = new Array<>();
    /**
     * Used only by reloadFitSoon to delay and collapse reload requests.
     */
    @NonNull private final Handler mReloadFitHandler = new Handler("StdWorkoutDetailsFragment2");
    /**
     * Holds only authorized upload-provider site types, as kept by refreshUploadStates. The upload
     * listener's setState ignores any site type missing from this map, so a type must be added
     * here before live events can change it.
     */
    @NonNull private final Map<ShareSiteType, ShareSiteUploadState> mUploadStates = new HashMap<>();
    
    /**
     * ShareSiteType -> ShareSiteWorkoutId
     */
    private final Map<ShareSiteType, String> mShareSiteWorkoutIds = new HashMap<>();

    /**
     * Shared by every export in onShareClicked, so only one progress dialog exists per fragment.
     */
    @NonNull private final StdProgressDialog mStdProgressDialog = new StdProgressDialog().setTitle("Exporting...");
    /**
     * Replaced in onCreate by the DAO queried for this workout, and refreshed from the database
     * when the workout changes.
     */
    @NonNull private StdPeriodDao mWorkoutDao = new StdPeriodDao();
    /**
     * Replaced in onCreate from the arguments. Every listener compares incoming ids against it to
     * ignore events for other workouts.
     */
    @NonNull private StdWorkoutId mStdWorkoutId = new StdWorkoutId("", 0);
    
    /**
     * Null until the first StdWorkoutDetailsDataTask completes, and it can be null afterwards if
     * the task yields nothing. refreshCards does nothing while it is null.
     */
    @Nullable private StdWorkoutDetailsData mData;
    /**
     * Non-null only while a load runs. reloadFit uses it to refuse a second concurrent load, and
     * the task's onComplete clears it.
     */
    @Nullable private StdWorkoutDetailsDataTask mDataTask;
    /**
     * Filled by the map view's bitmap callback and handed to cards through getMapBitMap.
     */
    @Nullable private Bitmap mStdMapViewBitmap;

    // Handle ShareSiteDataStore auth changes
    @NonNull private final ShareSiteDataStore.Listener mShareSiteDataStoreListener = new ShareSiteDataStore.Listener() {

        @Override
        protected void onAuthChanged(@NonNull ShareSiteType shareSiteType) {
            // A site gaining or losing authorization changes which entries belong in
            // mUploadStates, so the whole state set is rebuilt.
            L.i("<< ShareSiteDataStore onAuthChanged", shareSiteType);
            refreshUploadStates();
        }
    };
    
    // Handle ShareSiteUploadService updates
    @NonNull private final ShareSiteUploadManager.Listener mShareSiteUploadServiceListener = new ShareSiteUploadManager.Listener() {

        @Override
        protected void onUploadFailed(@NonNull StdWorkoutId stdWorkoutId, @NonNull ShareSiteType shareSiteType, @NonNull ShareSite.UploadErrorType uploadErrorType) {
            L.e("<< ShareSiteUploadManager onUploadFailed", stdWorkoutId, shareSiteType, uploadErrorType);
            // A failed upload returns the site to NOT_UPLOADED, so the card can offer the upload
            // again.
            setState(shareSiteType, stdWorkoutId.getWorkoutNum(), ShareSiteUploadState.NOT_UPLOADED);
        }

        @Override
        protected void onUploadPercent(@NonNull StdWorkoutId stdWorkoutId, @NonNull ShareSiteType shareSiteType, int percent) {
            // Every progress tick reports UPLOADING. setState only rebinds the list when the state
            // actually changes, so repeated ticks cost no redraw.
            setState(shareSiteType, stdWorkoutId.getWorkoutNum(), ShareSiteUploadState.UPLOADING);
        }

        @Override
        protected void onUploadQueued(@NonNull StdWorkoutId stdWorkoutId, @NonNull ShareSiteType shareSiteType) {
            L.i("<< ShareSiteUploadManager onUploadQueued", stdWorkoutId, shareSiteType);
            setState(shareSiteType, stdWorkoutId.getWorkoutNum(), ShareSiteUploadState.QUEUED);
        }

        @Override
        protected void onUploadSuccess(@NonNull StdWorkoutId stdWorkoutId, @NonNull ShareSiteType shareSiteType, String siteWorkoutId) {
            L.i("<< ShareSiteUploadManager onUploadSuccess", stdWorkoutId, shareSiteType);
            // The id is stored before the state change so that, once the card is redrawn,
            // onLaunchShareSite can already open the workout's page on the site.
            mShareSiteWorkoutIds.put(shareSiteType, siteWorkoutId);
            setState(shareSiteType, stdWorkoutId.getWorkoutNum(), ShareSiteUploadState.UPLOADED);
        }

        // Shared by all four callbacks; it applies a state only for this workout and only for a
        // site type already tracked.
        void setState(@NonNull ShareSiteType shareSiteType, int workoutNum, @NonNull ShareSiteUploadState shareSiteUploadState) {
            // Matches on the workout number alone, unlike the other listeners, which compare the
            // full StdWorkoutId.
            if (workoutNum != mStdWorkoutId.getWorkoutNum()) {
                L.w("setState not mine", shareSiteType, workoutNum);
                return;
            } else if (!mUploadStates.containsKey(shareSiteType)) {
                L.w("setState unexpected shareSiteType", shareSiteType, workoutNum);
                return;
            }
            
            L.i("setState", shareSiteType, shareSiteUploadState);
            // Map.put returns the previous value. For example, UPLOADING replacing UPLOADING
            // compares equal and skips the redraw, while QUEUED replacing NOT_UPLOADED triggers
            // one.
            if (mUploadStates.put(shareSiteType, shareSiteUploadState) != shareSiteUploadState) {
                notifyDataSetChanged();
            }
        }
    };

    /**
     * The bridge through which the cards read fragment state (data, map bitmap, upload info,
     * context) and report clicks back to the fragment.
     */
    @NonNull private final StdWorkoutDetailsCard.Parent mCardParent = new StdWorkoutDetailsCard.Parent() {

        @Override
        public void onMapClicked() {
            L.i("<< StdWorkoutDetailsCardParent onMapClicked");
            // Opens the full map screen for the same workout id.
            StdMapActivity.launch(getActivityNonNull(), false, false, false, true, true, mStdWorkoutId, null);
        }

        @Override
        public void onLineGraphClicked(@Nullable Float meters) {

        }

        @Override
        public void onSegmentClick(long activityId, @NonNull StdSegmentId stdSegmentId) {
            L.i("<< StdWorkoutDetailsCardParent onSegmentClick", activityId, stdSegmentId);

            // The Strava page is built from the activity id, with the segment's provider id as the
            // fragment.
            String url = "https://www.strava.com/activities/" + activityId + "#" + stdSegmentId.getProviderId();
            // The catch covers devices with no app able to view the link; the click is then only
            // logged.
            try {
                Intent i = new Intent("android.intent.action.VIEW", Uri.parse(url));
                startActivity(i);
            } catch (ActivityNotFoundException anfe) {
                L.e("onSegmentClick ActivityNotFoundException", anfe);
                anfe.printStackTrace();
            }
        }

        @Override
        public void onShareClicked() {
            StdWorkoutDetailsFragment2.this.onShareClicked();
        }

        @Override
        public void onLaunchShareSite(@NonNull ShareSiteType shareSiteType) {
            String shareSiteWorkoutId = mShareSiteWorkoutIds.get(shareSiteType);
            // With no known site workout id (none recorded locally or remotely), the site's home
            // page opens instead of the workout page.
            String url = (shareSiteWorkoutId == null) ? shareSiteType.getHomePageUrl() : shareSiteType.getWorkoutUrl(shareSiteWorkoutId);
            L.i("onLaunchShareSite", shareSiteType, url);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }

        @Override
        @NonNull
        public Pair<ShareSiteUploadState, ShareSiteUploadResult> getUploadInfo(@NonNull ShareSiteType shareSiteType) {
            // May be null for a site type not kept in mUploadStates, for example one that is not
            // authorized.
            ShareSiteUploadState uploadState = mUploadStates.get(shareSiteType);
            ShareSiteUploadResult uploadResult = ShareSiteUploadManager.get().getResult(mStdWorkoutId, shareSiteType);
            return new Pair<>(uploadState, uploadResult);
        }

        @Override
        @Nullable
        public Bitmap getMapBitMap() {
            return mStdMapViewBitmap;
        }

        @Override
        @Nullable
        public StdWorkoutDetailsData getStdWorkoutDetailsData() {
            return mData;
        }

        @Override
        @Nullable
        public Context getContext() {
            // May return null once the activity is finishing, so cards must handle a null context.
            return getActivityNotFinished();
        }
    };

    // Handle StdPeriodDao updates
    @NonNull private final StdPeriodDao.Listener mStdPeriodDaoListener = new StdPeriodDao.Listener() {
        
        @Override
        protected void onWorkoutDeleted(@NonNull StdWorkoutId stdWorkoutId) {
            // Events for other workouts are ignored. This same guard opens the other workout
            // listeners below.
            if (!mStdWorkoutId.equals(stdWorkoutId)) return;
            L.i("<< StdPeriodDao onWorkoutDeleted", stdWorkoutId);
            // The workout shown here no longer exists, so the host is asked to close this
            // fragment.
            getParent().closeStdWorkoutDetailsFragment2();
        }
        
        @Override
        protected void onWorkoutChanged(@NonNull StdWorkoutId stdWorkoutId) {
            if (!mStdWorkoutId.equals(stdWorkoutId)) return;
            L.d("<< StdPeriodDao onWorkoutChanged", stdWorkoutId);
            StdDatabase db = StdDatabaseManager.db();
            // The DAO is refreshed first so that the delayed reload and later upload checks read
            // the changed record.
            mWorkoutDao.refresh(db);
            reloadFitSoon("onWorkoutChanged");
        }
    };
    
    // Handle workout transfer state change updates
    @NonNull private final StdWorkoutTransferStateManager.Listener mStdWorkoutTransferStateManagerListener = new StdWorkoutTransferStateManager.Listener() {

        @Override
        protected void onTransferStateChanged(@NonNull StdWorkoutId stdWorkoutId, @NonNull StdWorkoutTransferStateManager.StdWorkoutTransferState prevTransferState) {
            if (!mStdWorkoutId.equals(stdWorkoutId)) return;
            L.i("<< StdWorkoutTransferStateManager onTransferStateChanged", stdWorkoutId, prevTransferState);
            // Transfer and live-state changes may alter the stored data, so each schedules a
            // delayed reload rather than loading at once.
            reloadFitSoon("onTransferStateChanged");
        }
    };

    // Handle workout live state updates
    @NonNull private final StdWorkoutLiveStateManager.Listener mStdWorkoutLiveStateManagerListener = new StdWorkoutLiveStateManager.Listener() {

        @Override
        protected void onLiveWorkoutState(@NonNull StdWorkoutId stdWorkoutId, @NonNull StdWorkoutLiveStateManager.StdWorkoutLiveState stdWorkoutLiveState, @NonNull StdWorkoutLiveStateManager.StdWorkoutLiveSource stdWorkoutLiveSource) {
            if (!mStdWorkoutId.equals(stdWorkoutId)) return;
            L.i("<< StdWorkoutLiveStateManager onLiveWorkoutState", stdWorkoutId, stdWorkoutLiveSource);
            reloadFitSoon("onLiveWorkoutState");
        }

        @Override
        protected void onNotLive(@NonNull StdWorkoutId stdWorkoutId) {
            if (!mStdWorkoutId.equals(stdWorkoutId)) return;
            L.i("<< StdWorkoutLiveStateManager onNotLive", stdWorkoutId);
            reloadFitSoon("onNotLive");
        }
    };

    // Handle reorder items
    @NonNull private final StdWorkoutDetailsCardOrderFragment.Listener mStdWorkoutDetailsCardOrderFragmentListener =
            new StdWorkoutDetailsCardOrderFragment.Listener() {

        @Override
        protected void onChanged() {
            L.i("<< StdWorkoutDetailsCardOrderFragment onChanged");
            // Only the card order changed, so the cards are rebuilt from the existing mData
            // without reloading the file.
            refreshCards("card order changed");
        }
    };
    
    //******************************************************************************************
    // Fragment Methods
    //******************************************************************************************
    
    @Override
    public void onCreate(@Nullable Bundle state) {
        L.i("onCreate");
        super.onCreate(state);
        
        // Reads the id under the same "stdWorkoutId" key that create() writes.
        StdWorkoutId stdWorkoutId = StdWorkoutId.fromBundle(getArgumentsNonNull(), "stdWorkoutId");
        if (stdWorkoutId == null) {
            L.e("onCreate no stdWorkoutId");
            // Without an id there is nothing to show. The host is asked to close the fragment and
            // the fields keep their initial values.
            getParent().closeStdWorkoutDetailsFragment2();
            return;
        } else {
            mStdWorkoutId = stdWorkoutId;
        }
        
        // The workout may have been deleted since the fragment was created; the fragment closes in
        // that case as well.
        StdPeriodDao stdPeriodDao = StdPeriodDao.queryWorkout(mStdWorkoutId);
        if (stdPeriodDao == null) {
            L.e("onCreate no stdPeriodDao");
            getParent().closeStdWorkoutDetailsFragment2();
            return;
        } else {
            mWorkoutDao = stdPeriodDao;
        }
    }
    
    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base view is cast to ViewGroup so the map view can be inserted as a child.
        ViewGroup viewGroup = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        // Add the StdMapView as the first child of the view
        StdMapView stdMapView = getStdMapView();
        // The map view is added only when the base class provides one.
        if (stdMapView != null) {
            viewGroup.addView(stdMapView, 0);
            // In bitmap mode the map hands over a Bitmap instead of being shown live. It is stored
            // for getMapBitMap and the list is rebound so the map card can draw it.
            stdMapView.setBitmapFactoryMode(new StdMapView.StdMapViewBitmapCallback() {
                @Override
                public void onBitmap(@NonNull Bitmap bitmap) {
                    StdWorkoutDetailsFragment2.this.mStdMapViewBitmap = bitmap;
                    notifyDataSetChanged();
                }
            });
        }

        return viewGroup;
    }

    @Override
    public void onStart() {
        L.i("onStart");
        super.onStart();

        Activity activity = getActivityNonNull();
        
        // Each listener started here is stopped in onStop, so events arrive only while the
        // fragment is started.
        mStdPeriodDaoListener.start(activity);
        mShareSiteUploadServiceListener.start(activity);
        mShareSiteDataStoreListener.start(activity);
        mStdWorkoutLiveStateManagerListener.start(activity);
        mStdWorkoutTransferStateManagerListener.start(activity);
        mStdWorkoutDetailsCardOrderFragmentListener.start(activity);

        // Upload states are rebuilt on every start because authorization or uploads may have
        // changed while the fragment was stopped.
        refreshUploadStates();

        // Loads the workout data on every start. If a load is already running, this call is
        // ignored.
        reloadFit("onStart");
    }

    @Override
    public void onStop() {
        L.i("onStop");
        super.onStop();

        mStdPeriodDaoListener.stop();
        mShareSiteUploadServiceListener.stop();
        mShareSiteDataStoreListener.stop();
        mStdWorkoutLiveStateManagerListener.stop();
        mStdWorkoutTransferStateManagerListener.stop();
        mStdWorkoutDetailsCardOrderFragmentListener.stop();
    }
    
    //******************************************************************************************
    // StdRecyclerViewAdapter
    //******************************************************************************************
    
    @Override
    protected int getItemCount() {
        // With no cards there is also no reorder row. For example, 3 cards give 4 items, and
        // position 3 is the reorder row.
        if (mCards.size() > 0) {
            return mCards.size() + 1; // +1 for reorder items
        } else {
            return 0;
        }
    }

    @Override
    protected int getItemViewType(int position) {
        // The position just past the last card is the reorder row.
        if (position == mCards.size()) {
            return REORDER_ITEMS_VIEW_TYPE;
        }
        
        StdWorkoutDetailsCard card = mCards.get(position);
        // A missing card falls back to view type 0, and onItemPopulate logs the same position
        // again.
        if (card == null) {
            L.e("getStdRecyclerItemViewType no card", position);
            return 0;
        } else {
            return card.getItemViewType();
        }
    }

    @NonNull
    @Override
    protected StdRecyclerView.StdRecyclerViewHolder onItemCreate(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {

        // The reorder row is a plain list item in launch mode, so it needs no card type lookup.
        if (viewType == REORDER_ITEMS_VIEW_TYPE) {
            StdListViewItem stdListViewItem = new StdListViewItem(context, true);
            return new StdRecyclerView.StdRecyclerViewHolder(stdListViewItem, null);
        } else {
            // Card view types are StdWorkoutDetailsCardType codes, so fromCode turns the view type
            // back into its card type.
            StdWorkoutDetailsCardType stdWorkoutDetailsCardType = StdWorkoutDetailsCardType.fromCode(viewType);
            if (stdWorkoutDetailsCardType == null) {
                L.e("createStdRecyclerViewHolder invalid viewType", viewType);

                // An unknown code yields an empty View so the list can still bind the position
                // without a crash.
                return new StdRecyclerView.StdRecyclerViewHolder(new View(context), null);

            } else {
                View view = stdWorkoutDetailsCardType.createView(context, parent);

                if (view == null) {
                    L.e("createStdRecyclerViewHolder no layout for", stdWorkoutDetailsCardType);

                    return new StdRecyclerView.StdRecyclerViewHolder(new View(context), null);

                } else if (stdWorkoutDetailsCardType == StdWorkoutDetailsCardType.MAP) {
                    // The map card gets the same square side as the map view's layout params in
                    // onStdMapViewCreate, so the card is at least as big as the map.
                    int mapCardSidePx = getMapCardSidePx(context);
                    
                    view.setMinimumWidth(mapCardSidePx);
                    view.setMinimumHeight(mapCardSidePx);
                }

                return new StdRecyclerView.StdRecyclerViewHolder(view, null);
            }
        }
    }

    @Override
    protected void onItemPopulate(@NonNull StdRecyclerView.StdRecyclerViewHolder stdRecyclerViewHolder, int position) {
        View itemView = stdRecyclerViewHolder.getItemView();
        
        // The instanceof test makes sure the holder really is the list item built for the reorder
        // row before casting.
        if ((position == mCards.size()) && (itemView instanceof StdListViewItem)) {
            StdListViewItem stdListViewItem = (StdListViewItem) itemView;
            stdListViewItem.setModeLaunch();
            stdListViewItem.setLine1(R.string.EDIT_CARDS, false);
            stdListViewItem.setOnStdListViewItemClickListener(new StdListViewItem.OnStdListViewItemClickListener() {
                @Override
                public void onClick(@NonNull StdListViewItem stdListViewItem) {
                    // Opening the card order editor goes through the host activity. When the order
                    // changes, the order fragment's listener triggers refreshCards.
                    getParent().showStdWorkoutDetailsCardOrderFragment();
                }
            });
            return;
        }

        StdWorkoutDetailsCard card = mCards.get(position);
        if (card == null) {
            // The item view is left with whatever content it already had.
            L.e("populateStdRecyclerViewHolder no card", position);
            
        } else {
            card.populateView(itemView);
        }
    }

    //******************************************************************************************
    // Pull to refresh
    //******************************************************************************************

    @Override
    protected int isPullToRefreshEnabled() {
        // The base class reads this value to decide on pull to refresh.
        return 60000;
    }
    
    @Override
    protected boolean onPullToRefresh() {
        L.i("onPullToRefresh");
        reloadFit("onPullToRefresh");
        // Returning true accepts the gesture. The refresh indicator is cleared when the data task
        // completes.
        return true;    
    }

    //******************************************************************************************
    // StdMapView
    //******************************************************************************************

    @Nullable @Override
    protected StdMapView onStdMapViewCreate() {
        Activity activity = getActivityNonNull();

        StdMapView stdMapView = new StdMapView(activity);
        stdMapView.setLogTag("StdWorkoutDetailsFragment2");

        int mapCardSidePx = getMapCardSidePx(activity);
        // A square map of side getMapCardSidePx, using RecyclerView layout params.
        stdMapView.setLayoutParams(new RecyclerView.LayoutParams(mapCardSidePx, mapCardSidePx));

        return stdMapView;
    }

    @Override
    protected void onStdMapViewReady(@NonNull StdMapView stdMapView) {
        L.v("<< StdMapView onMapReady");

        // All map options are off: no edges, no parent attachment, no gestures, no current
        // location and no bread crumbs. Only this workout's track is configured.
        boolean edges = false;
        boolean attachedToParent = false;
        boolean allGestures = false;
        boolean showCurrentLocation = false;
        boolean showBreadCrumbs = false;
        stdMapView.configure(StdMapView.createBundle(edges, attachedToParent, allGestures, 
                showCurrentLocation, showBreadCrumbs, mStdWorkoutId, null));
    }
    
    //******************************************************************************************
    // Parent
    //******************************************************************************************
    
    public interface Parent {
        /**
         * The host activity must implement this interface. getParent falls back to a no-op version
         * when it does not.
         */
        void closeStdWorkoutDetailsFragment2(); 
        void showStdWorkoutDetailsCardOrderFragment();
    }
    
    @NonNull
    private Parent getParent() {
        // Null while the activity is finishing, and not a Parent when the host does not implement
        // it; both cases take the fallback below.
        Activity activity = getActivityNotFinished();
        if (activity instanceof Parent) {
            return (Parent) activity;
        }
        
        L.e("getParent no parent");
        
        // A no-op Parent lets callers such as onCreate and the DAO listener call it without null
        // checks; their requests are then dropped.
        return new Parent() {
            @Override
            public void closeStdWorkoutDetailsFragment2() {
            }

            @Override
            public void showStdWorkoutDetailsCardOrderFragment() {
            }
        };
    }

    //******************************************************************************************
    // Share Workout
    //******************************************************************************************

    private void onShareClicked() {
        Activity activity = getActivityNotFinished();
        if (activity == null) {
            L.e("onShareClicked no activity");
            return;
        }

        // The FIT file is looked up in the FIT folder. A null folder or no matching file both end
        // with the same not-found toast.
        File fitFolder = StdFileManager.get().getFitFolder();
        if (fitFolder == null) {
            L.e("onShareClicked getFitFolder returned null");
            toastShort(R.string.toast_msg_fit_not_found);
            return;
        }

        StdFitFile stdFitFile = StdFitFile.queryFirst(fitFolder, mWorkoutDao);
        if (stdFitFile == null) {
            L.e("onShareClicked no stdFitFile");
            toastShort(R.string.toast_msg_fit_not_found);
            return;
        }
        
        // The raw FIT file is sent without conversion or a progress dialog.
        if (sShareFitOnly) {
            shareWorkoutFile(stdFitFile.getFile());
            return;
        }
        
        final List<UserRequest.Option> options = new ArrayList<>();
        // The FIT option has no tag. onOptionSelected treats a null tag as "send the raw FIT
        // file"; the other options carry the export type to produce.
        options.add(new UserRequest.Option(0, "FIT"));
        options.add(new UserRequest.Option(0, "GPX", StdExportType.GPX));
        options.add(new UserRequest.Option(0, "PWX", StdExportType.PWX));
        options.add(new UserRequest.Option(0, "TCX", StdExportType.TCX_STRAVA));
        options.add(new UserRequest.Option(0, "CSV", StdExportType.CSV));

        UserRequest.requestOptions(activity, 0, R.string.Select_File_Format, options, new UserRequest.OptionListener() {

            @Override
            public void onOptionSelected(int position) {
                // Position indexes the same options list shown to the user, so the tag matches the
                // chosen row.
                final StdExportType stdExportType = (StdExportType) options.get(position).getTag();
                if (stdExportType == null) {
                    shareWorkoutFile(stdFitFile.getFile());
                    return;
                }

                final String extension = stdExportType.getExtension(true);
                String sport = CruxWorkoutTypeUtils.getString(getActivityNonNull(), stdFitFile.getCruxWorkoutType());
                String time = stdFitFile.getStartTime().format("yyyyMMdd_HHmmss");
                // The name is the start time, an underscore, the sport name and the format
                // extension. Any spaces, including those in the sport name, become underscores
                // below.
                String fileName = time + "_" + sport + extension; 
                fileName = fileName.replaceAll(" ", "_");

                final File dstFile = StdFileManager.get().getPrivateTmpFile(fileName);
                // Without a temporary file to write to, the export is abandoned before any
                // decoding starts.
                if (dstFile == null) {
                    toastLong(R.string.Export_Failed);
                    return;
                }

                mStdProgressDialog.show(getActivityNonNull(), 60000);
                L.v(">> StdWorkoutFit decodeAsync in onShareClicked");
                // Work happens in two asynchronous steps: decode the FIT file, then export the
                // decoded workout into dstFile. Each callback checks again that the activity is
                // still alive.
                StdWorkoutFit.decodeAsync(stdFitFile, new StdWorkoutFit.DecodeListener() {

                    @Override
                    public void onDecodeComplete(@Nullable final StdWorkoutFit stdWorkoutFit) {
                        L.v("<< StdWorkoutFit onDecodeComplete in onShareClicked");
                        final Activity activity = getActivityNotFinished();
                        if (activity == null) {
                            return;
                        }

                        if (stdWorkoutFit == null) {
                            // A failed decode yields null; the user is told and the dialog is
                            // closed.
                            toastLong(R.string.Export_Failed);
                            mStdProgressDialog.dismiss();
                            return;
                        }

                        L.v(">> Exporter export in onShareClicked");
                        Exporter.export(activity, stdWorkoutFit, stdExportType, dstFile, new Exporter.ExportListener() {

                            @Override
                            public void onExportComplete() {
                                L.v("<< Exporter onExportComplete in onShareClicked");

                                // If the activity has gone, the completed export is not shared.
                                if (getActivityNotFinished() == null) return;

                                mStdProgressDialog.dismiss();
                                // The exported copy, not the original FIT file, is what gets
                                // shared.
                                shareWorkoutFile(dstFile);
                            }

                            @Override
                            public void onExportProgress(int percent, int timeStreamPosition, int timeStreamDuration) {
                                if (getActivityNotFinished() != null) {
                                    // Progress is shown as a whole percent in the dialog message,
                                    // for example "42%".
                                    mStdProgressDialog.setMessage(percent + "%");
                                }
                            }
                        });
                    }
                });
            }
        });
    }
        
    //******************************************************************************************
    // StdWorkoutDetailsCard Helpers
    //******************************************************************************************

    private void refreshCards(@NonNull String reason) {
        L.v("refreshCards", reason);

        Activity activity = getActivityNotFinished();
        if (activity == null) {
            L.e("refreshCards no activity");
            return;
        }
        
        // Cards are built only from loaded data, so this is a no-op before the first load
        // finishes.
        if (mData == null) {
            L.e("refreshCards no data");
            return;
        }
        
        // Whether the workout is still being recorded is looked up fresh on each rebuild and
        // passed to populateCards.
        boolean live = StdWorkoutLiveStateManager.get().isLive(mStdWorkoutId);
        // populateCards fills mCards from mData, and the rebind below makes the adapter show the
        // new list.
        StdWorkoutDetailsCard.populateCards(activity, mData, mCardParent, mCards, live, true);
        notifyDataSetChanged();
    }

    //******************************************************************************************
    // StdWorkoutDetailsData Helpers
    //******************************************************************************************
    
    private void refreshUploadStates() {
        Activity activity = getActivityNotFinished();
        if (activity == null) {
            L.e("refreshUploadStates no activity");
            return;
        }

        ShareSiteDataStore shareSiteDataStore = new ShareSiteDataStore(activity);
        // The authorized sites decide which site types belong in mUploadStates.
        Array<ShareSiteType> authorizedSites = shareSiteDataStore.getAuthorizedSites();
        
        // An iterator is used so entries can be removed during the walk; a site whose
        // authorization was revoked loses its state and its card upload info.
        Iterator<Map.Entry<ShareSiteType, ShareSiteUploadState>> it = mUploadStates.entrySet().iterator();
        while (it.hasNext()) {
            if (!authorizedSites.contains(it.next().getKey())) {
                it.remove();
            }
        }

        ShareSiteUploadManager shareSiteUploadManager = ShareSiteUploadManager.get();
        for (ShareSiteType shareSiteType : authorizedSites) {
            // Only upload providers are tracked, skipping types for which isWahoo() returns true.
            if (shareSiteType.isUploadProvider() && !shareSiteType.isWahoo()) {
                // Priority: a queued upload counts as UPLOADING, then the local uploaded flag
                // gives UPLOADED. Otherwise a state already known from live events is kept, and
                // only a missing one becomes NOT_UPLOADED.
                if (shareSiteUploadManager.isQueued(mStdWorkoutId, shareSiteType)) {
                    // Workout upload queued
                    mUploadStates.put(shareSiteType, ShareSiteUploadState.UPLOADING);
                    
                } else if (mWorkoutDao.isShareSiteUploaded(shareSiteType)) {
                    // Workout uploaded
                    mUploadStates.put(shareSiteType, ShareSiteUploadState.UPLOADED);
                    
                } else if (!mUploadStates.containsKey(shareSiteType)) {
                    // No state known yet
                    mUploadStates.put(shareSiteType, ShareSiteUploadState.NOT_UPLOADED);
                }

                // Use the locally stored ShareSiteWorkoutId if none is known yet
                if (!mShareSiteWorkoutIds.containsKey(shareSiteType)) {
                    // The stored id may be null. It is still put into the map, and
                    // onLaunchShareSite then falls back to the site's home page.
                    String shareSiteWorkoutId = mWorkoutDao.getShareSiteWorkoutId(shareSiteType);
                    mShareSiteWorkoutIds.put(shareSiteType, shareSiteWorkoutId);
                }
            }
        }
        
        CloudId cloudId = CloudId.getCurrent(activity);
        // Without a cloud id there is no remote query, so the locally built states are shown at
        // once.
        if (cloudId == null) {
            L.e("refreshUploadStates no cloudId");
            notifyDataSetChanged(); // mUploadStates has changed - not waiting for query
            
        } else {
            // Remote statuses are looked up by the workout's start time.
            TimeInstant time = mWorkoutDao.getStartTime(); 
            L.i(">> ParseShareSiteStatus queryAll in refreshUploadStates", time);
            ParseShareSiteStatus.queryAll(getActivityNonNull(), time, new ParseShareSiteStatus.QueryAllCallback() {

                @Override
                public void onComplete(@Nullable Collection<ParseShareSiteStatus> results) {
                    // A null result means the query failed. The local states built above are still
                    // shown.
                    if (results == null) {
                        L.e("<< ParseShareSiteStatus onComplete in refreshUploadStates FAILED");
                        notifyDataSetChanged(); // mUploadStates has changed - update the view
                        return;
                    }
                    L.i("<< ParseShareSiteStatus onResults in refreshUploadStates", results.size());
                    
                    boolean dateChanged = false;
                    for (ParseShareSiteStatus result : results) {
                        ShareSiteType shareSiteType = result.getShareSiteType();
                        // Remote results for site types not tracked here (unauthorized or not
                        // upload providers) are ignored.
                        if (shareSiteType == null || !mUploadStates.containsKey(shareSiteType)) {
                            continue;
                        }

                        ShareSiteUploadState remoteUploadState = result.getUploadState();
                        if (remoteUploadState == null) {
                            L.e("onComplete no remoteUploadState", shareSiteType);
                            continue;
                        }
                        
                        // A remote UPLOADED that the local record lacks is written into the DAO
                        // along with its site workout id, so later refreshes see it even without
                        // the query.
                        if ( remoteUploadState == ShareSiteUploadState.UPLOADED && 
                            !mWorkoutDao.isShareSiteUploaded(shareSiteType)) {
                            
                            L.i("onComplete setting StdPeriodDao as uploaded from Parse");
                            mWorkoutDao.setShareSiteUploaded(shareSiteType, result.getSiteWorkoutId());
                            dateChanged = true;
                        }
                            
                        // The remote state and site workout id always overwrite the local ones for
                        // tracked sites.
                        mUploadStates.put(shareSiteType, remoteUploadState);
                        mShareSiteWorkoutIds.put(shareSiteType, result.getSiteWorkoutId());
                    }
                    
                    // The DAO is committed once after the loop, and only when at least one site
                    // was newly marked uploaded.
                    if (dateChanged) {
                        mWorkoutDao.commit();
                    }

                    notifyDataSetChanged(); // mUploadStates has changed - update the view
                }

            });
        }
    }

    //******************************************************************************************
    // File Handling
    //******************************************************************************************
    
    @SuppressLint("StaticFieldLeak")
    private void reloadFit(@NonNull String reason) {
        Activity activity = getActivityNotFinished();
        if (activity == null) {
            L.e("reloadFit no activity", reason);
            return;
        }
        // A request that arrives while a load is running is dropped rather than queued.
        if (mDataTask != null) {
            L.w("reloadFit already in progress", reason);
            return;
        }
        
        setPullToRefreshing(true);
        
        // The task loads StdWorkoutDetailsData for the current DAO. Its onComplete stores the
        // data, clears mDataTask so a new load can start, and rebuilds the cards.
        mDataTask = new StdWorkoutDetailsDataTask(activity, mWorkoutDao) {
            
            @Override
            protected void onComplete(@Nullable StdWorkoutDetailsData data) {
                L.i("<< StdWorkoutDetailsDataTask onComplete in reloadFit");
                
                // The refresh indicator turned on above is cleared whether or not data came back.
                setPullToRefreshing(false);
                
                mData = data;
                mDataTask = null;
                refreshCards("reloadFit task complete");
            }
        };
        
        L.i(">> StdWorkoutDetailsDataTask start in reloadFit", reason);
        mDataTask.start(activity);
    }
    
    private void reloadFitSoon(@NonNull final String reason) {
        L.i("reloadFitSoon", reason);

        // Any pending reload is cancelled first, so a burst of events within one second produces a
        // single reload carrying the last reason.
        mReloadFitHandler.removeCallbacksAndMessages(null);
        mReloadFitHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                L.i("reloadFitSoon wait complete");
                // Goes through reloadFit, so the delayed reload is still skipped when the activity
                // is finishing or a load is running.
                reloadFit(reason);
            }

        }, 1000L);
    }

    private void shareWorkoutFile(@NonNull File stdFitFile) {
        Activity activity = getActivityNotFinished();
        if (activity == null) {
            L.e("shareWorkoutFile no activity");
            return;
        }

        // Build the custom subject
        String appName = StdDeviceIdManager.get().getAppName();
        // The subject describes the workout from the DAO even when the file shared is an exported
        // copy.
        String sportName = CruxWorkoutTypeUtils.getString(activity, mWorkoutDao.getCruxWorkoutType());
        final TimeInstant time = mWorkoutDao.getStartTime();
        // The subject is the app name, sport and start date ("dd LLL yyyy") plus the start time in
        // the user's time format, and it is upper-cased as a whole below.
        String subject = appName + " - " + sportName + " - " + 
                time.format("dd LLL yyyy").toUpperCase(Locale.getDefault()) + " " + 
                time.format(StdCfgManager.get().getUserTimeFormat());
        subject = subject.toUpperCase(Locale.getDefault());

        // Create a file provider content Uri
        ArrayList<Uri> uris = new ArrayList<>();
        // Files are shared through a FileProvider content Uri so the receiving app can open them
        // via the granted Uri permissions.
        uris.add(StdFileManager.getFileProviderContentUriForFile(activity, stdFitFile));
        
        // Build and start the Intent
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // The message/rfc822 type steers the chooser toward mail-style apps, and the file travels
        // as a one-element EXTRA_STREAM list.
        intent.setType("message/rfc822");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, "");
        // These grants let the chosen app read and write the content Uri in EXTRA_STREAM.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, activity.getString(R.string.mail_share_to_title)));
    }
    
    //******************************************************************************************
    // Static Init
    //******************************************************************************************
    
    @NonNull
    public static StdWorkoutDetailsFragment2 create(@NonNull StdWorkoutId stdWorkoutId) {
        StdWorkoutDetailsFragment2 stdWorkoutDetailsFragment2 = new StdWorkoutDetailsFragment2();

        Bundle args = new Bundle();
        // Written under the "stdWorkoutId" key, which onCreate reads back with
        // StdWorkoutId.fromBundle.
        stdWorkoutId.populateBundle(args, "stdWorkoutId");
        stdWorkoutDetailsFragment2.setArguments(args);

        return stdWorkoutDetailsFragment2;
    }

    private static int getMapCardSidePx(@NonNull Context context) {
        // The map card is a square based on the shorter screen side, minus 10 pixels. For example,
        // a 1080 by 1920 screen gives min(1080, 1920) - 10 = 1070.
        return Math.min(Screen.getWidthPixels(context), Screen.getHeightPixels(context)) - 10;
    }
}
