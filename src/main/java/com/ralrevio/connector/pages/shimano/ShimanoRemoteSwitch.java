/*
 * Lists the remote switches and maps each one to a ButtonInput position. Their order matters: a
 * switch's ordinal picks its bytes in ANTDataPageShimSwitchStatus and its bit in
 * RemoteSwitchInput.
 */
package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;

import com.ralrevio.connector.capabilities.ButtonInput;

/**
 * The remote switches a Shimano system reports in its switch status page.
 */
public enum ShimanoRemoteSwitch {

    LEFT(ButtonInput.ButtonPosition.LEFT_1),
    RIGHT(ButtonInput.ButtonPosition.RIGHT_1);

    @NonNull
    public static final ShimanoRemoteSwitch[] VALUES = values();

    @NonNull
    private final ButtonInput.ButtonPosition mButtonPosition;

    ShimanoRemoteSwitch(@NonNull ButtonInput.ButtonPosition buttonPosition) {
        mButtonPosition = buttonPosition;
    }

    @NonNull
    public ButtonInput.ButtonPosition asButtonInputPosition() {
        return mButtonPosition;
    }
}
