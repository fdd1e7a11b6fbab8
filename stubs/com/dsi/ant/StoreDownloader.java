/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Stand-in that opens the app store page of the ANT services. */
public class StoreDownloader {

    public static void getAntRadioService(Context context) {
        open(context, AntService.SERVICE_PACKAGE);
    }

    public static void getAntUsbService(Context context) {
        open(context, AntService.USB_SERVICE_PACKAGE);
    }

    private static void open(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
