/*
 * Decodes HCP events. It reads the event code that follows the type byte and builds the matching
 * event subclass, which reads its own fields from the same decoder. The only event code handled is
 * SETTINGS; any other code is logged and gives null.
 */
package com.ralrevio.connector.packets.hcp;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * HCP Event.
 */
public abstract class HCPE_Packet extends HCP_Packet {

    @NonNull
    private static final String TAG = "HCPE_Packet";

    public static class HCPE_EventCode {
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({SETTINGS})
        public @interface HCPE_EventCodeEnum {}

        public static final int SETTINGS = 0x01;
    }

    /**
     * Kept so that callers can tell the event kind apart without an instanceof check.
     */
    private final int mEventCode;

    protected HCPE_Packet(@NonNull Packet.Type type, int eventCode) {
        super(type);
        mEventCode = eventCode;
    }

    public int getEventCode() {
        return mEventCode;
    }

    @Nullable
    public static HCPE_Packet create(@NonNull Decoder decoder) {
        // The decoder must already be past the type byte that HCP_Packet.create consumed.
        int eventCode = decoder.uint8();

        switch (eventCode) {
            case HCPE_EventCode.SETTINGS:
                return new HCPE_SettingsPacket(eventCode, decoder);

            default:
                // An unknown event code is logged with its value and gives null rather than an
                // exception.
                Log.e(TAG, "create invalid event code", eventCode);
                return null;
        }
    }
}
