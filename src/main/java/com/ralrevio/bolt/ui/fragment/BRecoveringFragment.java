/*
 * Displays a splash-style page while a ride session is being recovered, showing the recovery
 * percentage and a footer action that cancels recovery. A session manager listener runs only
 * between onResume and onPause, and each progress callback calls refreshView. refreshView reads
 * the current progress back from StdSessionManager and rewrites the text inflated by
 * onCreateContentView.
 */
package com.ralrevio.bolt.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.support.stdworkout.StdSessionManager;

/**
 * Show when ride is being recovered.
 */
public class BRecoveringFragment extends BBaseFragment {

    @NonNull
    private static final Logger L = new Logger("BRecoveringFragment");


    /**
     * Only the middle footer slot carries an action, and that action is cancelling recovery.
     */
    @NonNull
    private final BFooterView.FooterInfo footerInfo = new BFooterView.FooterInfo(
            BFooterView.FooterAction.NONE,
            BFooterView.FooterAction.CANCEL_RECOVERY,
            BFooterView.FooterAction.NONE,
            false);

    @NonNull
    @Override
    public BFooterView.FooterInfo getFooterInfo() {
        return footerInfo;
    }

    @Override
    public boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
        // NONE falls through to return false, so only CANCEL_RECOVERY reports the action as
        // consumed.
        switch (action) {
            case NONE:
                break;
            case CANCEL_RECOVERY:
                StdSessionManager.get().cancelRecovery();
                return true;
        }
        return false;
    }

    /**
     * Up and down buttons do nothing on this page.
     */
    @Override
    public void onUpButtonPressed() {

    }

    @Override
    public void onDownButtonPressed() {

    }

    @NonNull
    @Override
    public BPageDefn getPageDefn() {
        return new BPageDefn(BPageDefn.BPageType.RECOVERING, 0);
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater) {
        Activity activity = getActivity();

        View root = View.inflate(activity, R.layout.splash_screen, null);

        TextView ssText = (TextView) root.findViewById(R.id.ss_text);
        // Starts at 0% before any progress callback arrives, so the page never shows a bare label.
        ssText.setText(ToString.fromStrOrId(activity, R.string.RECOVERING_RIDE) + "\n0%");

        return root;
    }

    public static Fragment create() {
        return new BRecoveringFragment();
    }

    @Override
    public void refreshView(@Nullable String caller) {
        super.refreshView(caller);

        final View contentView = getContentView();
        // refreshView can run before the content view exists or after it is gone, and returning
        // early avoids calling findViewById on null.
        if (contentView == null) {
            return;
        }

        int recoveryProgress = StdSessionManager.get().getRecoveryProgress();

        // A progress value of 0 or less leaves the text unchanged, so the initial "0%" stays until
        // the first positive value; for example, 42 produces the label followed by " 42%".
        if (recoveryProgress > 0) {
            Activity activity = getActivity();

            TextView ssText = (TextView) contentView.findViewById(R.id.ss_text);
            ssText.setText(ToString.fromStrOrId(activity, R.string.RECOVERING_RIDE) + " " + recoveryProgress + "%");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listening only while resumed keeps progress callbacks from refreshing a page that is not
        // visible.
        mStdSessionManagerListener.start(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        mStdSessionManagerListener.stop();
    }

    private final StdSessionManager.Listener mStdSessionManagerListener = new StdSessionManager.Listener() {
        @Override
        protected void onRecoveryProgress(int recoveryProgress) {
            L.i("<< SESSION onRecoveryProgress", recoveryProgress);
            refreshView("onRecoveryProgress");
        }
    };
}
