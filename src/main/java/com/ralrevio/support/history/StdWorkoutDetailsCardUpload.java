/*
 * Fills the upload card's grid with one tile for each share site whose parent-supplied upload info
 * has a non-null state, then adds a share tile and an add-share-site tile. Each site tile's mark
 * and its tap behaviour follow the upload state. Taps and long presses lead through confirm
 * dialogs to registerUpload. registerUpload checks the details data and any location requirement
 * before it passes the workout id to ShareSiteUploadManager. Site tiles are cached per type in
 * mViews and re-added on each populateView. The two trailing tiles are inflated anew each time.
 */
package com.ralrevio.support.history;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.ralrevio.common.android.Screen;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;
import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.ShareSiteActivity;
import com.ralrevio.support.share.ShareSiteFragment;
import com.ralrevio.support.share.ShareSiteType;
import com.ralrevio.support.share.ShareSiteUploadError;
import com.ralrevio.support.share.ShareSiteUploadManager;
import com.ralrevio.support.share.ShareSiteUploadResult;
import com.ralrevio.support.share.ShareSiteUploadState;
import com.ralrevio.support.stdworkout.StdPeriod;
import com.ralrevio.support.view.UserRequest;

import java.util.EnumMap;
import java.util.Map;

public class StdWorkoutDetailsCardUpload extends StdWorkoutDetailsCard {
    /**
     * One tile's root view plus its icon and three state overlays, looked up once so a cached tile
     * can be restyled without repeating findViewById.
     */
    private static class ViewHolder {
        @NonNull final View     view;
        @NonNull final ImageView    image;
        @NonNull final View         success;
        @NonNull final View         fail;
        @NonNull final View         progress;

        private ViewHolder(@NonNull View view, @NonNull ImageView image,
                           @NonNull View success, @NonNull View fail, @NonNull View progress) {

            this.view = view;
            this.image = image;
            this.success = success;
            this.fail = fail;
            this.progress = progress;
        }
    }

    @NonNull private static final Logger        L       = new Logger("StdWorkoutDetailsCardUpload");

    /**
     * Caches one tile per share site type across populateView calls, so a site's view is reused
     * rather than re-inflated; entries are never removed, so a site that stops reporting a state
     * keeps its cached tile but is not added to the grid.
     */
    @NonNull private final Map<ShareSiteType, ViewHolder>     mViews  = new EnumMap<>(ShareSiteType.class);

    /**
     * 10 dp in pixels, used as inner padding on the share and add tiles.
     */
    private final int   _10Dp;
    /**
     * Number of grid columns, fixed at construction.
     */
    private final int   mItemCount;

    //--------------------------------------------------
    // Construction

    public StdWorkoutDetailsCardUpload(@NonNull Parent parent) {
        super(parent, StdWorkoutDetailsCardType.UPLOAD);

        Context context = parent.getContext();

        _10Dp = Screen.dpToPx(context, 10);

        int width = Screen.getWidthPixels(context);
        int itemWidth = Screen.dpToPx(context, 70);

        // Counts how many 70 dp tiles fit across the screen after subtracting 20 raw pixels; on a
        // 1080 px wide screen at 3x density itemWidth is 210, and (1080 - 20) / 210 truncates to 5
        // columns.
        mItemCount = (width - 10 - 10) / itemWidth;
    }

    //--------------------------------------------------
    // Overrides

