/*
 * Offers route files placed in the app's public routes folder, with no network or sign-in
 * involved. getRouteSummaries parses every regular file in that folder into a summary whose
 * provider id is the file name. getRoute uses that name to find the file again, parses it and
 * copies its bytes to the requested save path. Both methods ask StdFileManager for the folder on
 * each call, so they see its current contents.
 */
package com.ralrevio.support.routes.provider;

import android.support.annotation.NonNull;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.routes.StdRouteFileType;
import com.ralrevio.support.routes.StdRouteProviderType;
import com.ralrevio.support.routes.factory.RouteFactory;
import com.ralrevio.support.routes.model.Route;
import com.ralrevio.support.routes.model.RouteImplem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FolderRouteProvider extends RouteProvider {

    @NonNull
    private static final Logger L = new Logger("FolderRouteProvider");

    public FolderRouteProvider() {
    }

    @Override
    protected @NonNull Logger L() {
        return L;
    }

    @Override
    public boolean isAuthenticated() {
        // Local files need no account, so this always reports authenticated.
        return true;
    }

    @Override
    public boolean requiresNetwork() {
        return false;
    }

    @Override
    public @NonNull StdRouteProviderType getStdRouteProviderType() {
        return StdRouteProviderType.EXT_FOLDER;
    }

    @Override
    protected List<Route> getRouteSummaries() {
        final List<Route> routeSummaries = new ArrayList<>();

        File folder = StdFileManager.get().getPublicRoutesFolder();

        if (folder == null) {
            L.e("getRouteSummaries FS error");
            // Unlike the network providers, a folder error here returns an empty list rather than
            // null.
            return routeSummaries;
        }

        File[] files = folder.listFiles();

        if (files == null) {
            L.e("getRouteSummaries listFiles FAILED", folder);
            return routeSummaries;
        }

        for (File file : files) {
            // Subdirectories and other non-file entries are ignored, so nested folders are not
            // searched.
            if (file.isFile()) {
                // The file type is given as UNKNOWN, leaving RouteFactory to work it out from the
                // file itself.
                RouteImplem.Builder builder = RouteFactory.fromFile(file, StdRouteProviderType.EXT_FOLDER, StdRouteFileType.UNKNOWN);

                if (builder == null) {
                    L.e("getRouteSummary RouteFactory.fromFile FAILED", file);
                    continue;
                }

                // The file name becomes the provider id, which getRoute relies on to rebuild the
                // path inside the same folder.
                builder.setProviderId(file.getName());

                RouteImplem routeSummary = builder.build();

                if (routeSummary == null) {
                    L.e("getRouteSummaries builder.build FAILED", file);
                    continue;
                }

                routeSummaries.add(routeSummary);
            }
        }

        return routeSummaries;
    }

    @Override
    public Route getRoute(@NonNull Route route, @NonNull File savePath) {
        String providerId = route.getProviderId();
        StdRouteProviderType stdRouteProviderType = route.getStdRouteProviderType();

        File folder = StdFileManager.get().getPublicRoutesFolder();

        if (folder == null) {
            L.e("getRoute FS error");
            return null;
        }

        // Resolves the summary's provider id, the file name set in getRouteSummaries, against the
        // current folder.
        File file = new File(folder, providerId);

        // The file is parsed again here, so a file that no longer parses fails before anything is
        // copied.
        RouteImplem.Builder builder = RouteFactory.fromFile(file, stdRouteProviderType, null);

        if (builder == null) {
            L.e("getRoute RouteFactory.fromFile FAILED", file);
            return null;
        }

        RouteImplem fileRoute = builder.build();

        if (fileRoute == null) {
            L.e("getRoute Builder.build FAILED", builder, file);
            return null;
        }

        try {
            // FileNotFoundException from opening the file is an IOException and is handled by the
            // catch below.
            FileHelper.Result result = FileHelper.copy(new FileInputStream(file), savePath);

            if (result == FileHelper.Result.SUCCESS) {
                L.v("getRoute import OK", fileRoute);
                return fileRoute;
            } else {
                L.e("getRoute FileHelper.copy FAILED");
                return null;
            }
        } catch (IOException e) {
            L.e("getRoute IOException", e);
            e.printStackTrace();
            return null;
        }
    }
}
