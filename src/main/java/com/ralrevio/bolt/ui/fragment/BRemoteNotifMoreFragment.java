/*
 * Shows one remote notification in full, using the remoteId and isLive flag that create stores in
 * the fragment arguments. onCreate looks the notification up through BNotifManager and pops the
 * page if the arguments or the notification are missing. onResume then renders it into the
 * inflated BNotif_RemoteView. Up and down buttons scroll the ScrollView in fixed steps tracked by
 * mScroll. The dismiss footer action dismisses the notification and pops the page.
 */
package com.ralrevio.bolt.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.bolt.service.notif.BNotif_Remote;
import com.ralrevio.bolt.service.notif.BNotif_RemoteView;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.log.Logger;

public class BRemoteNotifMoreFragment extends BBaseFragment {

    @NonNull
    private static final BPageDefn PAGE_DEFN = new BPageDefn(BPageDefn.BPageType.REMOTE_NOTIF_MORE, 0);

    @NonNull
    private static final Logger L = new Logger("BRemoteNotifMoreFragment");

    /**
     * Menu item height handed to the notification view when the content view is built.
     */
    private static final int DEFAULT_MENU_ITEM_HEIGHT = 2000;

    /**
     * Pixels moved by each up or down button press.
     */
    private static final int SCROLL_CHUNK = 50;

    @NonNull
    private BFooterView.FooterInfo mFooterInfo = new BFooterView.FooterInfo(
            BFooterView.FooterAction.NONE,
            BFooterView.FooterAction.NOTIF_DISMISS,
            BFooterView.FooterAction.NONE);

    @Nullable
    private BNotif_Remote mRemoteNotif;

    private boolean mIsLive;

    @Nullable
    private BNotif_RemoteView mNotifView;

    @Nullable
    private ScrollView mScrollView;

    /**
     * Vertical scroll offset in pixels; it starts at 0 and only the button handlers change it, so
     * it stays a multiple of SCROLL_CHUNK.
     */
    private int mScroll;

    @NonNull
    @Override
    public BFooterView.FooterInfo getFooterInfo() {
        return mFooterInfo;
    }

    @Override
    @NonNull
    public BPageDefn getPageDefn() {
        return PAGE_DEFN;
    }

    @Override
    public boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
        switch (footerAction) {
            case NONE:
                break;
            case NOTIF_DISMISS:
                // mRemoteNotif is null if onCreate found nothing, but the page is still popped and
                // the action is still consumed.
                if (mRemoteNotif != null) {
                    BNotifManager.get().dismissRemoteNotif(mRemoteNotif.getRemoteId());
                }

                getParent().popFragment();
                return true;
        }
        return false;
    }

    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater) {
        View root = View.inflate(getActivity(), R.layout.remote_notif_more_fragment, null);

        mNotifView = (BNotif_RemoteView) root.findViewById(R.id.rnmf_notif);
        mScrollView = (ScrollView) root.findViewById(R.id.rnmf_scroll);

        mNotifView.setMenuItemHeight(DEFAULT_MENU_ITEM_HEIGHT);

        return root;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        L.i("onCreate");

        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        // Without arguments the page pops itself and mRemoteNotif stays null, which onResume
        // checks before rendering.
        if (arguments == null) {
            L.e("onCreate no args");
            getParent().popFragment();
            return;
        }

        // A missing remoteId becomes -1, and a missing isLive flag defaults to true.
        long remoteId = arguments.getLong("remoteId", -1L);
        mIsLive = arguments.getBoolean("isLive", true);

        mRemoteNotif = BNotifManager.get().getRemoteNotif(remoteId);

        if (mRemoteNotif == null) {
            L.e("onCreate no notif with remoteId", remoteId);
            getParent().popFragment();
            return;
        }
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    /**
     * Packs the id and flag under the same keys that onCreate reads back.
     */
    @NonNull
    public static BRemoteNotifMoreFragment create(long remoteId, boolean isLive) {
        BRemoteNotifMoreFragment fragment = new BRemoteNotifMoreFragment();

        Bundle arguments = new Bundle();
        arguments.putLong("remoteId", remoteId);
        arguments.putBoolean("isLive", isLive);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onResume() {
        L.i("onResume");

        super.onResume();

        // Remote notif is null if onCreate found none
        if (mRemoteNotif != null) {
            L.i("onCreate", mRemoteNotif);
            mNotifView.refreshView(mRemoteNotif, false, mIsLive);
        }
    }

    @Override
    public void onUpButtonPressed() {
        // Subtracting one chunk from a non-zero multiple of 50 can reach 0 but never go below it.
        if (mScroll == 0) {
            L.v("onUpButtonPressed already at top");
        } else {
            mScroll -= SCROLL_CHUNK;
            L.v("onUpButtonPressed", mScroll);
            mScrollView.scrollTo(0, mScroll);
        }
    }

    @Override
    public void onDownButtonPressed() {
        // Stops when the next step would pass the view's total height minus 200; with a total
        // height of 1000 the limit is 800, so a press at 750 scrolls to 800 and a press at 800
        // stays.
        if (mScroll + SCROLL_CHUNK > mNotifView.getTotalHeight() - 200) {
            L.i("onDownButtonPressed already at bottom");
        } else {
            mScroll += SCROLL_CHUNK;
            L.v("onDownButtonPressed", mScroll);
            mScrollView.scrollTo(0, mScroll);
        }
    }

}
