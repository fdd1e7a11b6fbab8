/*
 * Lets the user pick which contact email addresses receive the auto-posted live-track link, shown
 * as a switch list sorted by contact name. refreshItems asks for READ_CONTACTS, then reads every
 * contact's email rows on a background AsyncTask, once per fragment instance. onPostExecute merges
 * those rows into mItemMap, keyed by address. It marks the addresses found in the stored
 * StdCfgManager set as checked and adds stored addresses that match no contact as items of their
 * own. Flipping a switch adds or removes that address in the stored set, and the config listener
 * then calls refreshItems to recompute the check marks; a denied permission asks the hosting
 * Parent to close the screen.
 */
package com.ralrevio.support.livetrack;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.support.R;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.managers.StdPermissionRequest;
import com.ralrevio.support.view.StdListViewItem;
import com.ralrevio.support.view.StdRecyclerView;
import com.ralrevio.support.view.StdTextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class StdLiveTrackCfgEmailSelectorFragment extends StdListFragment {

    @SuppressWarnings("unused")
    @NonNull
    private static final Logger L = new Logger("StdLiveTrackCfgEmailSelectorFragment");

    /**
     * One selectable row; name and email are fixed, while isChecked is rewritten by each
     * onPostExecute pass to mirror the stored set.
     */
    private static class Item {
        @NonNull
        final String name;

        @NonNull
        final String email;

        boolean isChecked;

        private Item(@NonNull String name, @NonNull String email, boolean isChecked) {
            this.name = name;
            this.email = email;
            this.isChecked = isChecked;
        }
    }

    /**
     * Sorted copy of mItemMap's values that list positions index into, rebuilt from the map on
     * every refresh.
     */
    @NonNull
    private final Array<Item> mItems = new Array<>();

    @NonNull
    private final Map<String, Item> mItemMap = new HashMap<>();

    @NonNull
    private final StdCfgManager.Listener mStdCfgManagerListener = new StdCfgManager.Listener() {
        @Override
        protected void onCfgChanged(@Nullable String appToken,
                                    int profileId,
                                    @NonNull StdCfgManager.StdCfgType stdCfgType,
                                    @Nullable String tag) {
            if (stdCfgType == StdCfgManager.StdCfgType.AUTO_POST_LT_URL_TO_EMAILS) {
                refreshItems();
            }
        }
    };

    public interface Parent {
        void closeStdLiveTrackCfgEmailSelectorFragment();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start recomputes check marks, but contact rows are read only on the first
        // successful load, because mItemMap survives stop and start.
        refreshItems();
        
        mStdCfgManagerListener.start(getActivityNonNull());
    }

    @Override
    public void onStop() {
        super.onStop();

        mStdCfgManagerListener.stop();
    }


    @Nullable
    @Override
    protected View getEmptyView() {
        StdTextView empty = new StdTextView(getActivityNonNull());
        empty.setText(R.string.NO_EMAIL_ADDRESSES);
        return empty;
    }

    @Override
    protected int getItemCount() {
        return mItems.size();
    }

    @Nullable
    @Override
    protected Object getTitleLine1() {
        return R.string.SHARE_LIVE_TRACK_LINK;
    }

    @Nullable
    @Override
    protected Object getTitleLine2() {
        return R.string.SELECT_EMAIL_ADDRESSES;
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
        final Item item = mItems.get(position);

        // Positions without an item are left unbound.
        if (item == null) {
            return;
        }

        view.setModeSwitch();
        view.setLine1(item.name, false);
        if (!item.name.equals(item.email)) {
            view.setLine2(item.email, false);
        } else {
            // Clearing explicitly matters because holders are reused and could otherwise keep a
            // previous row's second line.
            view.setLine2(null, false);
        }
        view.setModeSwitch();
        // The state is set without a callback and the listener is replaced afterwards, so binding
        // a reused row does not write to the stored set.
        view.setCheckedNoCallback(item.isChecked);
        view.setOnStdListViewItemCheckedChangedListener(new StdListViewItem.OnStdListViewItemCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull StdListViewItem listViewItem, boolean isChecked) {
                // The listener captures this row's item, so the switch edits that address only;
                // the check mark is recomputed once the config listener triggers refreshItems.
                if (isChecked) {
                    onAddEmailSelected(item.email);
                } else {
                    onDeleteEmailSelected(item.email);
                }
            }
        });
    }

    @Override
    protected boolean onPullToRefresh() {
        L.i("onPullToRefresh");
        // The refresh indicator set inside refreshItems is cleared in onPostExecute.
        refreshItems();
        return true;
    }

    @Override
    protected int isPullToRefreshEnabled() {
        return 20000;
    }

    // Helpers

    @NonNull
    private Parent getParent() {
        Activity activity = getActivityNotFinished();
        if (activity instanceof Parent) {
            return (Parent) activity;
        }

        L.e("getParent no parent");
        return new Parent() {
            @Override
            public void closeStdLiveTrackCfgEmailSelectorFragment() {
            }
        };
    }

    private void onAddEmailSelected(@NonNull String email) {
        StdCfgManager stdCfgManager = StdCfgManager.get();
        Set<String> emails = stdCfgManager.getUserAutoPostLtLinkEmails();
        // Read-modify-write of the stored set; adding a present address or removing an absent one
        // leaves it unchanged.
        emails.add(email);
        stdCfgManager.setUserAutoPostLtLinkEmails(emails);
    }

    private void onDeleteEmailSelected(@NonNull String email) {
        StdCfgManager stdCfgManager = StdCfgManager.get();
        Set<String> emails = stdCfgManager.getUserAutoPostLtLinkEmails();
        emails.remove(email);
        stdCfgManager.setUserAutoPostLtLinkEmails(emails);
    }

    private void refreshItems() {
        // The contacts load runs only inside onPermissionGranted, so every refresh, including
        // those from the config listener and pull-to-refresh, goes through this permission
        // request.
        requestPermission(new StdPermissionRequest(android.Manifest.permission.READ_CONTACTS) {
            @Override
            protected void onPermissionDenied() {
                L.w("onPermissionDenied");
                // Without contacts access there is nothing to list, so the screen asks its parent
                // to close; when the activity is not a Parent, this is a logged no-op.
                getParent().closeStdLiveTrackCfgEmailSelectorFragment();
            }

            @Override
            protected void onPermissionGranted() {
                if (getActivityNotFinished() == null) {
                    L.e("refreshItems no activity");
                    return;
                }

                // Stays on until onPostExecute clears it.
                setPullToRefreshing(true);

                L.i(">> AsyncTask executeOnExecutor in refreshItems");
                new AsyncTask<Void, Void, List<Item>>() {

                    @Override
                    @NonNull
                    protected List<Item> doInBackground(Void... params) {
                        L.i("<< AsyncTask doInBackground in refreshItems");

                        List<Item> infos = new ArrayList<>();

                        // Contacts are read once per fragment instance. Later refreshes return an
                        // empty list, and onPostExecute then only recomputes check marks over the
                        // existing map, so contacts added meanwhile are not picked up.
                        if (!mItemMap.isEmpty()) { // Already loaded
                            return infos;
                        }

                        Activity activity = getActivityNotFinished();
                        if (activity == null) {
                            L.e("doInBackground no activity");
                            return infos;
                        }

                        ContentResolver cr = activity.getContentResolver();

                        if (cr == null) {
                            L.e("doInBackground no contentResolver");
                            return infos;
                        }

                        Cursor contacts = null;
                        try {
                            // A failing query is logged and treated like a null cursor, giving an
                            // empty result.
                            contacts = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                        } catch (Exception e) {
                            L.e("doInBackground", e);
                            e.printStackTrace();
                        }

                        if (contacts == null) {
                            L.e("doInBackground no cursor");
                            return infos;
                        }

                        if (contacts.getCount() > 0) {
                            while (contacts.moveToNext()) {
                                // Each contact costs one more query for its email rows, filtered
                                // by CONTACT_ID with the id bound as a selection argument.
                                String id = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts._ID));

                                String cols[] = {id};
                                String where = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?";

                                Cursor emails = cr.query(
                                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                        null,
                                        where,
                                        cols, null);

                                // A null emails cursor skips the contact; a contact with several
                                // addresses yields one Item per address, each named with the row's
                                // display name.
                                while (emails != null && emails.moveToNext()) {
                                    final int nameInt = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
                                    final String name = emails.getString(nameInt);

                                    // Rows missing a display name or an address are skipped, so
                                    // every Item has non-null fields.
                                    if (name == null) {
                                        continue;
                                    }

                                    final int emailInt = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                                    final String email = emails.getString(emailInt);

                                    if (email == null) {
                                        continue;
                                    }

                                    infos.add(new Item(name, email, false));
                                }

                                if (emails != null) {
                                    emails.close();
                                }
                            }
                        }

                        // Only this path holds an open contacts cursor; the early returns above
                        // happen before one exists.
                        contacts.close();

                        return infos;
                    }

                    @Override
                    protected void onPostExecute(@NonNull List<Item> emails) {
                        L.i("<< AsyncTask onPostExecute in refreshItems");

                        // If the activity has gone, the results are dropped without touching
                        // mItemMap, so a first load is retried by the next refresh.
                        if (getActivityNotFinished() == null) {
                            L.e("onPostExecute no activity");
                            return;
                        }

                        for (Item emailItem : emails) {
                            mItemMap.put(emailItem.email, emailItem);
                        }

                        // Reset before marking so addresses removed from the stored set show
                        // unchecked.
                        for (Item emailItem : mItemMap.values()) {
                            emailItem.isChecked = false;
                        }

                        for (String selected : StdCfgManager.get().getUserAutoPostLtLinkEmails()) {
                            Item emailItem = mItemMap.get(selected);
                            if (emailItem != null) {
                                emailItem.isChecked = true;
                            } else {
                                // A stored address with no matching contact gets its own item
                                // named by the address. It stays in the map after being unchecked,
                                // so it remains listed, unchecked, for the life of the fragment.
                                emailItem = new Item(selected, selected, true);
                                mItemMap.put(selected, emailItem);
                            }
                        }

                        mItems.clear();
                        mItems.addAll(mItemMap.values());

                        // Sorted by upper-cased name under Locale.US; sortKeepDups keeps every
                        // entry because different addresses can share a contact name.
                        mItems.sortKeepDups(new Comparator<Item>() {
                            @Override
                            public int compare(@NonNull Item lhs, @NonNull Item rhs) {
                                return lhs.name.toUpperCase(Locale.US).compareTo(rhs.name.toUpperCase(Locale.US));
                            }
                        });


                        setPullToRefreshing(false);

                        // Rebinds rows so the switches reflect the recomputed isChecked values.
                        notifyDataSetChanged();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    @NonNull
    public static StdLiveTrackCfgEmailSelectorFragment create() {
        return new StdLiveTrackCfgEmailSelectorFragment();
    }
}
