/*
 * Shows and controls a smart trainer's resistance mode, sharing one screen between a normal and a
 * banner layout. refreshView reads the current mode from StdKickrManager and picks the top area
 * (text, live item or up/down control), then fills the lower items from the KICKR display page.
 * Footer actions cycle the mode or open plan pages, and the up and down buttons step the value of
 * the current mode. Each of these paths ends in refreshView, and a manager listener, active only
 * between onResume and onPause, refreshes the view and footer when the mode changes elsewhere.
 */
package com.ralrevio.bolt.ui.fragment;

import android.app.Fragment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.displaycfg.BADisplayCfgManager;
import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.bolt.service.routes.BRouteManager;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterAction;
import com.ralrevio.bolt.ui.pages.BFooterView.FooterInfo;
import com.ralrevio.bolt.ui.pages.BTextView2;
import com.ralrevio.bolt.ui.pages.BZoomItem3;
import com.ralrevio.bolt.ui.view.BValueSetterUpDn;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.display.CruxDisplayPage;
import com.ralrevio.crux.display.CruxDisplayPageType;
import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.track.CruxDefnType;
import com.ralrevio.support.kickr.StdKickrManager;
import com.ralrevio.support.plan.StdPlanManager;
import com.ralrevio.support.routes.StdRouteProviderType;
import com.ralrevio.support.routes.model.Route;

public class BKickrFragment extends BBaseFragment {
    @NonNull
    private static final Logger L = new Logger("BKickrFragment");

    @NonNull
    public static Fragment create() {
        return new BKickrFragment();
    }

    /**
     * Both holders are built once in onCreateContentView, and only one of them is the content view
     * at a time; mIsBanner says which.
     */
    private ViewHolder mViewHolder;
    private ViewHolder mViewHolderBanner;

    @NonNull
    private final BZoomItem3.Parent mItemParent = new BZoomItem3.Parent() {
        @Override
        public boolean isNotifVisible() {
            return getParent().isNotifVisible();
        }
    };

    /**
     * Starts false to match onCreateContentView, which returns the normal layout first, so the
     * first refresh swaps layouts only if a banner is already needed.
     */
    boolean mIsBanner = false;

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @NonNull
    private final StdKickrManager.Listener mBKickrManagerListener = new StdKickrManager.Listener() {
        @Override
        protected void onKickrModeChanged(int newMode) {
            L.i("onKickrModeChanged", newMode);
            refreshView("onKickrModeChanged");
            refreshFooter("onKickrModeChanged");
        }
    };

    @Override
    public View onCreateContentView(@NonNull LayoutInflater inflater) {
        // Both layouts are inflated up front so that refreshView can switch between them without
        // inflating again.
        View view = View.inflate(getActivity(), R.layout.kickr_fragment, null);
        View viewBanner = View.inflate(getActivity(), R.layout.kickr_fragment_banner, null);

        mViewHolder = new ViewHolder(view);
        mViewHolderBanner = new ViewHolder(viewBanner);

        return mViewHolder.view;
    }