    @Override
    public void populateView(@NonNull View cardView) {
        Context context = getParent().getContext();
        // Nothing can be inflated without a context, so the card is left unchanged.
        if (context == null) {
            return;
        }

        GridLayout grid = (GridLayout) cardView.findViewById(R.id.swdcu_grid);
        grid.setColumnCount(mItemCount);
        // Clearing first detaches the cached site tiles, so addView below can attach them again;
        // adding a view that still has a parent throws IllegalStateException.
        grid.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(context);

        for (ShareSiteType shareSiteType : ShareSiteType.VALUES) {
            Pair<ShareSiteUploadState, ShareSiteUploadResult> pair = getParent().getUploadInfo(shareSiteType);

            // A site with no info, or with a null state, gets no tile.
            if (pair != null) {
                ShareSiteUploadState state = pair.first;

                if (state != null) {
                    ShareSiteUploadResult result = pair.second;

                    ViewHolder viewHolder = mViews.get(shareSiteType);

                    if (viewHolder == null) {
                        viewHolder = createViewHolder(inflater, grid);
                        mViews.put(shareSiteType, viewHolder);
                    }

                    grid.addView(viewHolder.view);

                    // The holder may have shown another state last time, so every attribute a
                    // state can change is reset here; an UPLOADED tile that is now NOT_UPLOADED
                    // would otherwise keep its success mark and long-press handler.
                    viewHolder.image.setImageResource(shareSiteType.getIconId());
                    viewHolder.image.setAlpha(1.0f);

                    viewHolder.image.setOnClickListener(null);
                    viewHolder.image.setOnLongClickListener(null);

                    viewHolder.success.setVisibility(View.INVISIBLE);
                    viewHolder.fail.setVisibility(View.INVISIBLE);
                    viewHolder.progress.setVisibility(View.INVISIBLE);

                    L.v("populateView", shareSiteType, state, result);

                    switch (state) {
                        // Not yet uploaded: if the last result carries an error, the tile shows
                        // the fail mark and a tap opens a retry prompt; with no error, a tap
                        // starts a normal upload with forceShare false.
                        case UNKNOWN:
                        case NOT_UPLOADED:
                            ShareSiteUploadError uploadError = result != null ? result.getUploadError() : null;

                            if (uploadError != null) {
                                viewHolder.fail.setVisibility(View.VISIBLE);
                                final ShareSiteUploadError errorCopy = uploadError;
                                viewHolder.image.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onFailedShareSiteClicked(errorCopy, shareSiteType);
                                    }
                                });
                            }
                            else {
                                viewHolder.image.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        registerUpload(shareSiteType, false);
                                    }
                                });
                            }

                            break;

                        // Upload in progress: the spinner shows, the icon is dimmed to 40%
                        // opacity, and both listeners stay cleared, so the site can't be triggered
                        // again until its state changes.
                        case QUEUED:
                        case UPLOADING:
                            viewHolder.progress.setVisibility(View.VISIBLE);
                            viewHolder.image.setAlpha(0.4f);
                            break;

                        // Uploaded: a tap opens the site through the parent, and a long press asks
                        // whether to share again.
                        case UPLOADED:
                            viewHolder.success.setVisibility(View.VISIBLE);

                            viewHolder.image.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getParent().onLaunchShareSite(shareSiteType);
                                }
                            });
                            viewHolder.image.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override public boolean onLongClick(View v) {
                                    onUploadedSharesSiteLongClicked(shareSiteType);
                                    // Returning true consumes the long press so it is not also
                                    // handled as a tap.
                                    return true;
                                }
                            });

                            break;

                        // Any other state leaves the reset tile at full opacity, with no marks and
                        // no listeners.
                        default:
                            break;
                    }
                }
            }
        }

        {
            // Add share button

            ViewHolder viewHolder = createViewHolder(inflater, grid);

            // The share tile is created fresh on every call and never cached, so its grey filter
            // and padding never reach a site tile held in mViews.
            viewHolder.image.setImageResource(R.drawable.ic_share_white_48dp);
            viewHolder.progress.setVisibility(View.INVISIBLE);
            viewHolder.success.setVisibility(View.INVISIBLE);
            viewHolder.fail.setVisibility(View.INVISIBLE);
            viewHolder.image.setPadding(_10Dp, _10Dp, _10Dp, _10Dp);
            viewHolder.image.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);

            viewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    getParent().onShareClicked();
                }
            });

            grid.addView(viewHolder.view);
        }

        {
            // Add add share site button

            ViewHolder viewHolder = createViewHolder(inflater, grid);

            viewHolder.image.setImageResource(R.drawable.ic_add_white_48dp);
            viewHolder.image.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
            viewHolder.image.setPadding(_10Dp, _10Dp, _10Dp, _10Dp);
            viewHolder.progress.setVisibility(View.INVISIBLE);
            viewHolder.success.setVisibility(View.INVISIBLE);
            viewHolder.fail.setVisibility(View.INVISIBLE);

            viewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(@NonNull View v) {
                    // Uses the tapped view's own context to open ShareSiteActivity in
                    // ShareSiteFragment's ALL mode, rather than going through the parent like the
                    // site tiles.
                    ShareSiteActivity.launch(v.getContext(), ShareSiteFragment.ShareSiteFragmentMode.ALL, "LINKED ACCOUNTS", null);
                }
            });

            grid.addView(viewHolder.view);
        }
    }

    //--------------------------------------------------
    // Implementation

    @NonNull
    private ViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull GridLayout grid) {
        // Inflates one tile against grid only for its layout params, without attaching it; the
        // caller decides whether to cache it and when to add it.
        View v = inflater.inflate(R.layout.std_workout_details_card_upload_item, grid, false);

        ImageView pIcon         = (ImageView) v.findViewById(R.id.swdcui_image);
        View pSuccess = v.findViewById(R.id.swdcui_success);
        View pFail = v.findViewById(R.id.swdcui_fail);
        View pProgress = v.findViewById(R.id.swdcui_progress);

        return new ViewHolder(v, pIcon, pSuccess, pFail, pProgress);
    }

    //--------------------------------------------------
    // Listeners

    /**
     * The user has tapped a failed share site - give the user the opportunity to retry.
     */
    private void onFailedShareSiteClicked(@NonNull ShareSiteUploadError e, @NonNull final ShareSiteType shareSiteType)
    {
        Context context = getParent().getContext();
        // A dialog needs a context, so without one the tap is only logged.
        if (context == null) {
            L.e("onFailedShareSiteClicked no context", shareSiteType);
            return;
        }

        Object msg = e.getMsg();
        // The dialog body is the error's own message if it has one, or else the string resource id
        // of its error type; msg is an Object because it may hold either.
        if (msg == null) msg = e.getType().getStringId();

        L.i("onFailedShareSiteClicked", shareSiteType, msg);

        int retry = R.string.RETRY;
        int cancel = R.string.Cancel;
        // Only confirmation acts here, retrying the same site as a forced upload.
        UserRequest.confirm(context, 0, R.string.UPLOAD_FAILED, msg, retry, cancel,
                new UserRequest.ConfirmationListener() {
                    @Override protected void onConfirmation() {
                        registerUpload(shareSiteType, true);
                    }
                });
    }

    /**
     * The user has longtapped an ALREADY uploaded share site - give the user the opportunity to reshare.
     */
    private void onUploadedSharesSiteLongClicked(@NonNull final ShareSiteType shareSiteType)
    {
        Context context = getParent().getContext();
        if (context == null) {
            L.i("onUploadedSharesSiteLongClicked no context", shareSiteType);
            return;
        }

        L.i("onUploadedSharesSiteLongClicked", shareSiteType);

        int title = R.string.share_workout_again;
        // Builds the dialog body by inserting the site's display name into the localized detail
        // text with String.format.
        String msg = String.format(context.getString(R.string.share_workout_again_detail), shareSiteType.getName(context));
        int yes = R.string.Yes, cancel = R.string.Cancel;

        UserRequest.confirm(context, 0, title, msg, yes, cancel,
                new UserRequest.ConfirmationListener() {
                    @Override public void onConfirmation() {
                        // Re-sharing an already uploaded workout uses forceShare true, as the
                        // retry path does; only the plain tap on a not-yet-uploaded site passes
                        // false.
                        registerUpload(shareSiteType, true);
                    }
                });
    }



    //--------------------------------------------------
    // Implementation

    private void registerUpload(@NonNull ShareSiteType shareSiteType, boolean forceShare) {
        StdWorkoutDetailsData detailsData = getParent().getStdWorkoutDetailsData();

        // Without details data nothing is registered, and the failure is only logged.
        if (detailsData == null) {
            L.e("registerUpload no data", shareSiteType);
            return;
        }

        // If the site needs locations and the workout has none, the upload is refused before
        // anything is registered, and an alert with the SITE_REQUIRES_LOCATIONS message is shown
        // when a context is available.
        if (shareSiteType.requiresLocations() && !hasLocations(detailsData.getWorkout())) {
            L.e("registerUpload locations required but none present", shareSiteType);

            Context context = getParent().getContext();
            if (context != null) {
                UserRequest.alert(context, 0, R.string.UPLOAD_FAILED, ShareSite.UploadErrorType.SITE_REQUIRES_LOCATIONS.getStringId());
            }
            return;
        }

        L.i("registerUpload", shareSiteType);

        StdPeriod workout = detailsData.getWorkout();

        // Passes only the workout id, site type and force flag to the manager from
        // ShareSiteUploadManager.get(); the tile is not changed here and shows a new state only
        // when populateView runs again.
        ShareSiteUploadManager.get().registerUpload_StdWorkoutIdToShareSiteType(workout.getStdWorkoutId(), shareSiteType, forceShare);
    }


}
