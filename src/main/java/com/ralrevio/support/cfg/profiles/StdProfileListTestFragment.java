/*
 * Shows the configuration profiles of one app token as a swipeable list. Users create a profile
 * with the floating button, select one by tapping, rename it or change its workout type by long
 * pressing, and delete it by swiping. The profile ids are cached in mProfileIds. refreshView
 * reloads them on every resume and whenever the config listener reports a PROFILE_IDS change. Any
 * other change only rebinds the rows. The listener is registered in onStart and removed in onStop,
 * so changes made while the fragment is stopped are picked up only by the reload on resume.
 */
package com.ralrevio.support.cfg.profiles;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.R;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.view.StdListViewItem;
import com.ralrevio.support.view.StdRecyclerView;
import com.ralrevio.support.view.UserRequest;

import java.util.ArrayList;
import java.util.List;

public class StdProfileListTestFragment extends StdListFragment {

    @NonNull
    private static final Logger L = new Logger("StdProfileListTestFragment");

    @Nullable
    private String mAppToken;

    /**
     * Adapter positions index into this list, and getItemCount returns its size. It should only
     * change inside refreshView, which notifies the adapter right after changing it.
     */
    private final @NonNull List<Integer> mProfileIds = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArgumentsNonNull();
        // The key matches the one written by create, and the value can be null because create
        // accepts a null token.
        mAppToken = args.getString("appToken");