    @Override
    public void refreshView(@Nullable String reason) {
        super.refreshView(reason);

        BADisplayCfgManager displayManager = BADisplayCfgManager.get();
        StdKickrManager kickrManager = StdKickrManager.get();

        CruxDisplayPage page = displayManager.getCruxDisplayCfg().getPage(CruxDisplayPageType.KICKR);

        if (page == null) {
            L.e("refreshView no kick page found");
            return;
        }

        boolean isBanner = BNotifManager.get().isNotifBannerNeeded();

        // The content view is replaced only when banner need changes, not on every refresh.
        if (isBanner != mIsBanner) {
            setContentView((isBanner ? mViewHolderBanner : mViewHolder).view, "banner");
        }
        // This must be set before getViewHolder is called below, which picks its holder from this
        // flag.
        mIsBanner = isBanner;

        ViewHolder h = getViewHolder();

        // Modes with no case here leave the top area as it was; the lower items are still
        // refreshed.
        switch (kickrManager.getMode()) {
            case 0: { // passive
                h.showTopText(R.string.ba_kickr_passive_title, R.string.ba_kickr_passive_desc);
                break;
            }
            case 1: { // standard
                // For standard mode the control gets 0 and the current level, while erg passes 1
                // and resistance passes 0.
                h.showTopControl(R.string.ba_kickr_level, 0, kickrManager.getStandardModeLevel());
                break;
            }
            case 2: { // erg
                h.showTopControl(R.string.ba_kickr_erg_title, 1, kickrManager.getErgModePower());
                break;
            }
            case 3: // route
            // Modes 3 and 6 are shown the same way; a BBSRACE route changes only the title, and
            // with no route the user is asked to pick one.
            case 6: { // route
                Route route = BRouteManager.get().getSelectedRoute();
                if (route != null) {
                    if (route.getStdRouteProviderType() == StdRouteProviderType.BBSRACE) {
                        h.showTopItem(R.string.ba_kickr_bbs_race_title, mItemParent, CruxDefnType.GRADE);
                    } else {
                        h.showTopItem(R.string.ba_kickr_route_title, mItemParent, CruxDefnType.GRADE);
                    }
                } else {
                    h.showTopText(R.string.ba_kickr_route_title, R.string.ba_kickr_SELECT_ROUTE_TO_SIMULATE);
                }
                break;
            }
            case 4: { // resistance
                h.showTopControl(R.string.ba_kickr_resistance_title, 0, kickrManager.getResistanceModePercent());
                break;
            }
            case 5: { // plan
                if (StdPlanManager.get().getSelectedPlan() != null) {
                    h.showTopItem(R.string.PLANNED_WORKOUT, mItemParent, CruxDefnType.PLAN_TARGET_POWER);
                } else {
                    h.showTopText(R.string.PLANNED_WORKOUT, R.string.ba_kickr_SELECT_A_PLANNED_WORKOUT);
                }
                break;
            }
        }

        // Items 0 and 1 exist in both layouts, while items 2 and 3 may be missing from one, so
        // they are null-checked.
        setDefn(h.item0, mItemParent, page.getDefn(0));
        setDefn(h.item1, mItemParent, page.getDefn(1));
        if (h.item2 != null) {
            setDefn(h.item2, mItemParent, page.getDefn(2));
        }
        if (h.item3 != null) {
            setDefn(h.item3, mItemParent, page.getDefn(3));
        }

        if (isBanner) {
            refreshBannerNotif();
        }
    }

    @Override
    @NonNull
    public BFooterView.FooterInfo getFooterInfo() {
        int mode = StdKickrManager.get().getMode();

        // The first and last footer slots are always KICKR_MODE and PAGE; only the middle slot
        // varies, giving digit select for erg, the routes menu for route and plan for plan.
        switch (mode) {
            case 0: // passive
            case 1: // standard
            case 4: // resistance
                return new FooterInfo(FooterAction.KICKR_MODE, FooterAction.NONE, FooterAction.PAGE);
            case 2: // erg
                return new FooterInfo(FooterAction.KICKR_MODE, FooterAction.DIGIT_SELECT, FooterAction.PAGE);
            case 3: // route
            case 6: // route
                return new FooterInfo(FooterAction.KICKR_MODE, FooterAction.PUSH_ROUTES_MENU, FooterAction.PAGE);
            case 5: // plan
                return new FooterInfo(FooterAction.KICKR_MODE, FooterAction.PLAN, FooterAction.PAGE);
        }

        // Any mode outside 0 to 6 reaches this assert and falls back to a footer with no middle
        // action.
        Logger.assert_(mode);
        return new FooterInfo(FooterAction.KICKR_MODE, FooterAction.NONE, FooterAction.PAGE);
    }

