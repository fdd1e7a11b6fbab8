/*
 * Shows the email addresses stored under the user's auto-post live-track link setting as a
 * swipeable card list, sorted without regard to case. Swiping a card removes that address from the
 * stored set. The floating menu lets the user type a new address or ask the hosting activity to
 * open the contact selector. Edits only write the set back through StdCfgManager. The visible list
 * is rebuilt from the stored set by refreshItems, which runs on start and whenever the config
 * listener reports an AUTO_POST_LT_URL_TO_EMAILS change while the fragment is started.
 */
package com.ralrevio.support.livetrack;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.support.R;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.view.StdFloatingMenuButton;
import com.ralrevio.support.view.StdListViewItem;
import com.ralrevio.support.view.StdRecyclerView;
import com.ralrevio.support.view.StdTextView;
import com.ralrevio.support.view.UserRequest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class StdLiveTrackCfgEmailListFragment extends StdListFragment {

    @SuppressWarnings("unused")
    @NonNull
    private static final Logger L = new Logger("StdLiveTrackCfgEmailListFragment");

    @NonNull
    private final Array<String> mEmails = new Array<>();

    @NonNull
    private final Comparator<String> mEmailComparator = new Comparator<String>() {
        @Override
        public int compare(@NonNull String lhs, @NonNull String rhs) {
            return lhs.toUpperCase(Locale.US).compareTo(rhs.toUpperCase(Locale.US));
        }
    };

    @NonNull
    private final StdCfgManager.Listener mStdCfgManagerListener = new StdCfgManager.Listener() {
        @Override
        protected void onCfgChanged(@Nullable String appToken,
                                    int profileId,
                                    @NonNull StdCfgManager.StdCfgType stdCfgType,
                                    @Nullable String tag) {
            // Other config types are ignored, so only changes to the auto-post email set reload
            // the list.
            if (stdCfgType == StdCfgManager.StdCfgType.AUTO_POST_LT_URL_TO_EMAILS) {
                refreshItems();
            }
        }
    };

    /**
     * Implemented by the hosting activity; getParent falls back to a no-op implementation when the
     * activity does not implement it.
     */
    public interface Parent {
        void launchStdLiveTrackEmailSelectorFragment();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is active only between onStart and onStop, so changes made while stopped
        // are picked up by the refreshItems call that follows.
        mStdCfgManagerListener.start(getActivityNonNull());

        refreshItems();
    }

    @Override
    public void onStop() {
        super.onStop();

        mStdCfgManagerListener.stop();
    }

    @Override
    protected boolean isItemSwipeEnabled() {
        // Swipes reach onItemSwiped, which deletes the stored address.
        return true;
    }

    @Nullable
    @Override
    protected View getEmptyView() {
        StdTextView tv = new StdTextView(getActivityNonNull());
        tv.setText(R.string.NO_EMAIL_ADDRESSES);
        return tv;
    }

    @Override
    protected int getFloatingButtonIconId() {
        return R.drawable.ic_add_white_48dp;
    }

    @Override
    protected int getItemCount() {
        return mEmails.size();
    }

    @Nullable
    @Override
    protected List<StdFloatingMenuButton.StdFloatingMenuOption> getStdFloatingMenuOptions() {
        // The order here fixes the indices handled in onFloatingMenuOptionSelected: 0 is manual
        // entry and 1 opens the selector.
        List<StdFloatingMenuButton.StdFloatingMenuOption> options = new ArrayList<>();
        options.add(new StdFloatingMenuButton.StdFloatingMenuOptionSimple(R.string.ENTER_EMAIL_ADDRESS));
        options.add(new StdFloatingMenuButton.StdFloatingMenuOptionSimple(R.string.SELECT_EMAIL_ADDRESSES));
        return options;
    }

    @Nullable
    @Override
    protected Object getTitleLine1() {
        return R.string.SHARE_LIVE_TRACK_LINK;
    }

    @Nullable
    @Override
    protected Object getTitleLine2() {
        return R.string.MANAGE_EMAIL_ADDRESSES;
    }

    @Override
    protected void onFloatingMenuOptionSelected(int optionIndex,
                                                @NonNull StdFloatingMenuButton.StdFloatingMenuOption option) {
        // Dispatches on position rather than on the option object, so it must stay in step with
        // getStdFloatingMenuOptions; any other index is ignored.
        switch (optionIndex) {
            case 0:
                onAddManualEntryEmailSelected();
                break;
            case 1:
                getParent().launchStdLiveTrackEmailSelectorFragment();
                break;
        }
    }

    // StdListFragment contracts

    @Override
    @NonNull
    protected StdRecyclerView.StdRecyclerViewHolder onItemCreate(@NonNull Context context,
                                                                 @NonNull ViewGroup viewGroup,
                                                                 int viewType) {
        StdListViewItem view = new StdListViewItem(context);
        view.setCardMode(true);
        return new StdRecyclerView.StdRecyclerViewHolder(view, null);
    }

    @Override
    protected void onItemPopulate(@NonNull StdRecyclerView.StdRecyclerViewHolder holder, int position) {
        final StdListViewItem view = (StdListViewItem) holder.getItemView();
        String item = mEmails.get(position);

        // Plain mode with only the first line set, since each entry is just an address string.
        view.setModeNone();
        view.setLine1(item, false);
    }

    @Override
    protected void onItemSwiped(int position) {
        String email = mEmails.get(position);

        // A missing item is logged and ignored, leaving the stored set untouched.
        if (email == null) {
            L.e("onStdRecyclerItemSwiped no item");
            return;
        }

        StdCfgManager stdCfgManager = StdCfgManager.get();

        // Read-modify-write of the stored set; removing an address that is already absent leaves
        // it unchanged. The card goes away when the config listener triggers refreshItems, not
        // here.
        Set<String> emails = stdCfgManager.getUserAutoPostLtLinkEmails();
        emails.remove(email);
        stdCfgManager.setUserAutoPostLtLinkEmails(emails);
    }

    protected void refreshItems() {
        // Clearing first means addresses deleted from the stored set vanish from the list instead
        // of lingering.
        mEmails.clear();
        mEmails.addAll(StdCfgManager.get().getUserAutoPostLtLinkEmails());
        // sortRemoveDups is applied with the case-insensitive comparator above.
        mEmails.sortRemoveDups(mEmailComparator);

        // Must follow the rebuild so the adapter sees the new count from getItemCount.
        notifyDataSetChanged();
    }

    // Helpers

    @NonNull
    private Parent getParent() {
        Activity activity = getActivityNotFinished();
        // A null activity also fails the instanceof test, so both that case and a non-Parent
        // activity fall through to the logged no-op, and callers never need a null check.
        if (activity instanceof Parent) {
            return (Parent) activity;
        }

        L.e("getParent no parent");
        return new Parent() {
            @Override
            public void launchStdLiveTrackEmailSelectorFragment() {
            }
        };
    }

    private void onAddManualEntryEmailSelected() {
        L.i("onAddManualEntryEmailSelected");

        // Prompts for a single email-type text entry; the listener below runs with the typed text.
        UserRequest.requestText(getActivityNonNull(),
                0,
                R.string.ENTER_EMAIL_ADDRESS,
                null, null, null,
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                new UserRequest.TextListener() {
                    @Override
                    protected void onText(@NonNull String email) {
                        // Blank input is dropped silently, while malformed input gets a short
                        // toast; neither case touches the stored set.
                        if (email.isEmpty())
                            return;

                        if (!UserRequest.isValidEmail(email)) {
                            toastShort(R.string.Invalid_email);
                            return;
                        }

                        StdCfgManager stdCfgManager = StdCfgManager.get();
                        // Adding an address already in the set is a no-op under Set semantics; the
                        // list updates through the config listener.
                        Set<String> emails = stdCfgManager.getUserAutoPostLtLinkEmails();
                        emails.add(email);
                        stdCfgManager.setUserAutoPostLtLinkEmails(emails);
                    }
                });
    }

    @NonNull
    public static StdLiveTrackCfgEmailListFragment create() {
        return new StdLiveTrackCfgEmailListFragment();
    }
}
