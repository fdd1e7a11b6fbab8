package com.ralrevio.bolt.service;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.support.cloud.CloudUser;
import com.ralrevio.support.cloud.StdCloudManager;

/**
 * The device's cloud manager: each override hands on to StdCloudManager, which keeps the cloud user
 * and syncs it.
 */
public class BCloudManager extends StdCloudManager {

    public BCloudManager(@NonNull Context context) {
        super(context);
    }

    @Override
    public void setCloudUser(@NonNull CloudUser cloudUser) {
        super.setCloudUser(cloudUser);
    }

    @Override
    protected void syncNow(boolean immediately) {
        super.syncNow(immediately);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onAllStarted() {
        super.onAllStarted();
    }
}
