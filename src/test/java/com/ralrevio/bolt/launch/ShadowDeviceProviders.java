package com.ralrevio.bolt.launch;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: at process start Android creates the content providers of the manifest before the application's
 * onCreate (the Facebook SDK sets itself up in one); Robolectric creates none. The device has no Google Play
 * services, so a bind to their advertising-id service fails there, where Robolectric connects any bind. Then the
 * launcher starts and the application is created ({@link ShadowDeviceLauncher}: one shadow serves both, as Robolectric
 * takes one per class). Registered for every test and the start command in robolectric.properties.
 */
@Implements(Instrumentation.class)
public class ShadowDeviceProviders extends ShadowDeviceLauncher {

    @Implementation
    protected void callApplicationOnCreate(Application app) {
        Shadows.shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        try {
            ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
            for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
                @SuppressWarnings("unchecked")
                Class<? extends ContentProvider> type = (Class<? extends ContentProvider>) Class.forName(info.name);
                Robolectric.buildContentProvider(type).create(info);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.callApplicationOnCreate(app);
    }
}
