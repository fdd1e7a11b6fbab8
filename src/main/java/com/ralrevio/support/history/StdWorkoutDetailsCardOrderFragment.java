/*
 * Settings list where the user reorders workout detail cards and switches them on or off. onCreate
 * loads the order through the static getOrderedCardCfgs. Every drag or switch change rewrites the
 * whole list as JSON under "card_order_json" in this class's Prefs, then sends a local CHANGED
 * broadcast that Listener subclasses receive through onChanged. getOrderedCardCfgs is public and
 * static so other screens can read the same order; it falls back to
 * StdWorkoutDetailsCardCfg.getAll() when the stored JSON is absent or unparsable, when no stored
 * entry is shown, or when nothing is left after filtering.
 */
package com.ralrevio.support.history;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.support.R;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.view.StdRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StdWorkoutDetailsCardOrderFragment extends StdListFragment {
    
    private final static @NonNull Logger L = new Logger("StdWorkoutDetailsCardOrderFragment");
    
    /**
     * Holds the cards in displayed order. Positions in this list are the adapter positions, and
     * saveCardOrder writes the cards in this order.
     */
    private final @NonNull Array<StdWorkoutDetailsCardCfg> mItems = new Array<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        L.i("onCreate");

        super.onCreate(savedInstanceState);

        // Cleared first so that running onCreate again on the same instance does not duplicate
        // entries.
        mItems.clear();
        
        Context context = getActivityNonNull();
        
        mItems.addAll(getOrderedCardCfgs(context));
    }

    @Override
    public void onResume() {
        L.i("onResume");
        super.onResume();
        notifyDataSetChanged();
    }

    @Override
    protected int getItemCount() {
        return mItems.size();
    }
    
    @Override
    protected @Nullable Object getTitleLine1() {
        return R.string.EDIT_CARDS;
    }

    @Override
    protected @Nullable Object getTitleLine2() {
        return R.string.Enable_and_reorder_your_cards;
    }

    @Override
    protected @NonNull StdRecyclerView.StdRecyclerViewHolder onItemCreate(@NonNull Context context,
                                                          @NonNull ViewGroup parent,
                                                          int viewType) {
        // Inflated without attaching, because the recycler attaches the row itself. The slvis_drag
        // child is handed to the holder along with the row. The second text line is hidden because
        // rows show only the card title.
        View item = LayoutInflater.from(context).inflate(R.layout.std_listview_item_sortable, parent, false);
        View dragView = item.findViewById(R.id.slvis_drag);

        View line2 = findViewByIdNonNull(item, R.id.slvis_line2);
        line2.setVisibility(View.GONE);

        return new StdRecyclerView.StdRecyclerViewHolder(item, dragView);
    }

    @Override
    protected void onItemMoved(int fromPosition, int toPosition) {
        L.i("onItemMoved", fromPosition, toPosition);
        // Remove, then insert at the target index. Moving 0 to 2 in [A,B,C,D] gives [B,C,D] and
        // then [B,C,A,D]. The new order is persisted on every single move.
        StdWorkoutDetailsCardCfg item = mItems.get(fromPosition);
        mItems.remove(fromPosition);
        mItems.add(toPosition, item);

        saveCardOrder();
    }

    @Override
    protected void onItemPopulate(@NonNull StdRecyclerView.StdRecyclerViewHolder holder, int position) {
        final StdWorkoutDetailsCardCfg cardCfg = mItems.get(position);

        if (cardCfg == null) {
            L.e("onItemPopulate no item", position);
            return;
        }

        StdWorkoutDetailsCardType cardType = cardCfg.getCardType();

        View itemView = holder.getItemView();

        TextView line1 = (TextView) findViewByIdNonNull(itemView, R.id.slvis_line1);
        line1.setText(cardType.getStringId());

        Switch switchView = (Switch) findViewByIdNonNull(itemView, R.id.slvis_switch);

        // SUMMARY has no switch, so it cannot be disabled here, but it can still be dragged.
        if (cardType == StdWorkoutDetailsCardType.SUMMARY) {
            switchView.setVisibility(View.GONE);
        } else {
            switchView.setVisibility(View.VISIBLE);
            // Recycled holders still carry the listener of the card they showed before. Detaching
            // it before setChecked keeps that old listener from firing and saving a state for the
            // wrong card.
            switchView.setOnCheckedChangeListener(null);
            switchView.setChecked(cardCfg.isEnabled());
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    cardCfg.setEnabled(isChecked);
                    saveCardOrder();
                }
            });
        }
    }

    private void saveCardOrder() {
        L.i("saveCardOrder");
        Activity activity = getActivityNonNull();
        Prefs prefs = getPrefs(activity);

        // Each card becomes {"type": code, "show": enabled}, and array order is display order. A
        // card whose put throws is left out of the saved array.
        JSONArray j = new JSONArray();

        for (StdWorkoutDetailsCardCfg item : mItems) {
            try {
                JSONObject o = new JSONObject();
                o.put("type", item.getCardType().getCode());
                o.put("show", item.isEnabled());
                j.put(o);
            } catch (JSONException e) {
                L.e("saveCardOrder JSONException", e);
                e.printStackTrace();
            }
        }

        prefs.putString("card_order_json", j.toString());

        // Sent after the JSON is stored, so receivers that call getOrderedCardCfgs read the new
        // order.
        Listener.notifyChanged(activity);
    }

    public static @NonNull List<StdWorkoutDetailsCardCfg> getOrderedCardCfgs(@NonNull Context context) {
        Prefs prefs = getPrefs(context);

        if (!prefs.contains("card_order_json"))
            return StdWorkoutDetailsCardCfg.getAll();

        String cardOrderJson = prefs.getString("card_order_json", "");

        JSONArray j;
        try {
            j = new JSONArray(cardOrderJson);
        } catch (JSONException e) {
            L.e("getCardOrder JSONException", e);
            e.printStackTrace();
            return StdWorkoutDetailsCardCfg.getAll();
        }

        List<StdWorkoutDetailsCardCfg> cardCfgs = new ArrayList<>();
        boolean anyEnabled = false;
        int len = j.length();

        // Entries that fail to parse or carry an unknown type code are skipped, and the rest keep
        // their stored order.
        for (int i = 0; i < len; ++i) {
            try {
                JSONObject o = j.getJSONObject(i);

                int cardTypeCode = o.getInt("type");

                StdWorkoutDetailsCardType cardType = StdWorkoutDetailsCardType.fromCode(cardTypeCode);

                if (cardType == null) {
                    L.e("getOrderedCardCfgs invalid cardTypeCode", cardTypeCode);
                    continue;
                }

                boolean show = o.getBoolean("show");

                cardCfgs.add(new StdWorkoutDetailsCardCfg(cardType, show));
                anyEnabled |= show; 
            } catch (JSONException e) {
                L.e("getOrderedCardCfgs JSONException", e);
                e.printStackTrace();
            }
        }

        // Also covers an empty array, so a stored state where every card is hidden is replaced by
        // the defaults.
        if (!anyEnabled) {
            L.e("getOrderedCardCfgs no cards enabled");
            return StdWorkoutDetailsCardCfg.getAll();
        }
            
        // Reconciles the stored list against all card types. A supported type with no stored entry
        // is appended at the end, enabled. A stored type that is no longer supported is removed.
        // Only the first stored entry of each type is matched.
        for (StdWorkoutDetailsCardType cardType : StdWorkoutDetailsCardType.VALUES) {
            StdWorkoutDetailsCardCfg cardCfg = null;
            for (StdWorkoutDetailsCardCfg i : cardCfgs) {
                if (i.getCardType() == cardType) {
                    cardCfg = i;
                    break;
                }
            }

            if (cardType.isSupported() && cardCfg == null) {
                L.i("getOrderedCardCfgs adding new card type");
                cardCfgs.add(new StdWorkoutDetailsCardCfg(cardType, true));
            } else if (!cardType.isSupported() && cardCfg != null) {
                L.i("getOrderedCardCfgs removing non supported card type", cardCfg);
                cardCfgs.remove(cardCfg);
            }
        }

        if (cardCfgs.isEmpty()) {
            L.e("getOrderedCardCfgs no cards");
            return StdWorkoutDetailsCardCfg.getAll();
        }

        return cardCfgs;
    }

    /**
     * A new Prefs object is built on each call, but load and save use the same name, so both see
     * the same stored values.
     */
    public static @NonNull Prefs getPrefs(@NonNull Context context) {
        return new Prefs(context, "StdWorkoutDetailsCardOrderFragment");
    }

    /**
     * Receives the local CHANGED broadcast and calls onChanged. notifyChanged is private, so
     * within the shown code only saveCardOrder in the enclosing fragment sends it.
     */
    public static class Listener extends LocalIntentListener {

        /**
         * The action string is namespaced with the fully qualified class name.
         */
        private final static String PREFIX = "com.ralrevio.support.history.StdWorkoutDetailsCardOrderFragment.";

        private final static String CHANGED = PREFIX + "CHANGED";

        private static void notifyChanged(@NonNull Context context) {
            sendLocalBroadcast(context, new Intent(CHANGED));
        }

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(CHANGED);
        }

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            if (action.equals(CHANGED)) {
                onChanged();
            }
        }

        /**
         * Empty hook; subclasses override it to react to a saved change in order or visibility.
         */
        protected void onChanged() {

        }
    }

}
