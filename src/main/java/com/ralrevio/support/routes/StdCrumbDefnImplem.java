/*
 * Implements StdCrumbDefn over a fixed id and a ReadOnlyArray built once from the given list in
 * the constructor. Every getter reads one of those two final fields, so the count, the indexed
 * lookups and getStdCrumbs all see the same array.
 */
package com.ralrevio.support.routes;

import android.support.annotation.NonNull;

import com.ralrevio.common.util.ReadOnlyArray;

import java.util.List;

public class StdCrumbDefnImplem implements StdCrumbDefn {

    @NonNull
    private final StdCrumbId stdCrumbId;

    @NonNull
    private final ReadOnlyArray<StdCrumb> crumbs;

    public StdCrumbDefnImplem(@NonNull StdCrumbId stdCrumbId,
                              @NonNull List<StdCrumb> crumbs) {
        this.stdCrumbId = stdCrumbId;
        this.crumbs = new ReadOnlyArray<StdCrumb>(crumbs);
    }

    @Override
    public int getStdCrumbCount() {
        return crumbs.size();
    }

    @Override
    @NonNull
    public StdCrumb getStdCrumb(int index) {
        // Delegates to ReadOnlyArray.getNonNull to back the @NonNull return contract.
        return crumbs.getNonNull(index);
    }

    @NonNull
    @Override
    public StdCrumbId getStdCrumbId() {
        return stdCrumbId;
    }

    @NonNull
    @Override
    public ReadOnlyArray<StdCrumb> getStdCrumbs() {
        return crumbs;
    }
}
