/*
 * Serves the routes of the WAHOO provider type from Parse objects. The provider counts as
 * authenticated while a current CloudId exists. getRouteSummaries runs the remote query sorted by
 * "provider_updated_at" newest first and capped at 200, wrapping each object in a ParseRoute.
 * getRoute queries the object again by its provider id and downloads its file data into the file
 * sync supplies. Failures return null.
 */
package com.ralrevio.support.routes.provider;

import android.content.Context;
import android.support.annotation.NonNull;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.cloud.CloudId;
import com.ralrevio.support.parse.ParseUtils;
import com.ralrevio.support.routes.StdRouteProviderType;
import com.ralrevio.support.routes.model.ParseRoute;
import com.ralrevio.support.routes.model.Route;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WahooRouteProvider extends RouteProvider {
    
    @NonNull
    private final static Logger L = new Logger("WahooRouteProvider");
    
    @NonNull
    private final Context mContext;
    
    public WahooRouteProvider(@NonNull Context ctx) {
        mContext = ctx;
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    public boolean isAuthenticated() {
        // When no cloud id is current, sync deletes every local WAHOO route.
        return CloudId.getCurrent(mContext) != null;
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }

    @NonNull
    @Override
    public StdRouteProviderType getStdRouteProviderType() {
        return StdRouteProviderType.WAHOO;
    }
    
    @Override
    protected List<Route> getRouteSummaries() {
        final List<Route> routes = new ArrayList<Route>();
        
        ParseQuery<ParseObject> query = ParseRoute.createRemoteQuery(mContext);

        if (query == null) {
            L.e("getRouteSummaries createRemoteQuery FAILED");
            return null;
        }

        query.orderByDescending("provider_updated_at");

        final int maxRoutes = 200;
        
        // Routes past this cap are left out of the list sync walks through, so they get no sync
        // time in this run and fall under sync's final deleteAll.
        query.setLimit(maxRoutes);
        
        try {
            
            // find blocks on the network; a ParseException discards any routes already wrapped and
            // returns null.
            for (ParseObject parseObject : query.find()) {
                routes.add(new ParseRoute(parseObject));
            }
            
            L.i("getRouteSummaries", routes.size(), "routes");
            
            return routes;
        } catch (ParseException e) {
            ParseUtils.logParseException(L, "getRouteSummaries", e);
            return null;
        }
    }      

    @Override
    public Route getRoute(@NonNull Route route, @NonNull File file) {
        final String objectId = route.getProviderId();
        
        ParseQuery<ParseObject> query = ParseRoute.createRemoteQuery(mContext);

        if (query == null) {
            L.e("getRoute createRemoteQuery FAILED");
            return null;
        }
        
        // The summary's provider id is used as the Parse objectId.
        query.whereEqualTo("objectId", objectId);
        
        try {
            
            L.v("getRoute querying", objectId);
            ParseObject parseObject = query.getFirst();
            
            if (parseObject == null) {
                L.e("getRoute query FAILED, no ParseObject");
                return null;
            }
            
            final ParseRoute parseRoute = new ParseRoute(parseObject);
            
            L.v("getRoute query OK downloading", parseRoute, "to", file);
            
            // Writes the file data into the temporary file that sync then passes to
            // LocalRouteStore.saveRoute.
            if (!parseRoute.downloadFileData(file)) {
                L.e("getRoute download FAILED");
                return null;
            }
            
            L.i("getRoute download OK");
            
            // Returns the freshly queried object rather than the summary passed in.
            return parseRoute;
        } catch (ParseException e) {
            ParseUtils.logParseException(L, "getRoute", e);
            return null;
        }
    }

}
