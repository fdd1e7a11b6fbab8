/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant;

import android.content.Context;

/** Stand-in for the check whether the device has ANT built in or an ANT add-on (USB stick service). */
public class AntSupportChecker {

    static final String ANT_FEATURE = "com.dsi.ant.antradio_library";

    public static boolean hasAntFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(ANT_FEATURE);
    }

    public static boolean hasAntAddOn(Context context) {
        return AntService.packageInfo(context, AntService.USB_SERVICE_PACKAGE) != null;
    }
}
