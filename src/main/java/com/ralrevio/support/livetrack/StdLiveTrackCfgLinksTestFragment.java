/*
 * Lists the live-track links held by StdLiveTrackLinksManager as cards, each showing the link's
 * token and expiry. Tapping a card shares its URL, swiping deletes the link, the floating menu
 * creates a permanent or today-only link, and pull-to-refresh fetches from the server. All these
 * requests use mNetResultCallback, which alerts with the result and then calls refreshItems.
 * refreshItems takes the manager's list again, clears the refresh and busy indicators, and
 * redraws. mLinks is therefore only the latest copy of the manager's list, replaced on start and
 * after each finished request.
 */
package com.ralrevio.support.livetrack;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.NetResult;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.support.R;
import com.ralrevio.support.cloud.CloudLiveTrackLink;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.share.ShareUtils;
import com.ralrevio.support.view.StdFloatingMenuButton;
import com.ralrevio.support.view.StdListViewItem;
import com.ralrevio.support.view.StdRecyclerView;
import com.ralrevio.support.view.StdTextView;
import com.ralrevio.support.view.UserRequest;

import java.util.List;

public class StdLiveTrackCfgLinksTestFragment extends StdListFragment {

    private static final Logger L = new Logger("StdLiveTrackCfgLinksTestFragment");
    
    @NonNull
    private ReadOnlyArray<CloudLiveTrackLink> mLinks = new ReadOnlyArray<>();

    @NonNull
    private final NetResult.NetResultCallback mNetResultCallback = new NetResult.NetResultCallback() {

        @Override
        public void onComplete(@NonNull NetResult netResult) {

            // When the activity is finishing, the callback returns early, and the list and
            // indicators are left as they were.
            if (getActivityNotFinished() == null) return;

            final boolean ok = netResult.success();
            L.ve(ok, "<< NetResultCallback onComplete", netResult);

            UserRequest.alertCloudResult(getActivityNonNull(), netResult);

            // The list is re-read from the manager rather than edited here, so the screen shows
            // the manager's state after the request.
            refreshItems();
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // Refreshing on start picks up changes made to the manager's list while this screen was
        // not showing.
        refreshItems();
    }

    @Override
    @Nullable
    protected View getEmptyView() {
        final StdTextView stdTextView = new StdTextView(getActivityNonNull());
        stdTextView.setText("NO LIVE TRACK LINKS");
        return stdTextView;
    }

    @Override
    protected int getFloatingButtonIconId() {
        return R.drawable.ic_add_white_48dp;
    }

    @Override
    protected int getItemCount() {
        return mLinks.size();
    }

    @Nullable
    @Override
    protected List<StdFloatingMenuButton.StdFloatingMenuOption> getStdFloatingMenuOptions() {
        // The order matters: onFloatingMenuOptionSelected maps index 0 to no expiry and index 1 to
        // the next midnight.
        final List<StdFloatingMenuButton.StdFloatingMenuOption> mOptions = new Array<StdFloatingMenuButton.StdFloatingMenuOption>();

        mOptions.add(new StdFloatingMenuButton.StdFloatingMenuOptionSimple("PERMANENT"));
        mOptions.add(new StdFloatingMenuButton.StdFloatingMenuOptionSimple("TODAY ONLY"));

        return mOptions;
    }

    @Override
    protected void onFloatingMenuOptionSelected(int index, @NonNull StdFloatingMenuButton.StdFloatingMenuOption opt) {

        // Stays null for index 0. For index 1 it becomes TimeInstant.nextMidnight(), and it is
        // then passed to createLink.
        TimeInstant expiryTime = null;

        switch (index) {
            case 0:
                break;
            case 1:
                expiryTime = TimeInstant.nextMidnight();
                break;
            case 2:
                break;
        }

        final StdLiveTrackLinksManager stdLiveTrackLinksManager = StdLiveTrackLinksManager.get();

        L.v(">> StdLiveTrackLinksManager createLink in onOptionSelected");

        stdLiveTrackLinksManager.createLink(expiryTime, mNetResultCallback);
        // The overlay shown here is hidden by refreshItems once the shared callback runs.
        showBusyOverlay(10000);
    }

    @Override
    @NonNull
    protected StdRecyclerView.StdRecyclerViewHolder onItemCreate(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        final StdListViewItem item = new StdListViewItem(context);

        item.setCardMode(true);

        return new StdRecyclerView.StdRecyclerViewHolder(item, null);
    }

    @Override
    protected void onItemPopulate(@NonNull StdRecyclerView.StdRecyclerViewHolder holder, int position) {
        final CloudLiveTrackLink link = mLinks.get(position);
        // A null entry leaves the recycled view as it was.
        if (link == null) return;

        final String token = link.getToken();
        final TimeInstant expiresAt = link.getExpiresAt();

        final StdListViewItem item = (StdListViewItem) holder.getItemView();

        item.setModeLaunch();

        item.setLine1(token, false);

        if (expiresAt != null) {
            // Shown as year/month/day with 24-hour time, for example 2020/01/31 23:59:59.
            item.setLine2(expiresAt.format("yyyy/MM/dd HH:mm:ss"), false);
        } else {
            item.setLine2("Never expires", false);
        }

        // The click handler reads the link back from the view's tag rather than from mLinks by
        // position.
        item.setTag(link);

        item.setOnStdListViewItemClickListener(new StdListViewItem.OnStdListViewItemClickListener() {
            @Override
            public void onClick(@NonNull StdListViewItem stdListViewItem) {
                CloudLiveTrackLink link = (CloudLiveTrackLink) stdListViewItem.getTag();

                String url = link.getUrl();

                ShareUtils.shareLink(getActivityNonNull(), "SHARE", "SHARE", url);
            }
        });
    }

    @Override
    protected boolean isItemSwipeEnabled() {
        return true;
    }

    @Override
    protected void onItemSwiped(int position) {
        L.i("onItemSwiped", position);

        // mLinks is not changed here; the list is redrawn from the manager when the callback's
        // refreshItems runs.
        CloudLiveTrackLink link = mLinks.get(position);
        if (link == null) {
            L.e("onItemSwiped no item at", position);
            return;
        }

        final StdLiveTrackLinksManager stdLiveTrackLinksManager = StdLiveTrackLinksManager.get();
        stdLiveTrackLinksManager.deleteLink(link, mNetResultCallback);
        showBusyOverlay(10000);
    }

    @Override
    protected int isPullToRefreshEnabled() {
        return 10000;
    }

    @Override
    protected boolean onPullToRefresh() {
        final StdLiveTrackLinksManager stdLiveTrackLinksManager = StdLiveTrackLinksManager.get();

        L.v(">> StdLiveTrackLinksManager fetchLinks in onPullToRefresh");
        stdLiveTrackLinksManager.fetchLinks(mNetResultCallback);
        // The refresh indicator is cleared by refreshItems when the shared callback completes.
        return true;
    }

    private void refreshItems() {
        final StdLiveTrackLinksManager stdLiveTrackLinksManager = StdLiveTrackLinksManager.get();
        mLinks = stdLiveTrackLinksManager.getLinks();

        // Both indicators are cleared even when none is showing, since onStart also calls this
        // method.
        setPullToRefreshing(false);
        hideBusyOverlay();

        notifyDataSetChanged();
    }

    @Nullable
    @Override
    protected Object getTitleLine1() {
        return "LIVE TRACK LINKS";
    }

    @Nullable
    @Override
    protected Object getTitleLine2() {
        return "MANAGE YOUR LIVE TRACK LINKS";
    }
}
