/*
 * Offers a page for deleting downloaded maps by region: the left footer action deletes US maps,
 * the right deletes European maps, and each then pops this page, while the up and down buttons do
 * nothing. The content is inflated from a fixed layout.
 */
package com.ralrevio.bolt.ui.fragment;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.sys.BStorageManager;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.log.Logger;

public class BFreeSpaceFragment extends BBaseFragment {

    private static final Logger L = new Logger("BFreeSpaceFragment");

    @NonNull
    private BFooterView.FooterInfo mFooterInfo;

    public BFreeSpaceFragment() {
        // The middle slot is NONE, so only the two delete actions can reach onFooterAction.
        mFooterInfo = new BFooterView.FooterInfo(BFooterView.FooterAction.DELETE_US_MAP,
                BFooterView.FooterAction.NONE, BFooterView.FooterAction.DELETE_EUR_MAP);
    }

    @Override
    @NonNull
    public BFooterView.FooterInfo getFooterInfo() {
        return mFooterInfo;
    }

    @Override
    public boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
        // Deletion is done before the pop, so the page closes only after the delete call returns.
        switch (footerAction) {
            case DELETE_US_MAP:
                BStorageManager.get().deleteUsMaps();
                getParent().popFragment();
                return true;
            case DELETE_EUR_MAP:
                BStorageManager.get().deleteEurMaps();
                getParent().popFragment();
                return true;
        }
        // Any action other than the two deletes is left unhandled.
        return false;
    }

    @NonNull
    @Override
    public BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.FREE_SPACE, 0);
    }

    @Override
    public void onDownButtonPressed() {
    }

    @Override
    public void onUpButtonPressed() {
    }

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater) {
        return View.inflate(getActivity(), R.layout.free_space_page, null);
    }
}