    @Override
    public boolean onFooterAction(@NonNull FooterAction footerAction) {
        StdKickrManager kickrManager = StdKickrManager.get();

        L.i("onFooterAction", footerAction);

        boolean handled = true;

        switch (footerAction) {
            case DIGIT_SELECT: {
                changeSelectedDigit();
                break;
            }
            case KICKR_MODE: {
                // Cycle to the next mode
                switch (kickrManager.getMode()) {
                    case 0: { // passive
                        kickrManager.setStandardMode(null);
                        break;
                    }
                    case 1: { // standard
                        kickrManager.setErgMode(null);
                        break;
                    }
                    case 2: { // erg
                        kickrManager.setResistanceMode(null);
                        break;
                    }
                    case 3: // route
                    case 6: { // route
                        kickrManager.setPlanMode();
                        break;
                    }
                    case 4: { // resistance
                        kickrManager.setRouteMode(null, null, null, null, null);
                        break;
                    }
                    case 5: { // plan
                        kickrManager.setPassiveMode();
                        break;
                    }
                }
                break;
            }
            case PLAN: {
                CruxPlan selectedPlan = StdPlanManager.get().getSelectedPlan();
                if (selectedPlan != null) {
                    getParent().showPlanDetailsFragment(selectedPlan, false);
                } else {
                    getParent().showPlanListPage();
                }
                break;
            }
            // PAGE and other actions return false so the caller can handle them, but the view is
            // still refreshed below.
            default: {
                handled = false;
            }
        }

        refreshView("footer-action");
        return handled;
    }

    @Override
    public void onUpButtonPressed() {
        StdKickrManager kickrManager = StdKickrManager.get();

        L.i("onUpButtonPressed");

        ViewHolder h = getViewHolder();

        int mode = kickrManager.getMode();
        switch (mode) {
            case 1: // standard
                // Level steps by one and is capped at 9; for example 9 stays 9.
                kickrManager.setStandardMode(Math.min(kickrManager.getStandardModeLevel() + 1, 9));
                break;
            case 2: // erg
                kickrManager.setErgMode(
                        Math.min(BValueSetterUpDn.BValueSetterUpDnMultiPos.applyUp(kickrManager.getErgModePower(), h.topControlView.getBValueSetterUpDnMultiPos()), 999));
                break;
            case 4: // resistance
                // Percent steps by 5, capped at 100; for example 97 becomes min(102, 100) = 100.
                kickrManager.setResistanceMode(Math.min(kickrManager.getResistanceModePercent() + 5, 100));
                break;
            // Passive, route and plan modes have nothing to step, but the view is still refreshed.
            default:
                break;
        }

        refreshView("up-btn");
    }

    @Override
    public void onDownButtonPressed() {
        StdKickrManager kickrManager = StdKickrManager.get();

        L.i("onDownButtonPressed");

        ViewHolder h = getViewHolder();

        int mode = kickrManager.getMode();
        switch (mode) {
            case 1: // standard
                // Level 0 stays 0, since max(-1, 0) = 0.
                kickrManager.setStandardMode(Math.max(kickrManager.getStandardModeLevel() - 1, 0));
                break;
            case 2: // erg
                kickrManager.setErgMode(
                        Math.max(BValueSetterUpDn.BValueSetterUpDnMultiPos.applyDown(kickrManager.getErgModePower(), h.topControlView.getBValueSetterUpDnMultiPos()),
                                0));
                break;
            case 4: // resistance
                // For example 3 becomes max(-2, 0) = 0.
                kickrManager.setResistanceMode(Math.max(kickrManager.getResistanceModePercent() - 5, 0));
                break;
            default:
                break;
        }

        refreshView("dn-btn");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with start in onResume so that mode callbacks stop while the page is not visible.
        mBKickrManagerListener.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        mBKickrManagerListener.start(getActivityNonNull());
    }

