/*
 * Abstract StdProcessor subtype that only forwards its parent to the superclass.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;

public abstract class StdLocationProcessor extends StdProcessor {

    public StdLocationProcessor(@NonNull Parent parent) {
        super(parent);
    }

}
