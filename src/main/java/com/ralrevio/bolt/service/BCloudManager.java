package com.ralrevio.bolt.service;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.support.cloud.CloudUser;
import com.ralrevio.support.cloud.StdCloudManager;

/**
 * Every override here is empty, so this manager never keeps the cloud user, never syncs and does
 * nothing on start or stop.
 */
public class BCloudManager extends StdCloudManager {

    public BCloudManager(@NonNull Context context) {
        super(context);
    }

    @Override
    public void setCloudUser(@NonNull CloudUser cloudUser) {

    }

    @Override
    protected void syncNow(boolean immediately) {

    }

    @Override
    protected void onStart() {

    }

    @Override
    protected void onStop() {

    }

    @Override
    public void onAllStarted() {

    }
}
