/*
 * Shows a settings list for one app token: a header switch turns the app's auto-upload on or off,
 * and the rows below give each authorized upload site a switch for the user's auto-upload mask,
 * followed by a final 'Linked Accounts' row. refreshView rebuilds mItems and mAllShareSiteCount
 * from the data store and the config. It runs on resume, and on every config change reported while
 * the fragment is started. getItemCount and onItemPopulate read those cached values. onCreate must
 * run first, because it sets mDataStore and mAppToken, which the other methods read.
 */
package com.ralrevio.support.share;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrevio.common.util.Array;
import com.ralrevio.support.R;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.view.StdListViewItem;
import com.ralrevio.support.view.StdListViewTitle;
import com.ralrevio.support.view.StdRecyclerView;

public class ShareSiteUploadMaskFragment extends StdListFragment {

    /**
     * Read from the "appToken" argument in onCreate; it stays null when create was given no token.
     */
    @Nullable
    private String mAppToken;

    private ShareSiteDataStore mDataStore;
    @NonNull
    private final Array<ShareSiteType> mItems = new Array<>();

    /**
     * Counts authorized sites for which isUploadOrRoutesOrPlansProvider is true and isWahoo is
     * false, for the 'Linked Accounts' subtitle. It can differ from mItems.size(), which counts
     * upload providers only.
     */
    private int mAllShareSiteCount = 0;

    /**
     * Any config change reported between onStart and onStop triggers refreshView.
     */
    private final StdCfgManager.Listener mStdCfgListener = new StdCfgManager.Listener() {
        @Override
        protected void onCfgChanged(@Nullable String appToken, int profileId, @NonNull StdCfgManager.StdCfgType cfgType, @Nullable String tag) {
            super.onCfgChanged(appToken, profileId, cfgType, tag);
            refreshView();
        }
    };

    //	INTERFACE

    @Override
    public int getItemCount() {
        // Zero rows when the app's auto-upload is off, so only the title view shows. Otherwise
        // there is one row per cached upload site plus the trailing 'Linked Accounts' row, so 3
        // sites give 4 rows.
        boolean appAutoUpload = StdCfgManager.get().isAppAutoUploadEnabled(mAppToken);
        return appAutoUpload ? mItems.size() + 1 : 0; // If enabled then all items plus 'Linked Accounts'
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDataStore = new ShareSiteDataStore(getActivityNonNull());
        Bundle args = getArgumentsNonNull();
        mAppToken = args.getString("appToken");
    }

    @Override
    @NonNull
    public StdRecyclerView.StdRecyclerViewHolder onItemCreate(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        StdListViewItem rv = new StdListViewItem(context, true);
        return new StdRecyclerView.StdRecyclerViewHolder(rv, null);
    }

