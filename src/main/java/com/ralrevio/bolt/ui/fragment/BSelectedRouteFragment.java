/*
 * Shows the selected route as a menu page: a header with the route name and remaining distance, an
 * optional cue-sheet heading, and one selectable row per course point. A route-manager listener
 * runs between onResume and onPause. When the selection is cleared it pops all fragments;
 * otherwise it reloads header visibility and rebuilds the list. The adapter builds rows from the
 * route's course points and selects the next course point from navigation info, or else the first
 * row. Footer actions ask for confirmation to end the route or toggle mute, and the middle button
 * swaps between mute and unmute.
 */
package com.ralrevio.bolt.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.bolt.service.routes.BNavigationInfo;
import com.ralrevio.bolt.service.routes.BRouteManager;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.bolt.ui.pages.BFooterView;
import com.ralrevio.bolt.ui.view.BCoursePointView;
import com.ralrevio.bolt.ui.view.BMenuHeaderView;
import com.ralrevio.bolt.ui.view.BRouteHeaderView;
import com.ralrevio.boltcommon.cfg.BPageDefn;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.routes.model.CoursePoint;
import com.ralrevio.support.routes.model.Route;
import com.ralrevio.support.routes.model.RouteImplem;

import java.util.List;

public class BSelectedRouteFragment extends BMenuFragment {
	
	private static final Logger logger = new Logger("BSelectedRouteFragment");

    /**
     * getFooterInfo returns the UNMUTE set while muted and the MUTE set otherwise, so the middle
     * button always offers the opposite of the current state.
     */
    protected static final BFooterView.FooterInfo FOOTER_INFO_MUTE = new BFooterView.FooterInfo(BFooterView.FooterAction.BACK,
            BFooterView.FooterAction.ROUTE_MUTE, BFooterView.FooterAction.END);
    protected static final BFooterView.FooterInfo FOOTER_INFO_UNMUTE = new BFooterView.FooterInfo(BFooterView.FooterAction.BACK,
            BFooterView.FooterAction.ROUTE_UNMUTE, BFooterView.FooterAction.END);

    @NonNull
 	private final BRouteManager.Listener mRouteManagerListener = new BRouteManager.Listener() {
         @Override
         protected void onSelectedRouteChanged() {
             if (BRouteManager.get().getSelectedRoute() == null) {
                 getParent().popAllFragments();
             } else {
                 reload();
             }
         }
     };

     public static Fragment newInstance() {
         return new BSelectedRouteFragment();
     }

     private BMenuHeaderView mRouteCueHeader;
     private BRouteHeaderView mRouteHeaderView;

     @Override
     public void onResume() {
         super.onResume();
         final BHomeActivity homeActivity = getHomeActivity();
         // The listener starts only when a home activity is available. If getHomeActivity returns
         // null, no route changes arrive until a later resume, while onPause still stops it.
         if (homeActivity != null) {
             mRouteManagerListener.start(homeActivity);
         }
     }

     @Override
     public void onPause() {
         super.onPause();
         mRouteManagerListener.stop();
     }

     @Override
     public void refreshView(@Nullable String reason) {
         super.refreshView(reason);

         // mRouteHeaderView is only assigned in onCreateContentView, so this guard keeps the
         // header update below from running before the views exist.
         if (getContentView() == null) {
        	 logger.e("refreshView no view");
             return;
         }

         final BRouteManager routeManager = BRouteManager.get();
         final Route routeImplem = routeManager.getSelectedRoute();

         if (routeImplem == null) {
        	 logger.e("refreshView no route");
             return;
         }

         final BNavigationInfo navigationInfo = routeManager.getNavigationInfo();
         // While navigating, the header shows the distance still to go. Without navigation info it
         // falls back to the full route length.
         final Distance remainingRouteDistance = navigationInfo != null ? navigationInfo.getDistanceToEnd() : routeImplem.getDistance();

         mRouteHeaderView.setValues(routeImplem.getName(), remainingRouteDistance.asMeters(), false);
     }

