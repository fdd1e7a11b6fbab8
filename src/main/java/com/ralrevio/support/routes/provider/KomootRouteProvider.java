/*
 * Lists and downloads Komoot planned tours over the Komoot external API, using a KomootClient for
 * the user name and bearer token. getRouteSummaries pages through the user's tours list,
 * downloading each page into one private temp file and decoding it with KomootFactory, whose
 * callback builds and collects the summaries. getRoute downloads one tour with directions and
 * coordinates embedded straight to the caller's save path, then decodes the route from that file.
 * Both methods make blocking requests, and getRouteSummaries is marked for worker threads.
 */
package com.ralrevio.support.routes.provider;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.NetRequest;
import com.ralrevio.common.net.NetResult;
import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.util.net.UrlBuilder;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.routes.StdRouteProviderType;
import com.ralrevio.support.routes.factory.KomootFactory;
import com.ralrevio.support.routes.model.Route;
import com.ralrevio.support.routes.model.RouteImplem;
import com.ralrevio.support.share.KomootClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class KomootRouteProvider extends RouteProvider {

    @NonNull
    private static final Logger L = new Logger("KomootRouteProvider");

    @NonNull
    private final KomootClient mClient;

    //
    // Life Cycle
    //

    public KomootRouteProvider(@NonNull Context context) {
        mClient = new KomootClient(context);
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    public boolean isAuthenticated() {
        return (mClient.isAuthorized());
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }

    @Override
    @NonNull
    public StdRouteProviderType getStdRouteProviderType() {
        return StdRouteProviderType.KOMOOT;
    }

    @Override
    @Nullable
    @WorkerThread
    protected List<Route> getRouteSummaries() {
        // The tours URL is built from the user name, so the listing cannot start without it.
        String userName = mClient.fetchUserNameSync();

        if (userName == null) {
            L.e("getRouteSummaries no userName");
            return null;
        }

        // One temp file serves every page: each page is written and decoded before the next
        // request, and the file is deleted once the loop ends.
        final File tmpFile = StdFileManager.get().getPrivateTmpFile("KomootRouteProvider.getRouteSummaries", true);

        if (tmpFile == null) {
            L.e("getRouteSummaries FS error");
            return null;
        }

        final List<Route> routeSummaries = new ArrayList<>();

        // Pages are zero-based, starting with page 0.
        int page = 0;

        while (true) {
            UrlBuilder urlBuilder = new UrlBuilder().setUrl("https://external-api.komoot.de/v007/users/" + userName + "/tours/");
            // This page size of 100 has to match the count checked further down that decides
            // whether another page is requested.
            urlBuilder.addQuery("limit", String.valueOf(100));
            urlBuilder.addQuery("page", String.valueOf(page));
            // Restricts the list to planned tours that are unlocked for the user.
            urlBuilder.addQuery("type", "tour_planned");
            urlBuilder.addQuery("only_unlocked", "true");
            String url = urlBuilder.buildUrl();

            L.v(">> NetRequest sync in getRouteSummaries page=" + page);

            NetRequest netRequest = new NetRequest(NetRequest.NetRequestMethod.GET, url, NetRequest.NetRequestType.REQ_FILE) {
                @Override
                protected String[] getRequestProperties() {
                    // The token is read when the request asks for its headers, so the client's
                    // current value is sent with each page.
                    return new String[]{
                            "Authorization", "Bearer " + mClient.getAccessToken()
                    };
                }

                @Override
                protected File getOutputFile() {
                    return tmpFile;
                }
            };

            NetResult result = netRequest.sync();

            if (!result.success()) {
                L.e("getRouteSummaries netRequest.sync FAILED", result);
                // A failed page ends paging but still returns the routes collected from earlier
                // pages, so a failure on page 0 gives an empty list rather than null.
                break;
            }

            L.v(">> KomootFactory decodeToursFile in getRouteSummaries");

            KomootFactory.DecodeToursFileCallback callback = new KomootFactory.DecodeToursFileCallback() {
                @Override
                public void onRouteSummary(@NonNull RouteImplem.Builder builder) {
                    // Builders that fail to build are reported through Hockey.assert_ and left out
                    // of the list.
                    RouteImplem route = builder.build();
                    if (route != null) {
                        L.v("<< KomootFactory onRouteSummary in getRouteSummaries", route);
                        routeSummaries.add(route);
                    } else {
                        Hockey.assert_("getRouteSummaries Failed to build route builder=", builder);
                    }
                }
            };

            int nRoutes = KomootFactory.decodeToursFile(tmpFile, getStdRouteProviderType(), callback);

            L.v("getRouteSummaries", nRoutes, "routes on this page");

            // A count of exactly 100 from decodeToursFile is taken as a full page, so the next one
            // is requested; any other count ends paging. For example, counts of 100, 100 and 50
            // fetch pages 0 to 2, and with exactly 200 tours page 2 counts 0 and ends it.
            if (nRoutes == 100) {
                page++; // get next page
            } else {
                break;
            }
        }

        tmpFile.delete();

        L.v("getRouteSummaries", routeSummaries.size(), "routes total");

        return routeSummaries;
    }

    @Override
    public @Nullable Route getRoute(@NonNull Route route, @NonNull final File savePath) {
        String providerId = route.getProviderId();

        L.i("getRoute providerId=" + providerId, "savePath=" + savePath);

        // A null from Convert.toLong means the id is unusable, and the call ends before any
        // request is made.
        final Long rid = Convert.toLong(providerId);

        if (rid == null) {
            L.e("getRoute invalid providerId", providerId);
            return null;
        }

        // https://external-api.komoot.de/v007/tours/:tour_id?_embedded=directions,coordinates

        UrlBuilder urlBuilder = new UrlBuilder();
        urlBuilder.setUrl("https://external-api.komoot.de/v007/tours/" + rid);
        urlBuilder.addQuery("_embedded", "directions,coordinates");
        String url = urlBuilder.buildUrl();

        // The response is streamed straight into savePath, so the saved file is exactly the body
        // that decodeTourFile reads next.
        NetRequest netRequest = new NetRequest(NetRequest.NetRequestMethod.GET, url, NetRequest.NetRequestType.REQ_FILE) {
            @Override
            protected String[] getRequestProperties() {
                return new String[]{
                        "Authorization", "Bearer " + mClient.getAccessToken()
                };
            }

            @Override
            protected File getOutputFile() {
                return savePath;
            }
        };

        NetResult result = netRequest.sync();

        if (!result.success()) {
            L.e("getRoute netRequest.sync FAILED", result);
            return null;
        }

        // Decoding reads back the file just written, so the returned route matches what was saved.
        RouteImplem.Builder routeBuilder = KomootFactory.decodeTourFile(savePath, getStdRouteProviderType());

        if (routeBuilder == null) {
            L.e("getRoute fromJson FAILED");
            return null;
        }

        RouteImplem r = routeBuilder.build();

        if (r == null) {
            L.e("getRoute build FAILED");
            return null;
        }

        L.i("getRoute route=", r);
        return r;
    }
}
