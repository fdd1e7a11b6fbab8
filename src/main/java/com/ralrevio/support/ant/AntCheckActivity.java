/*
 * Shows which ANT support apps are installed and lets the user open the Google Play page for each
 * missing one. onCreate wires three install buttons to Play Store view intents. onResume re-reads
 * install state through ANTChecker, so the buttons update after the user returns from the store.
 * The USB row is shown only on devices without built-in ANT that report USB stick support. The
 * static launch and shouldBeLaunched let other screens open this activity only when the plugins or
 * the radio service is missing.
 */
package com.ralrevio.support.ant;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.ant.ANTChecker;
import com.ralrevio.support.R;
import com.ralrevio.support.view.ThemeHelper;

public class AntCheckActivity extends Activity  {
    private static final Logger L = new Logger("AntCheckActivity");

    /**
     * Play Store detail pages opened by the three install buttons; each is parsed into a VIEW
     * intent on click.
     */
    private static final String ANT_PLUGINS_PLAY_URL = "https://play.google.com/store/apps/details?id=com.dsi.ant.plugins.antplus";
    private static final String ANT_RADIO_PLAY_URL = "https://play.google.com/store/apps/details?id=com.dsi.ant.service.socket";
    private static final String ANT_USB_PLAY_URL = "https://play.google.com/store/apps/details?id=com.dsi.ant.usbservice";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks it up.
        ThemeHelper.setTheme(this);
        setContentView(R.layout.ant_check_activity);
        
        setTitle(R.string.ANTp_requirements);
        
        findViewById(R.id.ant_plugins_install).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the page in whatever handles VIEW for this URL; if nothing does,
                // startActivity throws ActivityNotFoundException, which is caught to show a toast
                // instead of crashing.
                try {
                    Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(ANT_PLUGINS_PLAY_URL));
                    startActivity(viewIntent);
                } 
                catch(ActivityNotFoundException e) {
                    Toast.makeText(AntCheckActivity.this, "Failed to launch browser", Toast.LENGTH_SHORT).show();
                    L.e("ant_plugins_install click Failed to launch browser");
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.ant_radio_install).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(ANT_RADIO_PLAY_URL));
                    startActivity(viewIntent);
                } 
                catch(ActivityNotFoundException e) {
                    Toast.makeText(AntCheckActivity.this, "Failed to launch browser", Toast.LENGTH_SHORT).show();
                    L.e("ant_radio_install click Failed to launch browser");
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.ant_usb_install).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(ANT_USB_PLAY_URL));
                    startActivity(viewIntent);
                } 
                catch(ActivityNotFoundException e) {
                    Toast.makeText(AntCheckActivity.this, "Failed to launch browser", Toast.LENGTH_SHORT).show();
                    L.e("ant_usb_install click Failed to launch browser");
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here rather than only in onCreate means an app installed from the store while
        // this screen was paused shows as Installed when the user comes back.
        refreshView();
    }
    
    /**
     * Each row follows the same rule: an installed component gets the Installed label and a
     * disabled button, and a missing one gets Install and an enabled button.
     */
    private void refreshView() {
        Button antPlusBtn = (Button) findViewById(R.id.ant_plugins_install);
        Button antRadioBtn = (Button) findViewById(R.id.ant_radio_install);
        View antUsbLayout = findViewById(R.id.ant_usb_install_layout);

        boolean pluginsInstalled = ANTChecker.isAntPlusServiceInstalled(this);
        boolean antserviceInstalled = ANTChecker.isAntServiceInstalled(this);

        if (pluginsInstalled) {
            antPlusBtn.setText(R.string.Installed);
            antPlusBtn.setEnabled(false);
        } else {
            antPlusBtn.setText(R.string.Install);
            antPlusBtn.setEnabled(true);
        }
                
        if (antserviceInstalled) {
            antRadioBtn.setText(R.string.Installed);
            antRadioBtn.setEnabled(false);
        } else {
            antRadioBtn.setText(R.string.Install);
            antRadioBtn.setEnabled(true);
        }

        // The USB row is hidden when the device has ANT built in or lacks USB stick support; only
        // otherwise is the USB service checked. Once hidden, this method does not set the row back
        // to visible.
        if (ANTChecker.hasAntBuiltin(this) || !ANTChecker.hasUsbStickSupport(this)) {
            antUsbLayout.setVisibility(View.GONE);
        } else {
            Button antUsbBtn = (Button) findViewById(R.id.ant_usb_install);

            boolean antUsbServiceInstalled = ANTChecker.isAntUsbServiceInstalled(this);

            if (antUsbServiceInstalled) {
                antUsbBtn.setText(R.string.Installed);
                antUsbBtn.setEnabled(false);
            } else {
                antUsbBtn.setText(R.string.Install);
                antUsbBtn.setEnabled(true);
            }
        }
    }

    public static void launch(Activity activity) {
        L.i("launch");
        activity.startActivity(new Intent(activity, AntCheckActivity.class));
    }

    /**
     * Returns true when either the plugins service or the ANT radio service is missing. The USB
     * service is not considered, so a device missing only that one returns false.
     */
    public static boolean shouldBeLaunched(Context context) {
        boolean pluginsInstalled = ANTChecker.isAntPlusServiceInstalled(context);
        boolean antserviceInstalled = ANTChecker.isAntServiceInstalled(context);
        L.i("shouldBeLaunched pluginsInstalled=", pluginsInstalled, "radioInstalled=", antserviceInstalled);
        return !pluginsInstalled || !antserviceInstalled;
    }
    
}