     @Override
     @NonNull
     protected Logger L() {
         return logger;
     }

     @Override
     protected BMenuAdapter createAdapter(@NonNull Context context) {
         return new Adapter(context);
     }

     @Override
     protected View onCreateContentView(@NonNull LayoutInflater inflater) {
         // The superclass inflates the layout from getLayoutId. The two headers are looked up
         // afterwards, and refreshContentView must run after these lookups because it sets their
         // visibility.
         final View fragmentView = super.onCreateContentView(inflater);
         mRouteCueHeader = (BMenuHeaderView) fragmentView.findViewById(R.id.route_cue_header);
         mRouteHeaderView = (BRouteHeaderView) fragmentView.findViewById(R.id.route_detail);
         mRouteCueHeader.setText(getStringNonNull(R.string.map_cue_sheet));
         refreshContentView();
         return fragmentView;
     }

     @NonNull
     @Override
     public BFooterView.FooterInfo getFooterInfo() {
         final BRouteManager routeManager = BRouteManager.get();
         return routeManager.isNotificationsMuted() ? FOOTER_INFO_UNMUTE : FOOTER_INFO_MUTE;
     }

     @Override
     public boolean onFooterAction(@NonNull BFooterView.FooterAction action) {
         // END does not end the route itself; it hands off to the notification manager to ask for
         // confirmation. Mute and unmute refresh the footer so getFooterInfo swaps the middle
         // button. Any other action goes to the superclass.
         if (action == BFooterView.FooterAction.END) {
             BNotifManager.get().notifyConfirmEndRoute();
             return true;

         } else if (action == BFooterView.FooterAction.ROUTE_MUTE){
             BRouteManager.get().setNotificationsMuted(true);
             refreshFooter("route mute");
             return true;

         } else if (action == BFooterView.FooterAction.ROUTE_UNMUTE){
             BRouteManager.get().setNotificationsMuted(false);
             refreshFooter("route unmute");
             return true;

         } else {
             return super.onFooterAction(action);
         }
     }

     @NonNull
     @Override
     public BPageDefn getPageDefn() {
         return new BPageDefn(BPageDefn.BPageType.SELECTED_ROUTE, 0);
     }

     // ////////////////////////////////////////////////////////////////////////////////////////////////
     // PRIVATE
     // ////////////////////////////////////////////////////////////////////////////////////////////////

     private void refreshContentView() {
         // The route header is visible whenever a route is selected. The cue-sheet heading is
         // visible only when that route has at least one course point; with no route, both are
         // hidden.
         final RouteImplem selectedRoute = BRouteManager.get().getSelectedRoute();
         if (selectedRoute != null) {
             mRouteHeaderView.setVisibility(View.VISIBLE);

             List<CoursePoint> coursePoints = selectedRoute.getCoursePoints();
             if (coursePoints.size() > 0) {
                 mRouteCueHeader.setVisibility(View.VISIBLE);
             } else {
                 mRouteCueHeader.setVisibility(View.GONE);
             }
         } else {
             mRouteHeaderView.setVisibility(View.GONE);
             mRouteCueHeader.setVisibility(View.GONE);
         }
     }

     private void reload() {
         // The listener can fire before or after the content view exists, so header visibility is
         // refreshed only when it does. The list items are rebuilt in every case.
         if (getContentView() != null) {
             refreshContentView();
         }
         refreshItems(true, "reload");
     }

 	@Override
 	protected int getLayoutId() {
 		return R.layout.route_detail_page;
 	}
 	
 	/**
 	 * One list row per course point. Its distance is recomputed from current navigation info each
 	 * time the view is populated.
 	 */
 	protected class CoursePointItem extends BMenuItem {

        @NonNull
        final CoursePoint coursePoint;

        protected CoursePointItem(@NonNull CoursePoint coursePoint) {
            this.coursePoint = coursePoint;
        }