        L.v("onCreate appToken=" + mAppToken);
    }

    @Override
    public void onResume() {
        L.i("onResume");
        super.onResume();

        // The ids are reloaded on every resume because the config listener is off between onStop
        // and onStart and would miss profiles added or removed in that window.
        refreshView(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        mStdCfgManagerListener.start(getActivityNonNull());
    }

    @Override
    public void onStop() {
        super.onStop();

        mStdCfgManagerListener.stop();
    }

    @Override
    protected boolean isItemSwipeEnabled() {
        return true;
    }

    @Override
    protected int getItemCount() {
        return mProfileIds.size();
    }

    @Override
    protected void onFloatingButtonClicked() {
        UserRequest.requestText(getActivityNonNull(), 0, null, "Create a new profile", "Test", null,
                new UserRequest.TextListener() {
                    @Override
                    protected void onText(@NonNull String profileName) {
                        // The list is not updated here. The new row appears only once
                        // refreshView(true) reloads the ids, either on a PROFILE_IDS change event
                        // or on the next resume.
                        StdCfgManager.get().addAppProfile(mAppToken, profileName, 47);
                    }
                });
    }

    @Override
    protected int getFloatingButtonIconId() {
        return R.drawable.ic_add_white_48dp;
    }

    @Override
    protected @NonNull StdRecyclerView.StdRecyclerViewHolder onItemCreate(@NonNull Context context,
            @NonNull ViewGroup vg, int viewType) {
        StdListViewItem view = new StdListViewItem(context, true);
        view.setModeValue();

        return new StdRecyclerView.StdRecyclerViewHolder(view, null);
    }

    @Override
    protected void onItemPopulate(@NonNull StdRecyclerView.StdRecyclerViewHolder vh, int position) {
        // Rows are left unbound when there is no live activity, since the click handlers set below
        // open dialogs on it.
        if (getActivityNotFinished() == null) {
            return;
        }

        StdCfgManager cfgManager = StdCfgManager.get();
        final Integer profileId = mProfileIds.get(position);

        // The list holds boxed Integers, so a null entry is possible in principle. Such a row is
        // logged and left empty.
        if (profileId == null) {
            L.e("onItemPopulate no profileId at", position);
            return;
        }

        StdListViewItem item = (StdListViewItem) vh.getItemView();

        int appWorkoutType = cfgManager.getAppWorkoutType(mAppToken, profileId);

        item.setLine1(cfgManager.getAppProfileName(mAppToken, profileId), false);
        item.setIcon(CruxWorkoutTypeUtils.getIconId(appWorkoutType));
        item.setIconTint(R.color.black3);

        final int currentProfile = cfgManager.getAppProfileId(mAppToken);
        // profileId is unboxed for this comparison, so values are compared rather than Integer
        // identities.
        boolean isCurrentProfile = currentProfile == profileId;

        item.setValue(isCurrentProfile ? "SELECTED" : "", false);

        // The listeners capture the profile id instead of the position, so a click acts on the
        // profile this row showed when it was bound.
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProfileClick(profileId);
            }
        });
        item.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onProfileLongClick(profileId);
            }
        });
    }

    @Override
    protected void onItemSwiped(int position) {
        // The swiped position is turned into an id straight away, and mProfileIds is left
        // unchanged. If the user confirms, the profile is removed only through the config manager.
        final Integer profileId = mProfileIds.get(position);
        StdCfgManager cfgManager = StdCfgManager.get();

        String profileName = cfgManager.getAppProfileName(mAppToken, profileId);

        UserRequest.confirm(getActivityNonNull(), 0, null, "Delete this profile: " + profileName + "?",
                new UserRequest.ConfirmationListener() {
                    @Override
                    protected void onConfirmation() {
                        StdCfgManager.get().removeAppProfile(mAppToken, profileId);
                    }
                });
    }

    private void onProfileClick(int profileId) {
        // Only the SELECTED label moves, and the set of ids stays the same, so the rows are
        // rebound without reloading mProfileIds.
        StdCfgManager.get().setAppProfileId(mAppToken, profileId);

        notifyDataSetChanged();
    }

    /**
     * Returns true to consume the long press, so the ordinary click handler does not also fire.
     */
    private boolean onProfileLongClick(final int profileId) {
        Array<String> options = new Array<>();
        options.add("Rename Profile");
        options.add("Change Workout Type");

        UserRequest.requestOptions(getActivityNonNull(), 0, Integer.valueOf(R.string.MORE), options.toArray(),
                new UserRequest.OptionListener() {
                    @Override
                    public void onOptionSelected(int selectedOption) {
                        // Each case number is the index of the option in the order it was added: 0
                        // is rename and 1 is change workout type.
                        switch (selectedOption) {
                            case 0:
                                StdCfgManager cfgManager = StdCfgManager.get();
                                String profileName = cfgManager.getAppProfileName(mAppToken,
                                        profileId);
                                UserRequest
                                        .requestText(getActivityNonNull(), 0, null, "Rename this profile",
                                                profileName, null, new UserRequest.TextListener() {
                                                    @Override
                                                    protected void onText(@NonNull String text) {
                                                        StdCfgManager.get().setAppProfileName(
                                                                mAppToken, profileId, text);
                                                        refreshView(false);
                                                    }
                                                });
                                break;
                            case 1:
                                Array<String> items = new Array<>();
                                int length = CruxWorkoutType.VALUES.length;
                                // The list index doubles as the workout type code, so picking the
                                // third entry stores workout type 2.
                                for (int i = 0; i < length; i++) {
                                    String workoutName = CruxWorkoutTypeUtils.getString(
                                            getActivityNonNull(), i);
                                    items.add(workoutName);
                                }

                                UserRequest.requestOptions(getActivityNonNull(), 0, "Workout Types",
                                        items.toArray(), new UserRequest.OptionListener() {
                                            @Override
                                            public void onOptionSelected(int workoutType) {
                                                StdCfgManager.get().setAppWorkoutType(mAppToken,
                                                        profileId, workoutType);
                                                refreshView(false);
                                            }
                                        });
                                break;
                        }
                    }
                });

        return true;
    }

    /**
     * Passing true re-reads the ids from the config manager before the adapter is notified.
     * Passing false only rebinds the rows that already exist.
     */
    private void refreshView(boolean reloadIds) {
        if (reloadIds) {
            mProfileIds.clear();
            mProfileIds.addAll(StdCfgManager.get().getAppProfileIds(mAppToken, true));
        }
        notifyDataSetChanged();
    }

    private final @NonNull StdCfgManager.Listener mStdCfgManagerListener = new StdCfgManager.Listener() {

        @Override
        protected void onCfgChanged(@Nullable String appToken, int profileId,
                @NonNull StdCfgManager.StdCfgType cfgType, @Nullable String tag) {
            L.v("<< StdCfgManager onCfgChanged", appToken, profileId, cfgType,
                    mProfileIds.size(), "profiles");

            // The event's appToken is not checked, so changes for any app refresh this list, and
            // only PROFILE_IDS events reload the ids.
            refreshView(cfgType == StdCfgManager.StdCfgType.PROFILE_IDS);
        }
    };

    /**
     * Stores the token in the fragment arguments so that onCreate can read it back, also after the
     * fragment is recreated.
     */
    public static @NonNull StdProfileListTestFragment create(@Nullable String appToken) {
        StdProfileListTestFragment fragment = new StdProfileListTestFragment();

        Bundle args = new Bundle();
        args.putString("appToken", appToken);
        fragment.setArguments(args);

        return fragment;
    }
}
