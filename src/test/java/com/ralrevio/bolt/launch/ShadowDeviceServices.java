/*
 * Turns startService into a real start. After Robolectric records the request, the intent is
 * resolved through the package manager, and a task posted to the main looper creates one instance
 * per service class and calls its onStartCommand. Instances live in a static map shared by every
 * shadowed context, so a second start of the same class reuses the service already created.
 */
package com.ralrevio.bolt.launch;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part: startService runs the service as Android does, where Robolectric only records the request. A
 * service the manifest declares is created once, on the main thread, and each start reaches its onStartCommand.
 * Robolectric takes one shadow of a class, the last listed, so this one extends the other shadows of the context
 * (ShadowDeviceServiceBinding, ShadowDevicePermissions) and is listed after them in robolectric.properties, for every test and the start command.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowDeviceServices extends ShadowDeviceServiceBinding {

    /**
     * Keyed by the resolved service class name; holds each created service so later starts reach
     * the same instance.
     */
    private static final Map<String, Service> RUNNING = new HashMap<>();

    /**
     * Start-id counter, incremented before each onStartCommand call, so the first start gets id 1.
     */
    private static int sStartId;

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName name = super.startService(intent);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        // An intent that resolves to no declared service keeps Robolectric's behavior, which is
        // only the recorded request.
        if (info == null || info.serviceInfo == null) {
            return name;
        }
        final String className = info.serviceInfo.name;
        // A copy is posted, so later changes to the caller's intent do not reach the service.
        final Intent started = new Intent(intent);
        // The work is posted rather than run inline, so the service starts only when the main
        // looper runs its queue, after startService has returned.
        new Handler(Looper.getMainLooper()).post(() -> {
            Service service = RUNNING.get(className);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class), started)
                            .create().get();
                } catch (ClassNotFoundException e) {
                    // A declared service class missing from the classpath surfaces as an
                    // IllegalStateException on the main looper.
                    throw new IllegalStateException(e);
                }
                RUNNING.put(className, service);
            }
            service.onStartCommand(started, 0, ++sStartId);
        });
        return name;
    }
}