        @Override
        @NonNull
        protected final View createView(@NonNull Context context) {
            final BCoursePointView view = new BCoursePointView(context, coursePoint.getType(), coursePoint.getDistanceM(),
                    coursePoint.getDisplayValue(context),
                    coursePoint.getExitName());
            view.setMinimumHeight(78);
            view.setBottomDivider(true);
            view.setTopDivider(false);
            // Populating here means a freshly created row already shows the current distance to
            // the point, not just its offset from the route start.
            populateView(view);
            return view;
        }

        @Override
        protected final void populateView(@NonNull View view) {
            final BCoursePointView coursePointView = (BCoursePointView) view;
            final double distanceM;
            BNavigationInfo navigationInfo = BRouteManager.get().getNavigationInfo();
            // With navigation info the distance is measured from the current position. For
            // example, a point 5000 m along a route with 1200 m travelled shows 3800 m, and a
            // point already passed shows a negative value. Without navigation info the offset from
            // the route start is shown.
            if (navigationInfo == null)
                distanceM = coursePoint.getDistanceM();
            else
                distanceM = coursePoint.getDistanceM() - navigationInfo.getDistanceFromStart().asM();
            Activity activity = getActivity();
            coursePointView.updateValues(coursePoint.getType(), distanceM, coursePoint.getDisplayValue(activity), coursePoint.getExitName());
            coursePointView.setWhite();
            coursePointView.invalidate();
        }

        /**
         * The row is dark exactly when the adapter holds it as the selected item. The result is
         * logged before it is returned.
         */
        protected boolean isDark() {
            boolean selected = isItemSelected(this);
            logger.d("isDark=", selected, coursePoint);
            return isItemSelected(this);
        }

        @Override
        protected boolean isSelectable() {
            return true;
        }
    }
 	
 	protected class Adapter extends BMenuAdapter {
 		
 		public Adapter(@NonNull Context context) {
 			super(context);
 		}
 		
 	 	@Override
        protected void recreateItems() {
            clear();

            final BRouteManager routeManager = BRouteManager.get();

            if (routeManager.isSelectRouteInProgress()) {
                add(new BMenuItemLR(R.string.map_loading, ""));
                return;
            }

            final RouteImplem selectedRoute = routeManager.getSelectedRoute();

            if (selectedRoute == null) {
                add(new BMenuItemLR(R.string.map_loading, ""));
                return;
            }

            final BNavigationInfo navigationInfo = routeManager.getNavigationInfo();

            final CoursePoint mappedCoursePoint;
            if (navigationInfo != null) {
                mappedCoursePoint = navigationInfo.getNextCoursePoint();
            } else {
                mappedCoursePoint = null;
            }

            final List<CoursePoint> coursePoints = selectedRoute.getCoursePoints();
            // When the adapter already reports a selected item, both the next-course-point match
            // and the first-item fallback are skipped.
            boolean selectionFound = getSelectedItem() != null;

            for (CoursePoint coursePoint : coursePoints) {
                final CoursePointItem coursePointItem = new CoursePointItem(coursePoint);
                // Only the first course point equal to the navigation's next point is selected;
                // later equal points are added without selection.
                if (mappedCoursePoint != null && !selectionFound) {
                    if (mappedCoursePoint.equals(coursePoint)) {
                        setSelectedItem(coursePointItem);
                        selectionFound = true;
                    }
                }
                add(coursePointItem);
            }

            // fall back to the first item when no selection was made
            if (getCount() > 0) {
                // The loop adds nothing but CoursePointItems after clear, so the cast of row 0
                // holds. An empty course-point list leaves the count at zero and nothing selected.
                if (!selectionFound) {
                    final CoursePointItem item = (CoursePointItem) getItem(0);
                    if (item != null) {
                        setSelectedItem(item);
                    }
                }
            }
        }
 	}
	
}
