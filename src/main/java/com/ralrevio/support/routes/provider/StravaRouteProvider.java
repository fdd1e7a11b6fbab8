/*
 * Supplies the routes of the STRAVA provider type to the shared sync in RouteProvider by paging
 * through the client's route list and fetching single routes as JSON. getRouteSummaries keeps only
 * entries whose "type" matches TYPE_RIDE and builds each one through StravaFactory with false.
 * getRoute fetches one route by its numeric provider id, builds it with true and writes the raw
 * JSON to the file that sync later hands to LocalRouteStore.saveRoute. Every failure returns null,
 * which sync treats as a failed fetch.
 */
package com.ralrevio.support.routes.provider;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.routes.StdRouteProviderType;
import com.ralrevio.support.routes.factory.StravaFactory;
import com.ralrevio.support.routes.model.Route;
import com.ralrevio.support.routes.model.RouteImplem;
import com.ralrevio.support.share.StravaClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StravaRouteProvider extends RouteProvider {

    private final static Logger L = new Logger("StravaRouteProvider");
    
    /**
     * Compared, ignoring case, with each entry's "type" field; entries with any other value are
     * skipped with a warning.
     */
    private final static String TYPE_RIDE = "1";
    
    @NonNull
    private final StravaClient mClient;
    
    public StravaRouteProvider(@NonNull Context ctx) {
        // isAuthenticated reflects this client's authorization, and when it is false sync deletes
        // every local STRAVA route instead of fetching.
        mClient = new StravaClient(ctx);
    }
    
    @Override
    public boolean requiresNetwork() {
        // Being true makes sync check network availability before the summary fetch and again
        // before each route.
        return true;
    }

    @Override
    public boolean isAuthenticated() {
        return mClient.isAuthorized();
    }

    @NonNull
    @Override
    public StdRouteProviderType getStdRouteProviderType() {
        return StdRouteProviderType.STRAVA;
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    protected List<Route> getRouteSummaries() {
        final List<Route> routes = new ArrayList<Route>();
        
        // Pages start at 1, and a page shorter than pageSize ends the loop: 450 routes arrive as
        // 200, 200 and 50, and the third page stops it. An exact multiple such as 400 needs a
        // third request, which ends the loop once it returns fewer than 200 entries.
        int pageNo = 1;
        final int pageSize = 200;
        
        boolean moreRoutes = true;
        
        while (moreRoutes) {
            
            L.v("getRouteSummaries fetch routes");
            
            final JSONArray fetchRoutes = mClient.fetchRoutes(pageNo, pageSize);
            
            // A failure on any page drops the routes gathered from earlier pages, so sync stops
            // and deletes nothing.
            if (fetchRoutes == null) {
                L.e("getRouteSummaries fetch routes FAILED");
                return null;
            }
            
            L.v("getRouteSummaries fetch routes OK", fetchRoutes.length());
            
            int numRoutes = fetchRoutes.length();
            // The page number is advanced before this page's entries are parsed, so it already
            // points at the next request.
            if (numRoutes < pageSize) {
                L.i("getRouteSummaries", numRoutes, "routes, last");
                moreRoutes = false;
            } else {
                L.i("getRouteSummaries", numRoutes, "routes, more");
                pageNo++;
            }
            
            for (int ii = 0; ii < numRoutes; ii++) {
                try {
                    // getString throws JSONException when "type" is missing, which lands in the
                    // catch below and skips only this entry.
                    final JSONObject jsonObject = (JSONObject) fetchRoutes.get(ii);

                    final String type = jsonObject.getString("type");
                    
                    if ((type == null) || !type.equalsIgnoreCase(TYPE_RIDE)) {
                        L.w("getRouteSummaries invalid type", type);
                        continue;
                    }
                    
                    // Summaries are built with false, while getRoute passes true for the fully
                    // fetched route.
                    final RouteImplem.Builder builder = StravaFactory.fromJson(jsonObject, false);
                    
                    if (builder == null) {
                        L.e("getRouteSummaries StravaFactory.fromJson FAILED");
                        continue;
                    }
                    
                    RouteImplem rsd = builder.build();
                    
                    if (rsd == null) {
                        L.e("getRouteSummaries builder.build() FAILED");
                        continue;
                    }
                    
                    routes.add(rsd);
                } catch (JSONException e) {
                    L.e("getRouteSummaries JSONException", e);
                    e.printStackTrace();
                }
            }
        }
        
        return routes;
    }

    @Override
    public Route getRoute(@NonNull Route route, @NonNull File file) {
        final String idStr = route.getProviderId();
        
        final long id;
        
        try {
            // The provider id must parse as a long; a non-numeric id returns null before any
            // request is made.
            id = Long.parseLong(idStr);
        } catch (NumberFormatException e) {
            L.e("getRoute NumberFormatException", e);
            e.printStackTrace();
            return null;
        }
        
        L.v("getRoute fetch route", id);

        final JSONObject jsonRoute = mClient.fetchRoute(id); 

        if (jsonRoute == null) {
            L.e("getRoute fetch route FAILED", id);
            return null;
        }
        
        L.v("getRoute fetch route OK");

        try {
            final RouteImplem.Builder builder = StravaFactory.fromJson(jsonRoute, true);
    
            if (builder == null) {
                L.e("getRoute StravaFactory.fromJson FAILED");
                return null;
            }
    
            final RouteImplem routeDetails = builder.build(); 
            
            if (routeDetails == null) {
                L.e("getRoute builder.build FAILED");
                return null;
            }
            
            // The file is written only after the JSON builds into a route, and a failed write
            // returns null even though the route was built, so sync never saves a route without
            // its file.
            if (!JsonHelper.writeToFile(jsonRoute, file)) {
                L.e("getRoute JsonHelper.writeToFile FAILED");
                return null;
            }
            
            return routeDetails;
        } catch (Exception e) {
            L.e("getRoute Exception", e);
            e.printStackTrace();
            return null;
        }
    }

}
