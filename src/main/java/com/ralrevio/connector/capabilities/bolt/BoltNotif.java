/*
 * Declares the notification capability. Send methods report call and message events by id, and
 * responses come back through Listener.onNotifRsp as a BNotifEventResult. Both enums store their
 * codes as bytes and are looked up by a linear scan that returns null for unknown values.
 */
package com.ralrevio.connector.capabilities.bolt;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.capabilities.Capability;

public interface BoltNotif extends Capability {

    //
    // BoltNotif.Listener
    //

    interface Listener {

        void onNotifRsp(int msgId, @NonNull BNotifEventResult result);

    }

    //
    // API
    //

    void addListener(@NonNull Listener listener);

    boolean sendCallAnswered(int callId);

    boolean sendCallEnded(int callId);

    boolean sendCallIncoming(int callId, @NonNull String callNumber);

    boolean sendCallMissed(int callId);

    boolean sendMsgReceived(int callId, @NonNull String senderNumber, @NonNull String text);

    void removeListener(@NonNull Listener listener);

    //
    // Enums
    //

    enum BRemoteNotifEvent {

        /**
         * Codes do not follow declaration order (CALL_INCOMING is 0), so use getCode and fromCode,
         * not ordinal().
         */
        CALL_ANSWERED(1),

        CALL_ENDED(2),

        CALL_INCOMING(0),

        SMS(3),

        CALL_MISSED(4);

        @NonNull
        public static final BRemoteNotifEvent[] VALUES = values();

        private final byte code;

        BRemoteNotifEvent(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        @Nullable
        public static BRemoteNotifEvent fromCode(int code) {
            // The code is a byte widened to int, so values outside 0 to 4 such as 260 return null
            // instead of wrapping.
            for (final BRemoteNotifEvent value : VALUES) {
                if (value.code == code) return value;
            }
            return null;
        }

    }

    enum BNotifEventResult {

        DECODE_FAILED(2),

        OK(0),

        OUT_OF_SEQUENCE(1),

        PACKET_RCVD(3);

        @NonNull
        public static final BNotifEventResult[] VALUES = values();

        private final byte code;

        BNotifEventResult(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public boolean ok() {
            // Only OK (0) counts; PACKET_RCVD (3) returns false.
            return this == OK;
        }

        @Nullable
        public static BNotifEventResult fromCode(int code) {
            for (final BNotifEventResult value : VALUES) {
                if (value.code == code) return value;
            }
            return null;
        }

    }

}
