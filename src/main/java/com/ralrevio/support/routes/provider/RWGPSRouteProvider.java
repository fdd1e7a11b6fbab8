/*
 * Lists and downloads Ride with GPS routes through a RideWithGPSClient. getRouteSummaries first
 * loads the pinned routes through getPinnedRoutes, which marks them starred, then pages through
 * the main route list, skipping any id already seen as pinned, and finally sorts everything by
 * provider update time. getRoute downloads one route to the save path, decodes it and copies the
 * star flag from the summary. Both listing loops fetch 100 routes per call by offset into private
 * temp files.
 */
package com.ralrevio.support.routes.provider;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Convert;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.routes.StdRouteProviderType;
import com.ralrevio.support.routes.factory.RWGPSFactory;
import com.ralrevio.support.routes.model.Route;
import com.ralrevio.support.routes.model.RouteImplem;
import com.ralrevio.support.share.RideWithGPSClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RWGPSRouteProvider extends RouteProvider {

    @NonNull
    private static final Logger L = new Logger("RWGPSRouteProvider");

    @NonNull
    private final RideWithGPSClient mClient;

    //
    // Life Cycle
    //

    public RWGPSRouteProvider(@NonNull Context context) {
        mClient = new RideWithGPSClient(context);
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    //
    // RouteProvider abstract
    //

    @Override
    public boolean isAuthenticated() {
        return mClient.isAuthorized();
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }

    @Override
    @NonNull
    public StdRouteProviderType getStdRouteProviderType() {
        return StdRouteProviderType.RIDEWITHGPS;
    }

    @Override
    @WorkerThread
    protected List<Route> getRouteSummaries() {
        L.i("getRouteSummaries");

        File tmpFile = StdFileManager.get().getPrivateTmpFile("RWGPSRouteProvider.getRouteSummaries", true);

        if (tmpFile == null) {
            L.e("getRouteSummaries FS error");
            return null;
        }

        final List<Route> routes = new ArrayList<>();

        final List<String> pinnedRouteIds = new ArrayList<>();
        // Pinned routes are added first and their ids recorded, so the main listing below does not
        // add them a second time.
        List<Route> pinnedRoutes = getPinnedRoutes(mClient);

        if (pinnedRoutes != null) {
            L.v("getRouteSummaries getPinnedRoutes", pinnedRoutes.size(), "found");
            routes.addAll(pinnedRoutes);

            for (Route route : pinnedRoutes) {
                pinnedRouteIds.add(route.getProviderId());
            }
        } else {
            // Pinned routes are optional: on failure the listing goes on without them, whereas a
            // failure in the main loop below returns null.
            L.w("getRouteSummaries getPinnedRoutes FAILED");
        }

        int offset = 0;
        final int limit = 100;

        while (true) {
            L.i("getRouteSummaries fetchRoutes", offset, limit);

            // This loop passes false where getPinnedRoutes passes true; any failed page returns
            // null and drops routes already collected.
            if (!mClient.fetchRoutes(offset, limit, false, tmpFile)) {
                L.e("getRouteSummaries fetchJsonSync FAILED");
                return null;
            }

            RouteImplem.BuilderCallback callback = new RouteImplem.BuilderCallback() {
                @Override
                public void onBuilder(@NonNull RouteImplem.Builder builder) {
                    String id = builder.getProviderId();

                    // Pinned routes were already added above
                    if (pinnedRouteIds.contains(id)) {
                        L.v("getRouteSummaries already downloaded from pinned", id);
                        return;
                    }

                    RouteImplem route = builder.build();

                    if (route != null) {
                        routes.add(route);
                    } else {
                        L.w("getRouteSummaries builder.build() FAILED");
                    }
                }
            };
            int nParsed = RWGPSFactory.decodeRoutes(tmpFile, callback);

            // Fewer than limit parsed marks the last page. For example, 230 routes take offsets 0,
            // 100 and 200, and the third call parses 30 and stops the loop.
            if (nParsed < limit) {
                break;
            } else {
                offset += limit;
            }
        }

        // The sort runs over the whole list, so pinned routes are merged into the date order
        // instead of staying at the top; comparing rhs to lhs gives the descending order.
        if (routes.size() > 0) {
            // Most recently updated first
            Collections.sort(routes, new Comparator<Route>() {
                @Override
                public int compare(Route lhs, Route rhs) {
                    return rhs.getProviderUpdatedAt().compareTo(lhs.getProviderUpdatedAt());
                }
            });
        }

        return routes;
    }

    @Override
    @WorkerThread
    public Route getRoute(@NonNull Route route, @NonNull File savePath) {
        String providerId = route.getProviderId();

        // A null from Convert.toLong means the id is unusable, and the call ends before any
        // request is made.
        Long routeId = Convert.toLong(providerId);

        if (routeId == null) {
            L.e("getRoute invalid providerId", providerId);
            return null;
        }

        L.i("getRoute fetchRoute", routeId);

        // The client writes the route into savePath, which is then decoded, so the saved file and
        // the returned route come from the same download.
        if (!mClient.fetchRoute(routeId, savePath)) {
            L.e("getRoute fetchJsonSync FAILED");
            return null;
        }

        RouteImplem.Builder builder = RWGPSFactory.decodeRouteFile(savePath, true);

        if (builder == null) {
            L.e("getRoute RWGPSFactory.decodeRouteFile() FAILED");
            return null;
        }

        // Copies the star flag from the summary, which getPinnedRoutes set on pinned routes, onto
        // the full route.
        builder.setStarred(route.isStarred());

        RouteImplem r = builder.build();

        if (r == null) {
            L.e("getRoute builder.build() FAILED");
            return null;
        }

        return r;
    }

    @Nullable
    @WorkerThread
    private static List<Route> getPinnedRoutes(@NonNull RideWithGPSClient client) {
        File tmpFile = StdFileManager.get().getPrivateTmpFile("RWGPSRouteProvider.getPinnedRoutes", true);

        if (tmpFile == null) {
            L.e("getPinnedRoutes FS error");
            return null;
        }

        final List<Route> routes = new ArrayList<>();

        int offset = 0;
        final int limit = 100;

        while (true) {
            L.i("getPinnedRoutes fetchRoutes", offset, limit);

            if (!client.fetchRoutes(offset, limit, true, tmpFile)) {
                L.e("getPinnedRoutes fetchJsonSync FAILED");
                return null;
            }

            RouteImplem.BuilderCallback callback = new RouteImplem.BuilderCallback() {
                @Override
                public void onBuilder(@NonNull RouteImplem.Builder builder) {
                    builder.setStarred(true);
                    RouteImplem route = builder.build();

                    if (route != null) {
                        routes.add(route);
                    } else {
                        L.w("getPinnedRoutes builder.build() FAILED");
                    }
                }
            };

            int nParsed = RWGPSFactory.decodePinnedRoutes(tmpFile, callback);

            if (nParsed < limit) {
                break;
            } else {
                offset += limit;
            }
        }

        tmpFile.delete();
        return routes;
    }
}
