/*
 * Decodes the switch status page into one SwitchStatus per remote switch, each pairing that
 * switch's sequence number with its last command. The constructor walks ShimanoRemoteSwitch.VALUES
 * and derives each switch's byte offset from its ordinal, so the enum order fixes which bytes
 * belong to which switch. SwitchCommand turns the raw command into the ButtonInput action the rest
 * of the app works with, and NONE is the catch-all that carries no action.
 */
package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.connector.capabilities.ButtonInput;

/**
 * Page 0x04. Each remote switch has two bytes, left at 1 and 2, right at 3 and 4: its event
 * sequence number, then the command of its last event.
 */
public class ANTDataPageShimSwitchStatus extends ANTDataPageShim {

    public enum SwitchCommand {
        NONE(0x00, null),
        PRESS(0x01, ButtonInput.ButtonAction.PRESS),
        LONG_PRESS(0x02, ButtonInput.ButtonAction.LONG_PRESS),
        LONG_PRESS_CONTINUE(0x03, ButtonInput.ButtonAction.LONG_PRESS_CONTINUE),
        DOUBLE_PRESS(0x04, ButtonInput.ButtonAction.DOUBLE_PRESS),
        /**
         * RELEASE is the one command whose action has a different name: it is reported as
         * ButtonInput UP.
         */
        RELEASE(0x05, ButtonInput.ButtonAction.UP);

        private final int mRawValue;

        @Nullable
        private final ButtonInput.ButtonAction mButtonAction;

        SwitchCommand(int rawValue, @Nullable ButtonInput.ButtonAction buttonAction) {
            mRawValue = rawValue;
            mButtonAction = buttonAction;
        }

        /** Unknown values read as NONE. */
        @NonNull
        public static SwitchCommand fromRawValue(int rawValue) {
            for (SwitchCommand command : values()) {
                if (command.mRawValue == rawValue) return command;
            }
            return NONE;
        }

        /** Null for NONE, which is no button event. */
        @Nullable
        public ButtonInput.ButtonAction asButtonInputAction() {
            return mButtonAction;
        }
    }

    public static class SwitchStatus {

        private final int mSequenceNumber;

        @NonNull
        private final SwitchCommand mCommand;

        SwitchStatus(int sequenceNumber, @NonNull SwitchCommand command) {
            mSequenceNumber = sequenceNumber;
            mCommand = command;
        }

        public int getSequenceNumber() {
            return mSequenceNumber;
        }

        @NonNull
        public SwitchCommand getCommand() {
            return mCommand;
        }

        @Override
        public String toString() {
            return mCommand + "#" + mSequenceNumber;
        }
    }

    @NonNull
    private final SwitchStatus[] mSwitchStatuses = new SwitchStatus[ShimanoRemoteSwitch.VALUES.length];

    public ANTDataPageShimSwitchStatus(@NonNull byte[] payload) {
        for (ShimanoRemoteSwitch remoteSwitch : ShimanoRemoteSwitch.VALUES) {
            // Worked offsets: LEFT (ordinal 0) reads bytes 1 and 2, and RIGHT (ordinal 1) reads
            // bytes 3 and 4. The payload must therefore hold at least five bytes; byte 0 is not
            // read here.
            final int offset = 1 + 2 * remoteSwitch.ordinal();
            final int sequenceNumber = (int) MessageUtils.numberFromBytes(payload, offset, 1);
            final int command = (int) MessageUtils.numberFromBytes(payload, offset + 1, 1);
            mSwitchStatuses[remoteSwitch.ordinal()] = new SwitchStatus(sequenceNumber, SwitchCommand.fromRawValue(command));
        }
    }

    @NonNull
    public SwitchStatus getSwitchStatus(@NonNull ShimanoRemoteSwitch remoteSwitch) {
        return mSwitchStatuses[remoteSwitch.ordinal()];
    }

    @Override
    public String toString() {
        return "ANTDataPageShimSwitchStatus [left=" + mSwitchStatuses[0] + " right=" + mSwitchStatuses[1] + "]";
    }

    @NonNull
    @Override
    public ANTDataPageShimType getANTDataPageShimType() {
        return ANTDataPageShimType.SWITCH_STATUS;
    }
}
