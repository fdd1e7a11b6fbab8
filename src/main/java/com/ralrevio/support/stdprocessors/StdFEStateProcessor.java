/*
 * Relays fitness-equipment state events from the FEState capability to the rest of the app as
 * local broadcasts. The constructor registers a capability listener. Each incoming data item with
 * a non-null event is packed, together with this processor's sensor id and the data time, into a
 * SESSION_EVENT intent. The nested Listener registers for that action, unpacks the extras and
 * hands complete events to onFEStateEvent, which subclasses can override. getFEStateData reads the
 * capability's current data directly, and getValue yields null for every definition.
 */
package com.ralrevio.support.stdprocessors;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.fitequip.FEState;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.stdworkout.StdValue;

public class StdFEStateProcessor extends StdProcessor {

    @NonNull
    private static final Logger L = new Logger("StdFEStateProcessor");

    @NonNull
    private final FEState mCap;

    public static class Listener extends LocalIntentListener {

        private static final String PREFIX = "com.ralrevio.support.stdprocessors.StdFEStateProcessor.";

        private static final String SESSION_EVENT =
                PREFIX + "SESSION_EVENT";

        /**
         * Private and static, so only the enclosing processor sends this broadcast; the extra keys
         * must match those read in onReceive.
         */
        private static void notifyFEStateEvent(@NonNull Context context, int sensorId,
                long timeMs, @NonNull FEState.FEStateEvent event) {
            Intent intent = new Intent(SESSION_EVENT);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("timeMs", timeMs);
            // The event travels as a Serializable extra and is cast back in onReceive.
            intent.putExtra("event", event);
            sendLocalBroadcast(context, intent);
        }

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(SESSION_EVENT);
        }

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            if (action.equals(SESSION_EVENT)) {
                // -1 marks a missing extra, so an intent lacking any of the three extras is
                // dropped, as is one whose actual sensor id or time equals -1.
                long timeMs = intent.getLongExtra("timeMs", -1);
                int sensorId = intent.getIntExtra("sensorId", -1);
                FEState.FEStateEvent event = (FEState.FEStateEvent) intent.
                        getSerializableExtra("event");
                if (sensorId != -1 && timeMs != -1 && event != null) {
                    onFEStateEvent(sensorId, timeMs, event);
                }
            }
        }

        /**
         * Empty by default; it is called only when all three extras were present and valid.
         */
        protected void onFEStateEvent(int sensorId, long timeMs, @NonNull FEState.FEStateEvent event) {
        }
    }

    public StdFEStateProcessor(@NonNull Parent parent, @NonNull FEState cap) {
        super(parent);
        mCap = cap;
        mCap.addListener(new FEState.Listener() {
            @Override
            public void onFEStateData(@NonNull FEState.Data data) {
                L.i("<< API onFEStateData", data);
                FEState.FEStateEvent event = data.getFEStateEvent();
                if (event != null) {
                    L.e("<< onFEStateData event", event);
                    Listener.notifyFEStateEvent(getContext(), getSensorId(), data.getTimeMs(), event);
                }
            }
        });
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Nullable
    public FEState.Data getFEStateData() {
        return mCap.getFEStateData();
    }

    @Nullable
    @Override
    public StdValue getValue(@NonNull CruxDefn defn) {
        return null;
    }

    @Override
    public String toString() {
        return "StdFEStateProcessor []";
    }
}