    @Override
    public void onItemPopulate(@NonNull StdRecyclerView.StdRecyclerViewHolder holder, int position) {
        // Skips binding once the activity is finishing, because the code below calls
        // getStringNonNull and getActivityNonNull.
        if (getActivityNotFinished() == null) return;

        if (position == mItems.size()) {
            // Last row is 'Linked Accounts'
            final StdListViewItem rv = (StdListViewItem) holder.getItemView();
            // Removes the click listener left from the view's previous binding before the row is
            // reconfigured.
            rv.setOnStdListViewItemClickListener(null);

            rv.setModeLaunch();
            rv.setIcon(0);
            rv.setLine1(getStringNonNull(R.string.LINKED_ACCOUNTS), false);
            // The AUTHORIZED format string is filled with mAllShareSiteCount, so 2 counted sites
            // put 2 into its argument.
            rv.setLine2(String.format(getStringNonNull(R.string.AUTHORIZED), mAllShareSiteCount), false);

            rv.setOnStdListViewItemClickListener(new StdListViewItem.OnStdListViewItemClickListener() {
                @Override
                public void onClick(@NonNull StdListViewItem rv) {
                    String title = null;
                    // A title is passed to the launched screen only when this fragment itself was
                    // given a first title line.
                    if (getArgumentsNonNull().getString("titleLine1") != null) {
                        title = getStringNonNull(R.string.LINKED_ACCOUNTS);
                    }
                    ShareSiteActivity.launch(getActivityNonNull(), ShareSiteFragment.ShareSiteFragmentMode.ALL, title, null);
                }
            });

            return;
        }

        final ShareSiteType item = mItems.get(position);
        if (item == null) return;

        final StdListViewItem rv = (StdListViewItem) holder.getItemView();

        // Removes the listener left from the view's previous binding before the switch is set from
        // the user's stored mask.
        rv.setOnStdListViewItemCheckedChangedListener(null);
        rv.setModeSwitch();
        rv.setChecked(StdCfgManager.get().isUserAutoUploadEnabled(item));
        rv.setIcon(item.getIconId());
        rv.setLine1(item.getNameId(), false);
        rv.setLine2("");

        rv.setOnStdListViewItemCheckedChangedListener(new StdListViewItem.OnStdListViewItemCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull StdListViewItem rv, final boolean isChecked) {
                // The mask write is delayed by 500 ms on a Handler bound to the calling thread's
                // looper. The captured item and isChecked values are those from the moment of the
                // toggle.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onShareSiteItemClicked(item, isChecked);
                    }
                }, 500);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the list reflects authorizations made while the fragment was
        // not in the foreground.
        refreshView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The config listener is active only between onStart and onStop.
        mStdCfgListener.start(getActivityNonNull());
    }

    @Override
    public void onStop() {
        super.onStop();
        mStdCfgListener.stop();
    }

    @Override
    @Nullable
    protected View getTitleView() {
        LayoutInflater inflater = LayoutInflater.from(getActivityNonNull());
        Bundle args = getArgumentsNonNull();
        String titleLine1 = args.getString("titleLine1");
        String titleLine2 = args.getString("titleLine2");

        // Inflated without a parent, so the list decides where the header is attached.
        View views = inflater.inflate(R.layout.share_site_upload_mask_fragment_title, null, false);

        StdListViewTitle title = (StdListViewTitle) views.findViewById(R.id.ssumft_text);
        if (title != null) {
            title.setLine1(titleLine1);
            title.setLine2(titleLine2);
        }

        StdListViewItem sw = (StdListViewItem) views.findViewById(R.id.ssumft_switch);
        // The header switch reads and writes the app-level flag for mAppToken, which is separate
        // from the per-site user mask that the rows edit.
        sw.setChecked(StdCfgManager.get().isAppAutoUploadEnabled(mAppToken));

        sw.setOnStdListViewItemCheckedChangedListener(new StdListViewItem.OnStdListViewItemCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull StdListViewItem rv, boolean isChecked) {
                StdCfgManager.get().setAppAutoUploadEnabled(mAppToken, isChecked);
            }
        });

        return views;
    }

    //	PRIVATE

    private void onShareSiteItemClicked(@NonNull ShareSiteType item, boolean isChecked) {
        StdCfgManager.get().setUserAutoUploadMask(item, isChecked);
    }

    private void refreshView() {
        // Both caches are reset first, so when app auto-upload is off the list stays empty and the
        // count stays zero.
        mItems.clear();
        mAllShareSiteCount = 0;

        Array<ShareSiteType> authorizedSites = mDataStore.getAuthorizedSites();

        if (StdCfgManager.get().isAppAutoUploadEnabled(mAppToken)) {
            for (ShareSiteType shareSiteType : authorizedSites) {
                if (shareSiteType.isUploadProvider()) {
                    mItems.add(shareSiteType);
                }
                if (shareSiteType.isUploadOrRoutesOrPlansProvider() && !shareSiteType.isWahoo()) {
                    mAllShareSiteCount++;
                }
            }
        }

        // Rebinding reads getItemCount again, which rechecks the app flag.
        notifyDataSetChanged();
    }

    @NonNull
    public static ShareSiteUploadMaskFragment create(@Nullable String appToken, @Nullable String titleLine1, @Nullable String titleLine2) {
        ShareSiteUploadMaskFragment fragment = new ShareSiteUploadMaskFragment();

        Bundle bundle = new Bundle();
        if (appToken != null) bundle.putString("appToken", appToken);
        if (titleLine1 != null) bundle.putString("titleLine1", titleLine1);
        if (titleLine2 != null) bundle.putString("titleLine2", titleLine2);

        fragment.setArguments(bundle);

        return fragment;
    }

}
