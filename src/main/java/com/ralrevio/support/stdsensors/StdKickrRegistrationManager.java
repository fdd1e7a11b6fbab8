/*
 * A StdManager whose constructor only passes the context on and whose onStart and onStop have
 * empty bodies, so it keeps no state.
 */
package com.ralrevio.support.stdsensors;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.support.managers.StdManager;

import javax.annotation.OverridingMethodsMustInvokeSuper;

public class StdKickrRegistrationManager extends StdManager {

    public StdKickrRegistrationManager(@NonNull Context context) {
        super(context);
    }

    @Override
    protected @OverridingMethodsMustInvokeSuper void onStart() {
    }

    @Override
    protected @OverridingMethodsMustInvokeSuper void onStop() {
    }

}
