/*
 * Shows a switch list of third-party share sites and lets the user log in to them or remove their
 * authentication. refreshView filters ShareSiteType.getSortedValues by the mode stored in the
 * fragment arguments. It fills mShareSiteTypes, which the adapter methods read by position.
 * Toggling a row calls onShareSiteItemClicked after a delay. That method either asks to forget an
 * authorized site or launches the login activity that matches the site's auth type. A
 * ShareSiteDataStore listener, running between onStart and onStop, rebuilds the list whenever any
 * site's authentication changes.
 */
package com.ralrevio.support.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.app.StdAnalyticsManager;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.view.StdListViewItem;
import com.ralrevio.support.view.StdRecyclerView;
import com.ralrevio.support.view.UserRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides a list of choices for syncing with other services.
 * <p/>
 * Provides authentication if the service uses authentication.
 */
public class ShareSiteFragment extends StdListFragment {

    @NonNull
    private static final Logger L = new Logger("ShareSiteFragment");

    public enum ShareSiteFragmentMode {
        ALL, ROUTES_ONLY, PLANS_ONLY
    }

    public interface Parent {

        void closeBCShareSiteFragment();

    }

    /**
     * Cleared and refilled by each refreshView, so its order sets the row positions that
     * onItemPopulate and getItemCount rely on.
     */
    @NonNull
    private final List<ShareSiteType> mShareSiteTypes = new ArrayList<>();

    @NonNull
    @Override
    public StdRecyclerView.StdRecyclerViewHolder onItemCreate(@NonNull Context context,
                                              @NonNull ViewGroup parent, int itemType) {
        View itemView = new StdListViewItem(context, true);
        return new StdRecyclerView.StdRecyclerViewHolder(itemView, null);
    }

