/*
 * Base class for page fragments. onCreateView places the subclass's content view into a container,
 * which is the parent BBaseFragment's container when nested, and returns null so the fragment owns
 * no view itself. Lifecycle hooks log through the subclass logger, publish the page definition on
 * start, and report resume and pause to the hosting activity through BBaseFragmentParent for
 * top-level fragments. Resume also refreshes the view. Helpers recolour view trees, move the
 * banner notification view into the current page, and broadcast a local intent when it is shown.
 */
package com.ralrevio.bolt.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevio.bolt.BApplication;
import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.notif.BNotif;
import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.bolt.service.sys.BACfgManager;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.intents.LocalIntentListener;

import javax.annotation.OverridingMethodsMustInvokeSuper;

public abstract class BBaseFragment extends Fragment {

    /**
     * Fixed pixel values, not scaled by screen density: 200 when BApplication.BOLT_TYPE.isElemnt()
     * is true, otherwise 160.
     */
    public int getNotifTopPx() {
        if (BApplication.BOLT_TYPE.isElemnt()) {
            return 200;
        } else {
            return 160;
        }
    }

    @NonNull
    public final String getStringNonNull(@StringRes int resId) {
        return getString(resId);
    }

    /**
     * Set in onCreateView and read by getContentView, setContentView and refreshBannerNotif, so
     * those must not run before onCreateView.
     */
    private ViewGroup mContentContainer;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        L().i("onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        final Fragment parentFragment = getParentFragment();

        // A nested BBaseFragment draws into its parent's container, so clearing it below replaces
        // the parent's content with the child's instead of nesting views.
        if (parentFragment instanceof BBaseFragment) {
            BBaseFragment parentBBaseFragment = (BBaseFragment) parentFragment;
            mContentContainer = parentBBaseFragment.getContentContainer();
        } else {
            mContentContainer = container;
        }

        // For a top-level fragment the container passed in must be non-null, otherwise this call
        // throws NullPointerException.
        mContentContainer.removeAllViews();

        View view = onCreateContentView(inflater);
        if (view != null) {
            mContentContainer.addView(view);
        }
        // Returning null tells the framework this fragment has no view of its own; the content
        // lives only as a child of mContentContainer.
        return null;
    }

    @Override
    public void onDestroy() {
        L().i("onDestroy");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        L().i("onPause");
        super.onPause();
        // Only fragments not nested in another fragment report to the activity, so a nested
        // child's pause and resume are not reported separately.
        if (getParentFragment() == null) {
            getParent().onFragmentPause(this);
        }
        // Runs on every pause, nested or not.
        BNotifManager.get().notifyNoPageData(false);
    }

    @Override
    public void onResume() {
        L().i("onResume");
        super.onResume();
        if (getParentFragment() == null) {
            BBaseFragmentParent parent = getParent();
            parent.onFragmentResume(this);
        }
        // Runs after super and after the parent notification, so subclass refreshView overrides
        // execute once the activity has been told of this resume.
        refreshView("onResume");
    }

    @Override
    public void onStart() {
        L().i("onStart");
        super.onStart();

        BPageDefn pageDefn = getPageDefn();
        // Every start hands the subclass's page definition to BACfgManager, so the definition set
        // last comes from the most recently started fragment.
        BACfgManager.get().setPageDefn(pageDefn);
    }

    @Override
    public void onStop() {
        L().i("onStop");
        super.onStop();
    }

    //********************************************************************************************
    // METHODS TO OVERRIDE
    //********************************************************************************************

    protected abstract View onCreateContentView(@NonNull LayoutInflater inflater);

    public abstract void onUpButtonPressed();

    public abstract void onDownButtonPressed();

