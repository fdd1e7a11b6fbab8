/*
 * Pairs a display name with a package id that also serves as its store id; installation state,
 * version and store navigation are each delegated to AppInstallChecker with that id. Equality and
 * hashing use only the store id, so sets of these entries hold one per package regardless of name.
 */
package com.ralrevio.connector.util.ant;

import android.content.Context;

public class AppInstallStatus {

    private final String mName;

    private final String mStoreId;

    /**
     * Must call isInstalled(Context) to verify installation!
     */
    AppInstallStatus(String name, String storeId) {
        // A null store id is rejected, since equals and every delegated call depend on it; a null
        // name is accepted.
        if (storeId == null) throw new IllegalArgumentException("Must provide Store ID");
        mName = name;
        mStoreId = storeId;
    }

    public final String getName(Context context) {
        return mName;
    }

    public final String getStoreId() {
        return mStoreId;
    }

    public boolean isInstalled(Context context) {
        return AppInstallChecker.isInstalled(context, mStoreId);
    }

    public String getVersion(Context context) {
        return AppInstallChecker.getVersion(context, mStoreId);
    }

    public void goToStore(Context context) {
        AppInstallChecker.goToStore(context, mStoreId);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash uses only the store id so it stays consistent with equals, which ignores the name.
        result = prime * result + ((mStoreId == null) ? 0 : mStoreId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class comparison, so an instance of a subclass never equals a base instance with
        // the same store id.
        if (getClass() != obj.getClass()) return false;
        AppInstallStatus other = (AppInstallStatus) obj;
        return mStoreId.equals(other.mStoreId);
    }

    @Override
    public String toString() {
        return new StringBuilder(mName).append("(").append(mStoreId).append(")").toString();
    }
}
