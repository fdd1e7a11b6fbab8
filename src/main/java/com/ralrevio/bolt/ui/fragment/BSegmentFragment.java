/*
 * Keeps a single child fragment under a fixed tag and picks its type from BSegmentManager's
 * live-segment state: a BSegmentListFragment when no live segment is selected, otherwise a
 * BSegmentLiveFragment. Button presses, refreshes, the notification offset and footer actions go
 * to whichever child is attached, with defaults when there is none. The config page id travels in
 * the arguments bundle, so onCreate can restore it, and it is passed to the live child and the
 * page definition. The child is only swapped through checkChildFragment, which onCreateContentView
 * and refreshView call.
 */
package com.ralrevio.bolt.ui.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import com.ralrevio.bolt.service.routes.BSegmentManager;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.log.Logger;

/**
 * Hosts the BSegmentListFragment or the BSegmentLiveFragment
 */
public class BSegmentFragment extends BBaseFragment {

    @NonNull
    private static final Logger L = new Logger("BSegmentFragment");

    @NonNull
    public static BSegmentFragment newInstance(int configPageId) {

        final BSegmentFragment fragment = new BSegmentFragment();
        // The field is set directly so it is usable at once, while the bundle copy is what
        // onCreate reads back when the system re-creates the fragment.
        fragment.mConfigPageId = configPageId;
        final Bundle args = new Bundle();
        args.putInt(ARG_CONFIG_PAGE_ID, configPageId);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    private static final String ARG_CONFIG_PAGE_ID = "config-page-id";

    @NonNull
    private static final String CHILD_FRAGMENT_TAG = "child-fragment";

    private int mConfigPageId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            // The current field value is the default, so an absent key keeps whatever newInstance
            // stored.
            mConfigPageId = args.getInt(ARG_CONFIG_PAGE_ID, mConfigPageId);
        }
    }

    /**
     * @return always null
     */
    @Override
    @Nullable
    protected View onCreateContentView(@NonNull LayoutInflater inflater) {
        // This fragment inflates nothing of its own and relies on the child chosen here.
        checkChildFragment();
        return null;
    }

    @Override
    public void onDownButtonPressed() {
        final BBaseFragment childFragment = getChildFragment();
        if (childFragment != null) {
            childFragment.onDownButtonPressed();
        }
    }

    @Override
    public void onUpButtonPressed() {
        final BBaseFragment childFragment = getChildFragment();
        if (childFragment != null) {
            childFragment.onUpButtonPressed();
        }
    }

    @NonNull
    @Override
    public BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.SEGMENT, mConfigPageId);
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    public void refreshView(@Nullable String fromWhere) {
        super.refreshView(fromWhere);

        // After a swap the new child is not refreshed here, because commit only schedules the
        // transaction and getChildFragment would still return the outgoing child.
        if (checkChildFragment()) {
            L.i("refreshView child fragment will change");

        } else {

            final BBaseFragment childFragment = getChildFragment();
            if (childFragment != null) {
                childFragment.refreshView(fromWhere);
            }
        }
    }

    @Override
    public int getNotifTopPx() {

        final BBaseFragment childFragment = getChildFragment();
        if (childFragment != null) {
            L.i("getNotifTopPx delegate from", childFragment);
            return childFragment.getNotifTopPx();
        }

        L.i("getNotifTopPx using default");
        return super.getNotifTopPx();
    }

    @Override
    public boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
        L.d("onFooterAction", footerAction);

        // The child gets first refusal, and only an action it declines is handled here.
        final BBaseFragment childFragment = getChildFragment();
        if (childFragment != null) {
            if (childFragment.onFooterAction(footerAction)) {
                return true;
            }
        }

        final BSegmentManager segmentManager = BSegmentManager.get();
        boolean handled = true;

        switch (footerAction) {
            case SEGMENT:
                // Selecting another live segment can change which child is needed, so the
                // refreshView call below re-runs checkChildFragment.
                segmentManager.selectNextLiveSegment();
                break;
            default:
                handled = false;
                break;
        }

        if (handled) {
            refreshView("footer-action");
        }

        return handled;
    }

    @NonNull
    @Override
    public BFooterView.FooterInfo getFooterInfo() {

        final BBaseFragment childFragment = getChildFragment();
        if (childFragment != null) {

            final BSegmentManager segmentManager = BSegmentManager.get();

            final BFooterView.FooterInfo childFooterInfo = childFragment.getFooterInfo();

            // With no live segments the child's footer is used unchanged. Otherwise the first slot
            // is replaced by SEGMENT so that button cycles live segments, while the center and
            // right slots come from the child.
            if (segmentManager.getLiveSegmentCount() == 0) {
                L.d("getFooterInfo using footer info from chil info", childFooterInfo);
                return childFooterInfo;
            } else {
                L.d("getFooterInfo injecting SEGMENT action to child info", childFooterInfo);
                return new BFooterView.FooterInfo(BFooterView.FooterAction.SEGMENT, childFooterInfo.getCenter(), childFooterInfo.getRight());
            }

        } else {
            // Used while no child is attached, for example before the committed transaction has
            // run. Only the third slot offers PAGE.
            return new BFooterView.FooterInfo(BFooterView.FooterAction.NONE, BFooterView.FooterAction.NONE, BFooterView.FooterAction.PAGE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE
    ////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Ensures that the child fragment displays the correct content
     *
     * @return true iff the child fragment changed
     */
    private boolean checkChildFragment() {
        L.v("checkChildFragment");

        final BSegmentManager segmentManager = BSegmentManager.get();
        final BBaseFragment childFragment = getChildFragment();

        // Either condition selects the list view: there are no live segments, or none has selected
        // live info.
        if ((segmentManager.getLiveSegmentCount() == 0) || (segmentManager.getSelectedSegmentLiveInfo() == null)) {

            // instanceof is false for null, so a missing child also gets a list fragment. A child
            // of the right type is kept, so repeated calls with unchanged state return false.
            if (!(childFragment instanceof BSegmentListFragment)) {
                L.i("checkChildFragment switch child to list fragment");

                setChildFragment(BSegmentListFragment.newInstance());
                return true;
            }

        } else {

            if (!(childFragment instanceof BSegmentLiveFragment)) {
                L.i("checkChildFragment switch child to live fragment");

                setChildFragment(BSegmentLiveFragment.newInstance(mConfigPageId));
                return true;
            }
        }

        return false;
    }

    /**
     * Switches the child fragment
     */
    private void setChildFragment(@NonNull BBaseFragment fragment) {
        L.d("setChildFragment", fragment);

        final FragmentManager fm = getChildFragmentManager();
        // This is the same manager as fm. The old child is removed and the new one added in one
        // transaction, so at most one fragment holds the tag once it runs.
        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        final Fragment old = fm.findFragmentByTag(CHILD_FRAGMENT_TAG);
        if (old != null) {
            transaction.remove(old);
        }

        // This is added without a container view id and found again only by CHILD_FRAGMENT_TAG.
        transaction.add(fragment, CHILD_FRAGMENT_TAG);
        transaction.commit();
    }

    /**
     * @return the child fragment (can be null)
     */
    @Nullable
    private BBaseFragment getChildFragment() {
        final Fragment fragment = getChildFragmentManager().findFragmentByTag(CHILD_FRAGMENT_TAG);
        // instanceof filters out both a missing fragment and one of any other type, and each of
        // these yields null.
        if (fragment instanceof BBaseFragment) {
            return (BBaseFragment) fragment;
        } else {
            return null;
        }
    }
}
