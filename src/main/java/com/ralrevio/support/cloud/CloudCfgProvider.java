/*
 * Contract for a cloud object that stores some StdCfgManager config types. Values are read and
 * written one type at a time by cfgType, then uploaded with save.
 */
package com.ralrevio.support.cloud;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.net.NetResult;
import com.ralrevio.support.database.StdCfgManager;

public interface CloudCfgProvider {

    long getUpdateTimeMs();

    boolean supportsCfgType(@NonNull StdCfgManager.StdCfgType cfgType);

    boolean setCfgValue(@NonNull StdCfgManager.StdCfgType cfgType, @NonNull Object cfgValue);

    @Nullable
    Object getCfgValue(@NonNull StdCfgManager.StdCfgType cfgType);

    void save(@NonNull NetResult.NetResultCallback netResultCallback);
}
