/*
 * Lets a bound Service's Binder hand back the Service object so the client can call it directly.
 */
package com.ralrevio.support.service;

import android.app.Service;

/**
 * Implemented by the Binder a bound Service returns from onBind, so a client can reach the
 * Service instance itself.
 */
public interface IServiceBinder {

    Service getService();
}