    @Override
    public void onItemPopulate(@NonNull StdRecyclerView.StdRecyclerViewHolder holder, int pos) {
        final Activity activity = getActivityNotFinished();
        if (activity == null)
            return;

        ShareSiteType type = mShareSiteTypes.get(pos);

        if (type == null) {
            L.e("populateStdRecyclerViewHolder not item", pos);
            return;
        }

        // A fresh ShareSite is built on every bind and captured by the row's listener, so a toggle
        // acts on the site shown at bind time.
        final ShareSite shareSite = type.createShareSite(activity);

        StdListViewItem itemView = (StdListViewItem) holder.getItemView();

        // Detaches the listener from any earlier binding of this recycled view before setChecked
        // runs, so the state set below cannot reach an old row's callback.
        itemView.setOnStdListViewItemCheckedChangedListener(null);

        itemView.setModeSwitch();
        // The switch reflects the stored authorization, not the user's tap. After a toggle, the
        // list is rebuilt to match the real state.
        itemView.setChecked(shareSite.isAuthorized());
        itemView.setIcon(type.getIconId());
        itemView.setLine1(type.getNameId(), false);
        itemView.setOnStdListViewItemCheckedChangedListener(new StdListViewItem.OnStdListViewItemCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull StdListViewItem item, boolean checked) {
                // The new checked value is ignored. Every toggle goes to onShareSiteItemClicked,
                // which decides what to do from shareSite.isAuthorized() at the time it runs, 500
                // ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onShareSiteItemClicked(shareSite);
                    }
                }, 500);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mShareSiteTypes.size();
    }

    @Override
    public void onResume() {
        L.i("onResume");
        super.onResume();
        // Rebuilding on each resume picks up authorization changes made while the listener was
        // stopped, for example while a login activity was in front.
        refreshView();
    }

    @Override
    public void onStart() {
        L.i("onStart");
        super.onStart();
        // Paired with stop() in onStop, so auth broadcasts reach this fragment only while it is
        // started.
        mShareSiteDataStoreListener.start(getActivityNonNull());
    }

    @Override
    public void onStop() {
        L.i("onStop");
        super.onStop();
        mShareSiteDataStoreListener.stop();
    }

    //***********************************************************************************************
    // Abstract
    //***********************************************************************************************

    @Override
    protected int getFloatingButtonIconId() {
        // On first launch the floating button shows a forward arrow. Clicking it still just asks
        // the parent to close this fragment.
        if (isIsFirstLaunch()) {
            return R.drawable.ic_arrow_forward_white_48dp;
        }
        return super.getFloatingButtonIconId();
    }

    @Override
    protected Object getTitleLine1() {
        // Returns null when create was given no title, since that key is then never put into the
        // arguments.
        return getArgumentsNonNull().getString("titleLine1");
    }

    @Override
    protected Object getTitleLine2() {
        return getArgumentsNonNull().getString("titleLine2");
    }

    @Override
    protected void onFloatingButtonClicked() {
        getParent().closeBCShareSiteFragment();
    }

    //***********************************************************************************************
    // Private
    //***********************************************************************************************

    @NonNull
    private final ShareSiteDataStore.Listener mShareSiteDataStoreListener = new ShareSiteDataStore.Listener() {

        // Only onAuthChanged is overridden, and the store's listener calls it for NEW, SET and DEL
        // broadcasts alike. So any login, token update or removal refreshes the list.
        @Override
        protected void onAuthChanged(@NonNull ShareSiteType type) {
            L.i("<< ShareSiteDataStore onAuthChanged", type);
            refreshView();
        }

    };

    @NonNull
    private Parent getParent() {
        Activity activity = getActivityNotFinished();
        // A null or unrelated activity fails the instanceof check. In that case a do-nothing
        // Parent is returned, so the floating button click is silently ignored.
        if (activity instanceof Parent) {
            return (Parent) activity;
        } else {
            L.e("getParent no parent");
            return new Parent() {

                @Override
                public void closeBCShareSiteFragment() {
                }

            };
        }
    }

    private boolean isIsFirstLaunch() {
        return getArgumentsNonNull().getBoolean("isFirstLaunch", false);
    }

    private void onShareSiteItemClicked(@NonNull final ShareSite shareSite) {
        final Activity activity = getActivityNotFinished();
        if (activity == null) {
            L.e("onShareSiteItemClicked no activity");
            return;
        }

        final ShareSiteType shareSiteType = shareSite.getShareSiteType();

        // If the user dismisses or declines the dialog, the view is refreshed so the switch the
        // user flipped goes back to showing the site as authorized.
        if (shareSite.isAuthorized()) {
            L.i("onShareSiteItemClicked while authorized");
            confirmForgetShareSite(activity, shareSite, new UserRequest.ConfirmationListener() {

                @Override
                protected void onConfirmation() {
                    L.i("onConfirmation");
                    shareSite.deauthorize();
                    reportEventAuthentication(shareSiteType.getName(getActivityNonNull()), "Log Out");
                }

                @Override
                protected void onDismiss() {
                    L.i("onDismiss");
                    refreshView();
                }

                @Override
                protected void onNegative() {
                    L.i("onNegative");
                    refreshView();
                }
            });
        } else {
            L.i("onShareSiteItemClicked while not yet authorized");

            ShareSiteAuthType shareSiteAuthType = shareSiteType.getAuthType();

            // Each auth type opens its own login activity, all with request code 1234. For the
            // default case nothing is launched, but a "Log In Attempt" event is still reported.
            switch (shareSiteAuthType) {
                case OAUTH:
                    ShareSiteOAuthLoginActivity.launch(activity, shareSiteType, 1234);
                    break;
                case USERNAME_PASSWORD:
                case USERNAME_PASSWORD_ACCESSTOKEN:
                    ShareSiteBasicAuthLoginActivity.launch(activity, shareSiteType, 1234);
                    break;
                case TWITTER:
                    ShareSiteTwitterLoginActivity.launch(activity, 1234);
                    break;
                case GOOGLEFIT:
                    ShareSiteGoogleFitLoginActivity.launch(activity, 1234);
                    break;
                default:
                    break;
            }

            reportEventAuthentication(shareSiteType.getName(activity), "Log In Attempt");
        }
    }

    private void refreshView() {
        mShareSiteTypes.clear();

        Bundle args = getArgumentsNonNull();

        // A missing mode triggers Hockey.assert_ and falls back to ALL, so the list is still
        // filled.
        ShareSiteFragmentMode mode = (ShareSiteFragmentMode) args.getSerializable("mode");
        if (mode == null) {
            Hockey.assert_();
            mode = ShareSiteFragmentMode.ALL;
        }

        for (ShareSiteType shareSiteType : ShareSiteType.getSortedValues()) {

            // Types for which isWahoo() is true are never listed, in any mode.
            if (shareSiteType.isWahoo())
                continue;

            // In ALL mode, a site qualifies if it provides uploads, routes or plans. The other two
            // modes each need the one matching capability.
            switch (mode) {
                case ALL:
                    if (shareSiteType.isUploadOrRoutesOrPlansProvider())
                        mShareSiteTypes.add(shareSiteType);
                    break;
                case ROUTES_ONLY:
                    if (shareSiteType.isRoutesProvider())
                        mShareSiteTypes.add(shareSiteType);
                    break;
                case PLANS_ONLY:
                    if (shareSiteType.isPlansProvider())
                        mShareSiteTypes.add(shareSiteType);
                    break;
                default:
                    break;
            }
        }

        // Called even when the list is unchanged, so a switch the user flipped is rebound to the
        // stored authorization state.
        notifyDataSetChanged();
    }

    public static void confirmForgetShareSite(@NonNull Context context, @NonNull ShareSite shareSite,
                                              @NonNull UserRequest.ConfirmationListener confirmationListener) {
        // The site's display name fills the placeholder in the localized
        // Remove_authentication_for_var message.
        String message = String.format(context.getString(R.string.Remove_authentication_for_var), shareSite.getShareSiteType().getName(context));

        UserRequest.confirm(context,
                0,
                R.string.Remove_Authentication,
                message,
                confirmationListener);
    }

    @NonNull
    public static ShareSiteFragment create(@NonNull ShareSiteFragmentMode mode,
                                           boolean isFirstLaunch, @Nullable String titleLine1, @Nullable String titleLine2) {
        ShareSiteFragment fragment = new ShareSiteFragment();

        Bundle args = new Bundle();
        // These argument keys must match the ones read by refreshView, isIsFirstLaunch and the
        // title getters.
        args.putSerializable("mode", mode);
        args.putBoolean("isFirstLaunch", isFirstLaunch);
        if (titleLine1 != null)
            args.putString("titleLine1", titleLine1);
        if (titleLine2 != null)
            args.putString("titleLine2", titleLine2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Analytics events use the fixed category "Authentication". The site name is passed as the
     * event's category argument and the step, such as "Log In Attempt" or "Log Out", as the
     * action.
     */
    public static void reportEventAuthentication(@NonNull String category, @NonNull String action) {
        StdAnalyticsManager.reportEvent("Authentication", category, action);
    }

}
