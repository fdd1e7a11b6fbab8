/*
 * Builds a list screen from one inflated layout. onCreateView finds the recycler view and the
 * optional floating button, title area, busy overlay, pull-to-refresh layout and empty-view
 * container, each by an overridable id, and sets up the divider and background. Row data reaches
 * the recycler view through an anonymous StdRecyclerViewParent, which forwards count, view type,
 * creation, population, swipe and move calls to the abstract and hook methods a subclass
 * implements. Two Handlers hold the delayed timeouts for the busy overlay and pull-to-refresh, and
 * onStop clears both. After its data changes, a subclass calls notifyDataSetChanged so the
 * dividers and empty view follow the item count.
 */
package com.ralrevio.support.managers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralrevio.common.threading.Handler;
import com.ralrevio.support.R;
import com.ralrevio.support.view.AnimationHelper;
import com.ralrevio.support.view.StdFloatingMenuButton;
import com.ralrevio.support.view.StdFloatingMenuButton.StdFloatingMenuOption;
import com.ralrevio.support.view.StdListViewTitle;
import com.ralrevio.support.view.StdRecyclerView;
import com.ralrevio.support.view.StdRecyclerView.StdRecyclerViewHolder;
import com.ralrevio.support.view.StdRecyclerView.StdRecyclerViewParent;

import java.util.List;

/**
 * This class provides most, if not all, features needed for displaying a list of rows of data.
 * The recommended XML layout for this class is provided by {@link #getLayoutId()}. See
 * {@link #getItemCount()}, {@link #onItemCreate(Context, ViewGroup, int)} and
 * {@link #onItemPopulate(StdRecyclerViewHolder, int)} to provide row view data. {@link
 * #getTitleView()} and {@link #getEmptyView()} should also be overridden if necessary.
 */

public abstract class StdListFragment extends StdFragment {

    /**
     * Holds the busy-overlay timeout; show, hide and onStop each clear its queue, so at most one
     * timeout is pending.
     */
    @NonNull
    private final Handler mBusyOverlayHandler = new Handler("StdListFragment-BusyOverlayHandler");

    /**
     * Holds the pull-to-refresh timeout; setPullToRefreshing clears its queue before posting a new
     * one.
     */
    @NonNull
    private final Handler mSwipeRefreshHandler = new Handler("StdListFragment-SwipeRefreshHandler");

    //
    // Save created View's
    //

    @Nullable
    private StdDividerItemDecorator mItemDecorator;

    /**
     * Null when the layout has no view with getStdFloatingButtonId, in which case every
     * floating-button method returns at once.
     */
    @Nullable
    private StdFloatingMenuButton mStdFloatingMenuButton;

    /**
     * Assigned in onCreateView; getItemView, getItemViewCount and notifyDataSetChanged use it, so
     * they need onCreateView to have run first.
     */
    @NonNull
    private StdRecyclerView mStdRecyclerView;

    /**
     * Reassigned by every initEmptyView call; when null, notifyDataSetChanged skips the empty-view
     * toggle.
     */
    @Nullable
    private ViewGroup mEmptyContainer;

    @Nullable
    private View mBusyOverlay;

    /**
     * When null, setPullToRefreshing does nothing and isPullToRefreshing returns false.
     */
    @Nullable
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Set once in onCreateView, and only when the refresh layout exists; a value above zero both
     * enables pulling and is the delay after which setPullToRefreshing(true) ends itself, so 5000
     * stops the spinner after five seconds and then calls onPullToRefreshTimeout.
     */
    private int mPullToRefreshTimeMs;

    //

    @NonNull
    private final StdFloatingMenuButton.OnStdFloatingMenuOptionSelectedListener mOnStdFloatingMenuOptionSelectedListener =
            new StdFloatingMenuButton.OnStdFloatingMenuOptionSelectedListener() {

                @Override
                public void onStdFloatingMenuOptionSelected(int index,
                                                             @NonNull StdFloatingMenuButton.StdFloatingMenuOption option) {
                    onFloatingMenuOptionSelected(index, option);
                }
            };

