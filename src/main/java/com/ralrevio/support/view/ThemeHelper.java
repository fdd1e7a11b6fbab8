/*
 * Applies a theme style supplied by the application to an activity, when the application
 * implements the nested provider interface; otherwise the activity's theme is left unchanged.
 */
package com.ralrevio.support.view;

import android.app.Activity;
import android.app.Application;
import android.support.annotation.NonNull;

@Deprecated
public class ThemeHelper {

    @Deprecated
    public static void setTheme(@NonNull Activity activity) {
        final Application application = activity.getApplication();

        if (application instanceof ThemeProvider) {
            final ThemeProvider themeProvider = (ThemeProvider) application;
            // Activity.setTheme must run before views are inflated to affect them.
            activity.setTheme(themeProvider.getCustomThemeStyle());
        }
    }

    @Deprecated
    public interface ThemeProvider {

        int getCustomThemeStyle();

    }

}
