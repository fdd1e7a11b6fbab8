/*
 * Describes a read-only, indexed sequence of crumbs together with the StdCrumbId naming where they
 * came from.
 */
package com.ralrevio.support.routes;

import android.support.annotation.NonNull;

import com.ralrevio.common.util.ReadOnlyArray;

public interface StdCrumbDefn {

    int getStdCrumbCount();

    @NonNull
    StdCrumb getStdCrumb(int index);

    @NonNull
    StdCrumbId getStdCrumbId();

    @NonNull
    ReadOnlyArray<StdCrumb> getStdCrumbs();

}