    private void changeSelectedDigit() {
        StdKickrManager kickrManager = StdKickrManager.get();

        // Reached from the DIGIT_SELECT footer action, which getFooterInfo offers only in erg
        // mode; this guard logs and ignores any other mode.
        boolean ergMode = StdKickrManager.StdKickrManagerMode.isErg(kickrManager.getMode());

        if (!ergMode) {
            L.e("changeSelectedDigit unexpected mode kickr.getMode()");
            return;
        }

        ViewHolder h = getViewHolder();

        L.i("changeSelectedDigit");
        // Moves the control to its next digit position, which changes the step used by the erg
        // branches of onUpButtonPressed and onDownButtonPressed.
        h.topControlView.setNextUpDnMultiPos(true);
    }

    @NonNull
    private ViewHolder getViewHolder() {
        // Returns whichever holder matches the layout set by the last refreshView.
        return (mIsBanner) ? mViewHolderBanner : mViewHolder;
    }

    /**
     * Caches one layout's views. The same class serves both layouts, so views that a layout lacks
     * come back null from findViewById.
     */
    private static class ViewHolder {
        @NonNull
        final View view;

        @NonNull
        final TextView titleTextView;

        @NonNull
        final BTextView2 topTextView;

        @NonNull
        final BZoomItem3 topItemView;

        @NonNull
        final BValueSetterUpDn topControlView;

        @NonNull
        final BZoomItem3 item0;
        @NonNull
        final BZoomItem3 item1;
        @Nullable
        final BZoomItem3 item2;
        @Nullable
        final BZoomItem3 item3;

        private ViewHolder(@NonNull View view) {
            this.view = view;
            this.titleTextView = (TextView) view.findViewById(R.id.kf_title);
            this.topTextView = (BTextView2) view.findViewById(R.id.kf_top_text);
            this.topItemView = (BZoomItem3) view.findViewById(R.id.kf_top_item);
            this.topControlView = (BValueSetterUpDn) view.findViewById(R.id.kf_top_control);
            this.item0 = (BZoomItem3) view.findViewById(R.id.kf_item0);
            this.item1 = (BZoomItem3) view.findViewById(R.id.kf_item1);
            this.item2 = (BZoomItem3) view.findViewById(R.id.kf_item2);
            this.item3 = (BZoomItem3) view.findViewById(R.id.kf_item3);
        }

        /**
         * The three show methods each set the title and leave exactly one of the text, item and
         * control views visible.
         */
        void showTopText(@StringRes int titleId, @StringRes int textId) {
            titleTextView.setText(titleId);
            topTextView.setText(textId);
            topTextView.setVisibility(View.VISIBLE);
            topControlView.setVisibility(View.GONE);
            topItemView.setVisibility(View.GONE);
        }

        void showTopItem(@StringRes int titleId, @NonNull BZoomItem3.Parent parent, @NonNull CruxDefnType defnType) {
            titleTextView.setText(titleId);
            topItemView.setVisibility(View.VISIBLE);
            topItemView.setDefn(parent, defnType);
            topControlView.setVisibility(View.GONE);
            topTextView.setVisibility(View.GONE);
        }

        void showTopControl(@StringRes int titleId, int min, int current) {
            titleTextView.setText(titleId);
            topControlView.setVisibility(View.VISIBLE);
            topControlView.setValues(min, current);
            topTextView.setVisibility(View.GONE);
            topItemView.setVisibility(View.GONE);
        }
    }

    /**
     * A null definition hides the item with INVISIBLE rather than GONE, so it keeps its space and
     * the other items do not move.
     */
    private static void setDefn(@NonNull BZoomItem3 item, @NonNull BZoomItem3.Parent parent, @Nullable CruxDefnType defnType) {
        if (defnType != null) {
            item.setVisibility(View.VISIBLE);
            item.setDefn(parent, defnType);
        } else {
            item.setVisibility(View.INVISIBLE);
        }
    }

    @NonNull
    @Override
    public BPageDefn getPageDefn() {
        // Index 0 is the only page index this fragment reports.
        return new BPageDefn(BPageDefn.BPageType.KICKR, 0);
    }
}