    public abstract boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction);

    @NonNull
    protected abstract Logger L();

    @NonNull
    public abstract BFooterView.FooterInfo getFooterInfo();

    @NonNull
    public abstract BPageDefn getPageDefn();

    /**
     * Overrides must call super. The base only logs, and skips even that when from is null.
     */
    @OverridingMethodsMustInvokeSuper
    public void refreshView(@Nullable String from) {
        if (from != null) {
            L().v("refreshView", from);
        }
    }

    //********************************************************************************************
    // METHODS
    //********************************************************************************************

    @NonNull
    protected Bundle getArgumentsNonNull() {
        Bundle args = getArguments();
        // When no arguments were set, a fresh empty Bundle is returned that is not attached to the
        // fragment, so values put into it are not kept.
        return (args == null) ? new Bundle() : args;
    }

    @NonNull
    protected Activity getActivityNonNull() {
        return getActivity();
    }

    @Nullable
    protected Activity getActivityNotFinished() {
        final Activity activity = getActivity();
        // Null both when detached and when the activity is finishing, so callers can skip UI work
        // during teardown.
        return ((activity == null) || activity.isFinishing()) ? null : activity;
    }

    @NonNull
    protected BBaseFragmentParent getParent() {
        final Activity activity = getActivity();

        // A detached fragment, a finishing activity, or an activity not implementing
        // BBaseFragmentParent each yield a new BBaseFragmentParentStub. Callers never get null,
        // but their calls are dropped after the error log.
        if ((activity == null) || activity.isFinishing() ||
                (!(activity instanceof BBaseFragmentParent))) {
            L().e("getParent no parent");
            return new BBaseFragmentParentStub();
        }

        return (BBaseFragmentParent) activity;
    }

    @Nullable
    protected final BHomeActivity getHomeActivity() {
        // The hosting activity must be a BHomeActivity or absent; any other activity type makes
        // this cast throw ClassCastException.
        return (BHomeActivity) getActivity();
    }

    protected void pushFragment(@NonNull Fragment fragment) {
        getParent().pushFragment(fragment);
    }

    protected void pushFragment(@NonNull Fragment fragment, boolean checkDup) {
        getParent().pushFragment(fragment, checkDup);
    }

    @NonNull
    protected ViewGroup getContentContainer() {
        return mContentContainer;
    }

    @Nullable
    protected View getContentView() {
        // onCreateView and setContentView both clear the container before adding, so index 0 is
        // the view they placed; the result is null when the container is empty.
        return mContentContainer.getChildAt(0);
    }

    /**
     * Passing null just clears the container; from only goes into the log.
     */
    protected void setContentView(@Nullable View contentView, @NonNull String from) {
        L().i("setContentView", (contentView == null ? "clear" : "set"), from);
        mContentContainer.removeAllViews();
        if (contentView != null) {
            mContentContainer.addView(contentView);
        }
    }

    /**
     * Dark gives white text and icons on black, and light the reverse. Text and image views get a
     * transparent background so their group's colour shows through. View groups get the background
     * colour and are walked recursively, and any other view is left unchanged.
     */
    protected static void colorView(@NonNull View v, boolean isDark) {
        int colorBg = isDark ? Color.BLACK : Color.WHITE;
        int colorFg = isDark ? Color.WHITE : Color.BLACK;

        if (v instanceof TextView) {
            v.setBackgroundColor(Color.TRANSPARENT);
            ((TextView) v).setTextColor(colorFg);
        } else if (v instanceof ImageView) {
            v.setBackgroundColor(Color.TRANSPARENT);
            ((ImageView) v).setColorFilter(colorFg);
        } else if (v instanceof ViewGroup) {
            v.setBackgroundColor(colorBg);
            colorViewGroup((ViewGroup) v, isDark);
        }
    }

    protected static void colorViewGroup(@NonNull ViewGroup vg, boolean isDark) {
        // The background is set here as well, so this can be called directly on a root group;
        // recursion goes as deep as the view hierarchy.
        vg.setBackgroundColor(isDark ? Color.BLACK : Color.WHITE);

        int count = vg.getChildCount();

        for (int i = 0; i < count; i++) {
            View v = vg.getChildAt(i);

            if (v instanceof ViewGroup) {
                colorViewGroup((ViewGroup) v, isDark);
            } else {
                colorView(v, isDark);
            }
        }
    }

    //********************************************************************************************
    // METHODS - BANNER NOTIFICATION
    //********************************************************************************************


    protected void refreshBannerNotif() {
        final BNotif bannerNotif = BNotifManager.get().getBannerNotif();
        final View contentView = getContentView();
        // R.id.banner_notif must be a ViewGroup, since the found view is cast to one. No content
        // view means no container.
        final ViewGroup container = (ViewGroup) ((contentView == null) ? null : contentView.findViewById(R.id.banner_notif));

        // There are four cases. A banner without a container only warns, a container without a
        // banner is emptied, both present installs the banner view, and neither present does
        // nothing.
        if ((bannerNotif != null) && (container == null)) {
            L().w("refreshBannerNotif has banner notif but no container (R.id.banner_notif)");
        } else if ((bannerNotif == null) && (container != null)) {
            container.removeAllViews();
        } else if (bannerNotif != null) {
            bannerNotif.refreshView();

            View bannerView = bannerNotif.getBannerView();

            if (bannerView == null) {
                container.removeAllViews();
            } else {
                final ViewParent viewParent = bannerView.getParent();

                // The container is rebuilt and the broadcast fires only when the banner view
                // actually moves into this container, so repeated refreshes with the view already
                // in place do nothing more.
                if ((viewParent == null) || (!viewParent.equals(container))) {
                    // A view can have only one parent and addView throws if it already has one, so
                    // the banner is first detached from its previous container, whose parent is
                    // cast to ViewGroup.
                    if (viewParent != null) {
                        ((ViewGroup) viewParent).removeView(bannerView);
                    }
                    container.removeAllViews();
                    container.addView(bannerView);
                    Listener.notifyBannerNotificationShown(getActivity());
                }
            }
        }
    }

    //********************************************************************************************
    // METHODS - FOOTER
    //********************************************************************************************

    protected void refreshFooter(@NonNull String from) {
        // Works only when hosted by BHomeActivity; otherwise an error is logged and the footer is
        // not refreshed.
        final BHomeActivity activity = getHomeActivity();
        if (activity != null) {
            activity.refreshFooter(from);
        } else {
            L().e("refreshFooter", from, getClass().getSimpleName(), "FAILED BHomeActivity null");
        }
    }

    //********************************************************************************************
    // CLASS - Listener
    //********************************************************************************************

	/*
     * Notified when a banner notification is shown.
	 */
    public static class Listener extends LocalIntentListener {

        /**
         * Action shared by populateFilter and notifyBannerNotificationShown, so senders and
         * receivers match only through this constant.
         */
        private static final String BANNER_NOTIF_SHOWN = "com.ralrevio.bolt.ui.activity.BBaseFragment.BANNER_NOTIF_SHOWN";

        /**
         * Empty hook for subclasses; the other overrides are final, so this is the only place to
         * react.
         */
        protected void onBannerNotificationShown() {
        }

        @Override
        protected final void populateFilter(@NonNull IntentFilter intentFilter) {
            intentFilter.addAction(BANNER_NOTIF_SHOWN);
        }

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            // The filter holds only this action, but the check keeps any other delivered action
            // from triggering the hook.
            if (action.equals(BANNER_NOTIF_SHOWN)) {
                onBannerNotificationShown();
            }
        }

        //********************************************************************************************
        // HELPERS
        //********************************************************************************************

        static void notifyBannerNotificationShown(@NonNull Context context) {
            // Called from refreshBannerNotif with the fragment's activity as the context.
            final Intent intent = new Intent(BANNER_NOTIF_SHOWN);
            sendLocalBroadcast(context, intent);
        }
    }
}
