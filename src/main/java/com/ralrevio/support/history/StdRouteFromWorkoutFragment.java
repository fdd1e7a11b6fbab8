/*
 * Turns a tapped workout from the inherited workout list into a route. A tap asks for a route
 * name, finds the workout's FIT file in the FIT folder and hands it to StdRouteManager to import
 * while a progress dialog shows. The outcome is toasted and passed to the hosting activity through
 * Parent. An empty name asks again. Most other failures, such as no activity, not logged in, no
 * folder, no FIT file or a failed import, end in a failure toast and callback. A missing activity
 * inside the name callback, or a detached view when the import returns, only logs or stops.
 */
package com.ralrevio.support.history;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.support.R;
import com.ralrevio.support.cloud.CloudId;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.routes.StdRouteId;
import com.ralrevio.support.routes.StdRouteImportUtils;
import com.ralrevio.support.routes.StdRouteManager;
import com.ralrevio.support.routes.model.Route;
import com.ralrevio.support.stdworkout.StdFitFile;
import com.ralrevio.support.stdworkout.StdPeriodDao;
import com.ralrevio.support.view.StdProgressDialog;
import com.ralrevio.support.view.UserRequest;

import java.io.File;

/**
 * Allows user to choose a workout to be processed into a Route.
 */
public class StdRouteFromWorkoutFragment extends StdWorkoutListFragment2 {

    @NonNull
    private static final Logger L = new Logger("StdRouteFromWorkoutFragment");

    /**
     * Callbacks the host activity implements to learn how the import ended; getParent falls back
     * to a no-op version when the host does not.
     */
    public interface Parent {
        void onRouteImportComplete(@NonNull StdRouteId stdRouteId);
        void onRouteImportFailed();
    }

    //override父类的方法
    @Override
    protected boolean isWorkoutLongClickEnabled() {
        // Long-click is turned off, so the only action on a workout here is the tap that starts
        // route creation.
        return false;
    }

    @Override
    protected void onWorkoutClick(@NonNull StdPeriodDao workoutDao) {
        L.i("onWorkoutClick", workoutDao);
        onWorkoutSelectedForRouteImport(workoutDao);
    }

    @NonNull
    private Parent getParent() {
        // A null activity fails the instanceof test just like a host that does not implement
        // Parent. Either way the results go to the no-op parent and are dropped.
        final Activity activity = getActivityNotFinished();

        if (activity instanceof  Parent) {
            return (Parent) activity;
        } else {
            L.e("getParent no parent");
            return new Parent() {
                @Override
                public void onRouteImportComplete(@NonNull StdRouteId stdRouteId) {
                    //nop
                }

                @Override
                public void onRouteImportFailed() {
                    //nop
                }
            };
        }
    }

    private void notifyRouteImportFailed(int errorStringId) {
        L.e("notifyRouteImportFailed");
        // The toast is shown first and the parent is told afterwards. The host may finish in
        // response to the callback.
        toastShort(errorStringId);
        getParent().onRouteImportFailed();
    }

    private void notifyRouteImportSuccess(@NonNull StdRouteId stdRouteId) {
        L.i("notifyRouteImportSuccess", stdRouteId);
        toastShort(R.string.route_created);
        getParent().onRouteImportComplete(stdRouteId);
    }

    private void onWorkoutSelectedForRouteImport(@NonNull final StdPeriodDao workoutDao) {
        final Activity activity = getActivity();

        if (activity == null) {
            L.e("onWorkoutSelectedForRouteImport no activity");
            notifyRouteImportFailed(R.string.route_create_failed);
            return;
        }

        // Route creation needs a signed-in cloud account. Without one, the user is told to log in
        // and no name is asked for.
        final CloudId currentCloudId = CloudId.getCurrent(activity);
        if (currentCloudId == null) {
            L.e("onWorkoutSelectedForRouteImport no cloudId");
            notifyRouteImportFailed(R.string.route_must_be_logged_in);
            return;
        }

        // The listener runs later, after the user answers. That is why the activity is looked up
        // again inside it instead of reusing the one captured here.
        UserRequest.requestText(activity, 0, R.string.route_enter_name, null, null, null,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                new UserRequest.TextListener() {
                    @Override
                    protected void onText(@NonNull String text) {
                        final Activity activity2 = getActivity();

                        if (activity2 == null) {
                            L.e("onWorkoutSelectedForRouteImport no activity");
                            return;
                        }

                        // Whitespace is trimmed, so a name made only of spaces counts as empty.
                        final String routeName = text.trim();

                        if (routeName.length() == 0) {
                            L.e("onWorkoutSelectedForRouteImport bad route name");
                            toastShort(R.string.route_name_required);
                            // An empty name reopens the same prompt for the same workout by
                            // calling this method again, instead of reporting failure.
                            onWorkoutSelectedForRouteImport(workoutDao);
                            return;
                        }

                        final File fitFolder = StdFileManager.get().getFitFolder();
                        if (fitFolder == null) {
                            L.e("onWorkoutSelectedForRouteImport FS error");
                            notifyRouteImportFailed(R.string.route_create_failed);
                            return;
                        }

                        // Only the first FIT file that matches the workout is used.
                        final StdFitFile stdFitFile = StdFitFile.queryFirst(fitFolder, workoutDao);
                        if (stdFitFile == null) {
                            L.e("onWorkoutSelectedForRouteImport FIT not found", workoutDao);
                            notifyRouteImportFailed(R.string.route_create_failed);
                            return;
                        }

                        final StdProgressDialog progressDialog = new StdProgressDialog(R.string.route_creating_route);
                        progressDialog.show(activity2, 60_000);

                        L.i(">> StdRouteManager importRouteFromFit in onWorkoutSelectedForRouteImport");
                        StdRouteManager.get().importRouteFromFit(stdFitFile, routeName, new StdRouteImportUtils.ImportCallback() {
                            @Override
                            public void onComplete(@Nullable Route route) {
                                // If the fragment's view is gone when the import returns, the
                                // result is dropped. The dialog is not cancelled, and there is no
                                // toast or parent callback.
                                if (!isAttachedWithView())
                                    return;

                                // A null route is the import's failure signal; a non-null route
                                // supplies the id handed to the host.
                                final boolean success = (route != null);

                                L.i("<< StdRouteManager importRouteFromFit onComplete in onWorkoutSelectedForRouteImport",
                                        ToString.ok(success));

                                progressDialog.cancel();

                                if (success) {
                                    notifyRouteImportSuccess(route.getStdRouteId());
                                } else {
                                    notifyRouteImportFailed(R.string.route_create_failed);
                                }
                            }
                        });
                    }
                });
    }
}