    /**
     * Every method here delegates to the matching overridable method of this fragment, so the
     * recycler view takes all row data from the subclass.
     */
    @NonNull
    private final StdRecyclerViewParent mStdRecyclerViewParent = new StdRecyclerViewParent() {

        @Override
        public void onStdRecyclerItemSwiped(int itemIndex) {
            StdListFragment.this.onItemSwiped(itemIndex);
        }

        @Override
        public void onStdRecyclerItemMoving(int itemIndexFrom, int itemIndexTo) {
            StdListFragment.this.onItemMoving(itemIndexFrom, itemIndexTo);
        }

        @Override
        public void onStdRecyclerItemMoved(int itemIndexFrom, int itemIndexTo) {
            StdListFragment.this.onItemMoved(itemIndexFrom, itemIndexTo);
        }

        @Override
        public int getStdRecyclerItemCount() {
            return StdListFragment.this.getItemCount();
        }

        @Override
        public int getStdRecyclerItemViewType(int itemIndex) {
            return StdListFragment.this.getItemViewType(itemIndex);
        }

        @Override
        @NonNull
        public StdRecyclerViewHolder createStdRecyclerViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
            return StdListFragment.this.onItemCreate(context, parent, viewType);
        }

        @Override
        public void populateStdRecyclerViewHolder(@NonNull StdRecyclerViewHolder holder, int itemIndex) {
            StdListFragment.this.onItemPopulate(holder, itemIndex);
        }
    };

    /**
     * Set by showBusyOverlay and cleared by hideBusyOverlay, including when the timeout hides it;
     * it stays false when the layout has no overlay, because showBusyOverlay returns before
     * setting it.
     */
    private boolean mBusyOverlayVisible = false;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached to the container by the
        // fragment framework.
        View v = inflater.inflate(getLayoutId(), container, false);

        // Looked up through findViewByIdNonNull rather than findViewById, and used below without a
        // null check, unlike the optional views.
        mStdRecyclerView = (StdRecyclerView) findViewByIdNonNull(v, getStdRecyclerViewId());
        // Passes the swipe flag, the footer height in dp (60 by default) and the bridge from which
        // the list pulls its rows.
        mStdRecyclerView.init(isItemSwipeEnabled(), getFooterHeightDp(), mStdRecyclerViewParent);

        // A divider id of 0, the default, adds no decoration and leaves mItemDecorator null.
        int dividerResId = getDividerDrawable();
        if (dividerResId != 0) {
            Activity activity = getActivityNonNull();
            Drawable dividerDrawable = ContextCompat.getDrawable(activity, dividerResId);
            // The decorator receives the item count as it is now; notifyDataSetChanged later
            // updates this count and the end-divider flag.
            mItemDecorator = new StdDividerItemDecorator(activity, LinearLayoutManager.VERTICAL,
                    dividerDrawable, getItemCount(), getShowEndDivider());
            mItemDecorator.setOnDrawOver(getDrawDividerOverItems());
            mStdRecyclerView.addItemDecoration(mItemDecorator);
        }

        // A color of 0, the default, keeps the background from the layout; any other value is a
        // color resource id, resolved here.
        int backgroundColor = getBackgroundColor();
        if (backgroundColor != 0) {
            Resources res = getResources();
            mStdRecyclerView.setBackgroundColor(res.getColor(backgroundColor));
        }

        mStdFloatingMenuButton = (StdFloatingMenuButton) v.findViewById(getStdFloatingButtonId());
        // Applies the floating-button setup without animation; with the default icon id of 0, the
        // button is hidden.
        updateStdFloatingMenu(false);

        FrameLayout titleContainer = (FrameLayout)v.findViewById(getTitleContainerId());
        if (titleContainer != null) {

            Object line1 = getTitleLine1();
            Object line2 = getTitleLine2();
            int icon = getTitleIcon();

            if ((line1 == null) && (line2 == null) && (icon == 0)) {
                View titleView = getTitleView();
                if (titleView != null) {
                    titleContainer.setVisibility(View.VISIBLE);
                    titleContainer.addView(titleView);
                }
                else {
                    titleContainer.setVisibility(View.GONE);
                }
            }
            else {
                Context context = inflater.getContext();
                StdListViewTitle stdListViewTitle = new StdListViewTitle(context);
                stdListViewTitle.setCardMode(true);
                titleContainer.setVisibility(View.VISIBLE);
                titleContainer.addView(stdListViewTitle);
                stdListViewTitle.setLine1(line1);
                stdListViewTitle.setLine2(line2);
                stdListViewTitle.setIcon(icon);
            }
        }

        mBusyOverlay = v.findViewById(getBusyOverlayId());

        mSwipeRefreshLayout = (SwipeRefreshLayout)v.findViewById(getSwipeRefreshLayoutId());
        if (mSwipeRefreshLayout != null) {
            // Pulling is enabled only for a timeout above zero; 0 or less disables it.
            mPullToRefreshTimeMs = isPullToRefreshEnabled();
            boolean enabled = mPullToRefreshTimeMs > 0;
            mSwipeRefreshLayout.setEnabled(enabled);
            if (enabled) {
                mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        // Returning false stops the spinner at once. Returning true leaves it
                        // running, and the pull itself posts no timeout: one starts only when
                        // setPullToRefreshing(true) is called.
                        if (!onPullToRefresh()) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });
            }
        }

        // initEmptyView only fills the container; whether it shows is decided by
        // notifyDataSetChanged from the item count.
        initEmptyView(v);

        return v;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dropping both pending timeouts keeps hideBusyOverlay, setPullToRefreshing and their
        // timeout hooks from running while the fragment is stopped.
        mSwipeRefreshHandler.removeCallbacksAndMessages(null);
        mBusyOverlayHandler.removeCallbacksAndMessages(null);
    }

    @IdRes
    protected int getBusyOverlayId() {
        return R.id.slf_busy_overlay;
    }

    @IdRes
    protected int getEmptyViewContainerId() {
        return R.id.slf_empty_container;
    }

    @Nullable
    protected View getEmptyView() {
        return null;
    }

    @DrawableRes
    protected int getFloatingButtonIconId() {
        return 0;
    }

    protected int getFooterHeightDp() {
        return 60;
    }

    /**
     * The index counts the child views attached to the recycler view, which are the laid-out rows,
     * not adapter positions.
     */
    @NonNull
    protected View getItemView(int itemIndex) {
        return mStdRecyclerView.getChildAt(itemIndex);
    }

    /**
     * Counts only the attached row views, so it can be smaller than getItemCount.
     */
    protected int getItemViewCount() {
        return mStdRecyclerView.getChildCount();
    }

    @LayoutRes
    protected int getLayoutId() {
        return R.layout.std_list_fragment;
    }

    @IdRes
    protected int getStdFloatingButtonId() {
        return R.id.slf_menu_launcher;
    }

    @IdRes
    protected int getStdRecyclerViewId() {
        return R.id.slf_list;
    }

    @IdRes
    protected int getSwipeRefreshLayoutId() {
        return R.id.slf_refresh_puller;
    }

    protected int getTitleContainerId() {
        return R.id.slf_title_container;
    }

    protected void hideBusyOverlay() {
        if (mBusyOverlay == null)
            return;

        // Cancels the pending timeout, so onBusyOverlayTimeout is not called for an overlay that
        // is already hidden.
        mBusyOverlayHandler.removeCallbacksAndMessages(null);
        mBusyOverlayVisible = false;
        AnimationHelper.fadeOutGone(true, mBusyOverlay);
    }

    protected boolean isBusyOverlayVisible() {
        return mBusyOverlayVisible;
    }

    protected boolean isPullToRefreshing() {
        // True only when the refresh layout exists and its spinner is showing.
        return !((mSwipeRefreshLayout == null) || !mSwipeRefreshLayout.isRefreshing());
    }

    protected void setPullToRefreshing(boolean refreshing) {
        if (mSwipeRefreshLayout == null)
            return;

        mSwipeRefreshLayout.setRefreshing(refreshing);

        // Any earlier timeout is dropped; calling this with true again restarts the full delay,
        // and calling it with false leaves no timeout pending.
        mSwipeRefreshHandler.removeCallbacksAndMessages(null);

        if (refreshing) {
            mSwipeRefreshHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The nested call with false posts nothing, so the timeout fires once, hides
                    // the spinner and then calls the hook.
                    setPullToRefreshing(false);
                    onPullToRefreshTimeout();
                }
            }, mPullToRefreshTimeMs);
        }
    }

    /**
     * The decorator is updated before the list is redrawn so the dividers use the new count. For
     * example, when the count goes from 3 to 0, the decorator is set to 0 and the empty container
     * becomes visible.
     */
    protected void notifyDataSetChanged() {
        if (mItemDecorator != null) {
            mItemDecorator.setItemCount(getItemCount());
            mItemDecorator.setShowEndDivider(getShowEndDivider());
        }
        mStdRecyclerView.notifyDataSetChanged();

        if (mEmptyContainer != null) {
            boolean showEmptyView = getItemCount() == 0;
            mEmptyContainer.setVisibility(showEmptyView ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Rebuilds the empty view from getEmptyView without changing its visibility; does nothing when
     * getView returns null.
     */
    protected void notifyEmptyViewChanged() {
        View view = getView();
        if (view != null) {
            initEmptyView(view);
        }
    }

    protected void setLayoutParams(@NonNull View view) {
        // Full width and wrap-content height, as RecyclerView layout params, so a row spans the
        // list; fixWidth sets the same params.
        ViewGroup.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
    }

    protected void showBusyOverlay(int timeoutMs) {
        if (mBusyOverlay == null)
            return;

        // The overlay is shown before the timeout is replaced, and the visible flag is set last.
        AnimationHelper.fadeIn(true, mBusyOverlay);

        // Replacing the pending timeout restarts the countdown: show(10000) followed five seconds
        // later by show(2000) hides the overlay two seconds after the second call.
        mBusyOverlayHandler.removeCallbacksAndMessages(null);
        mBusyOverlayHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                hideBusyOverlay();
                onBusyOverlayTimeout();
            }
        }, timeoutMs);

        mBusyOverlayVisible = true;
    }

    protected void showFloatingMenuButton(boolean show, boolean animated) {
        if (mStdFloatingMenuButton == null)
            return;

        if (show) {
            AnimationHelper.fadeIn(animated, mStdFloatingMenuButton);
        }
        else {
            AnimationHelper.fadeOutGone(animated, mStdFloatingMenuButton);
        }
    }

    /**
     * An icon id of 0 hides the button and returns before any listener is set. Otherwise, with no
     * options a plain click calls onFloatingButtonClicked, and with options each selection goes
     * through mOnStdFloatingMenuOptionSelectedListener to onFloatingMenuOptionSelected.
     */
    protected void updateStdFloatingMenu(boolean animated) {
        if (mStdFloatingMenuButton == null)
            return;

        final int iconId = getFloatingButtonIconId();
        if (iconId == 0) {
            showFloatingMenuButton(false, animated);
            return;
        }

        mStdFloatingMenuButton.setClosedIcon(iconId);

        List<StdFloatingMenuOption> options = getStdFloatingMenuOptions();

        if ((options == null) || options.isEmpty()) {
            mStdFloatingMenuButton.setOnStdFloatingMenuClickListener(new View.OnClickListener() {

                @Override
                public void onClick(@NonNull View view) {
                    Context context = view.getContext();
                    onFloatingButtonClicked();
                }
            });
        }
        else {
            mStdFloatingMenuButton.setStdFloatingMenuOptions(options);
            mStdFloatingMenuButton.setOnStdFloatingMenuOptionSelectedListener(mOnStdFloatingMenuOptionSelectedListener);
        }

        showFloatingMenuButton(true, animated);
    }

    private void initEmptyView(@NonNull View parent) {
        mEmptyContainer = (ViewGroup)parent.findViewById(getEmptyViewContainerId());
        if (mEmptyContainer != null) {
            // Clearing the container first keeps repeated calls from notifyEmptyViewChanged from
            // stacking empty views.
            mEmptyContainer.removeAllViews();
            View emptyView = getEmptyView();
            if (emptyView != null) {
                FrameLayout.LayoutParams params =
                        new FrameLayout.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
                                RecyclerView.LayoutParams.WRAP_CONTENT);
                // The empty view keeps its own size and is centered in the container.
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                emptyView.setLayoutParams(params);
                mEmptyContainer.addView(emptyView);
            }
        }
    }

    // Overridables

    protected static void fixWidth(@NonNull View view)
    {
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
    }


    /**
     * A color resource id, read once in onCreateView; 0 keeps the layout background.
     */
    @ColorRes
    protected int getBackgroundColor() {
        return 0;
    }

    /**
     * Read once in onCreateView; only a nonzero drawable id adds dividers.
     */
    @DrawableRes
    protected int getDividerDrawable() {
        return 0;
    }

    /**
     * Passed to the decorator's setOnDrawOver when a divider exists.
     */
    protected boolean getDrawDividerOverItems() {
        return false;
    }

    /**
     * Read by the recycler bridge, by the decorator at creation and on each notifyDataSetChanged,
     * and for the empty-view toggle.
     */
    protected abstract int getItemCount();

    /**
     * The returned value is the viewType handed to onItemCreate; the default gives every row type
     * 0.
     */
    protected int getItemViewType(int itemIndex) {
        return 0;
    }

    @NonNull
    protected abstract StdRecyclerViewHolder onItemCreate(@NonNull Context context,
                                                          @NonNull ViewGroup parent, int viewType);

    protected abstract void onItemPopulate(@NonNull StdRecyclerViewHolder holder,
                                           int itemIndex);

    /**
     * Read when the decorator is created and again on each notifyDataSetChanged.
     */
    protected boolean getShowEndDivider() {
        return true;
    }

    /**
     * Null or an empty list gives a plain button whose click calls onFloatingButtonClicked.
     */
    @Nullable
    protected List<StdFloatingMenuOption> getStdFloatingMenuOptions() {
        return null;
    }

    @Nullable
    protected View getTitleView() {
        return null;
    }

    @Nullable
    protected Object getTitleLine1() {
        return null;
    }

    @Nullable
    protected Object getTitleLine2() {
        return null;
    }

    @DrawableRes
    protected int getTitleIcon() {
        return 0;
    }

    protected boolean isItemSwipeEnabled() {
        return false;
    }

    /**
     * Returns the pull-to-refresh timeout in milliseconds; the default of 0 disables pulling.
     */
    protected int isPullToRefreshEnabled() {
        return 0;
    }

    /**
     * Called after the timeout has already hidden the overlay.
     */
    protected void onBusyOverlayTimeout() {
    }

    protected void onFloatingButtonClicked() {
    }

    protected void onFloatingMenuOptionSelected(int index, @NonNull StdFloatingMenuOption option) {
    }

    protected void onItemSwiped(int itemIndex) {
    }

    protected void onItemMoving(int fromPosition, int toPosition) {
    }

    protected void onItemMoved(int fromPosition, int toPosition) {
    }

    /**
     * Return true to keep the spinner running while the refresh is handled; the default false
     * stops it at once.
     */
    protected boolean onPullToRefresh() {
        return false;
    }

    /**
     * Called after the timeout has turned the spinner off.
     */
    protected void onPullToRefreshTimeout() {
    }

}
