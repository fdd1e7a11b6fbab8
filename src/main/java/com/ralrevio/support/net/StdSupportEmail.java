/*
 * Builds a support email: a summary is requested first, then an ACTION_SEND_MULTIPLE intent gets
 * recipients chosen by user profile, a subject naming app, version and date, and a body from
 * createContent. The log folder is zipped in a thread-pool AsyncTask behind a progress dialog.
 * onPostExecute then attaches the zip through a FileProvider content URI and opens the chooser.
 * Intent fields are set on the main thread in onText before the task starts; attachments and
 * launch come only after zipping ends.
 */
package com.ralrevio.support.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.io.ZipHelper;
import com.ralrevio.support.R;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.database.StdDeviceIdManager;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdsensors.StdSensorProfileManager;
import com.ralrevio.support.view.StdProgressDialog;
import com.ralrevio.support.view.UserRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class StdSupportEmail {

    /**
     * Asks for a summary, then launches an email chooser with the zipped logs attached.
     *
     * @param context Calling context
     */
    public static void send(@NonNull final Context context) {
        UserRequest.requestText(context,
                0,
                "Summary",
                "Please enter a brief summary of the issue",
                null,
                null,
                new UserRequest.TextListener() {
                    @SuppressLint("StaticFieldLeak")
                    @Override
                    protected void onText(@NonNull String text) {
                        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        // The message/rfc822 type points the chooser at email apps.
                        intent.setType("message/rfc822");

                        StdDeviceIdManager deviceIdMgr = StdDeviceIdManager.get();
                        // A product name such as Power Meter becomes power-meter, which is used in
                        // the dev recipient and in the zip file name.
                        final String productName = deviceIdMgr.getProductName()
                                .replace(" ", "-")
                                .toLowerCase(Locale.US);

                        StdCfgManager cfgMgr = StdApp.optManager(StdCfgManager.class);
                        // Dev recipients apply only when the config manager exists and the profile
                        // is not standard; a missing manager falls back to the standard
                        // recipients.
                        if (cfgMgr != null && !cfgMgr.getUserProfile().isStd()) {
                            // Dev users
                            intent.putExtra(Intent.EXTRA_EMAIL,
                                    new String[]{
                                            "dev+" + productName + "@company.example",
                                            "staff.member@company.example"
                                    });
                        } else {
                            // Standard users
                            intent.putExtra(Intent.EXTRA_EMAIL,
                                    new String[]{
                                            "support@company.example",
                                            "staff.member@company.example"
                                    });
                        }

                        String subject = deviceIdMgr.getAppName();
                        subject = "ACME " + subject;
                        // This runs after the prefix is added and removes every occurrence of
                        // space plus APP in the whole string, so an app name of Trainer APP leaves
                        // the prefix followed by Trainer.
                        subject = subject.replace(" APP", "");
                        subject += " ANDROID SUPPORT ";
                        subject += AppEnv.getVersionName(context);
                        subject += " ";
                        // The subject ends with the app version and today's date in yyyy/MM/dd
                        // form.
                        subject += TimeInstant.now().format("yyyy/MM/dd");
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        intent.putExtra(Intent.EXTRA_TEXT, createContent(context, text));

                        new AsyncTask<Void, Void, File>() {
                            // Created with the task, shown in onPreExecute with 60 * 1000 = 60000
                            // as its second argument, and cancelled in onPostExecute.
                            final StdProgressDialog mProgressDialog = new StdProgressDialog("Preparing logs");

                            @Nullable
                            @Override
                            protected File doInBackground(Void... params) {
                                final StdFileManager mgr = StdFileManager.get();
                                final File folder = mgr.getLogFolder();
                                // Names the zip by timestamp and product, in the form
                                // yyyyMMdd.HHmmss-power-meter.zip.
                                final String fileName = TimeInstant.now().format("yyyyMMdd.HHmmss")
                                        + "-"
                                        + productName
                                        + ".zip";
                                final File file = mgr.getPrivateTmpFile(fileName);

                                // A missing log folder or temp file, or a zip that produced no
                                // regular file, yields null; the email still opens, only without
                                // an attachment.
                                if (folder != null && file != null) {
                                    ZipHelper.zipFolder(folder, file);

                                    if (file.isFile()) {
                                        return file;
                                    }
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(@Nullable File logZip) {
                                mProgressDialog.cancel();
                                ArrayList<Uri> uris = new ArrayList<>();
                                if (logZip != null) {
                                    // The content URI lets the chosen email app read a file that
                                    // sits in app-private storage, backed by the grant flags
                                    // below.
                                    uris.add(StdFileManager.getFileProviderContentUriForFile(context, logZip));
                                }

                                // The stream extra is always set, to an empty list when there is
                                // no zip.
                                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                                final String titile = context.getString(R.string.Email_Support);
                                context.startActivity(Intent.createChooser(intent, titile));
                            }

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                mProgressDialog.show(context, 60 * 1000);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
    }

    @NonNull
    private static String createContent(@NonNull Context context, @NonNull String summary) {
        // Assembles the body: the user's summary, a blank line, then an App Information block with
        // version, manufacturer, model and SDK level. A Sensor Information block follows only when
        // both sensor managers are available.
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(summary);
        stringBuilder.append("\n\n");

        stringBuilder.append("App Information");
        stringBuilder.append("\nVersion: ");
        stringBuilder.append(AppEnv.getVersionName(context));
        stringBuilder.append("\nManufacturer: ");
        stringBuilder.append(Build.MANUFACTURER);
        stringBuilder.append("\nModel: ");
        stringBuilder.append(Build.MODEL);
        stringBuilder.append("\nSDK: ");
        stringBuilder.append(Build.VERSION.SDK_INT);

        StdSensorManager sensorMgr = StdApp.optManager(StdSensorManager.class);
        StdSensorProfileManager pairedSensorMgr = StdApp.optManager(StdSensorProfileManager.class);
        if (sensorMgr != null && pairedSensorMgr != null) {
            stringBuilder.append("\n\n");
            stringBuilder.append("Sensor Information");
            for (StdSensor stdSensor : sensorMgr.getSensors()) {
                // 65535: paired under any profile type
                if (pairedSensorMgr.isPaired(stdSensor, 65535)) {
                    stringBuilder.append("\nName: ");
                    stringBuilder.append(stdSensor.getName());

                    // Each listed paired sensor gets a Version line only when its current firmware
                    // version is known.
                    String sensorVersion = stdSensor.getFwuStatus().getFwuVersionCurrent();
                    if (sensorVersion != null) {
                        stringBuilder.append("\nVersion: ");
                        stringBuilder.append(sensorVersion);
                    }
                }
            }
        }

        // Ends with a blank line after the last section.
        stringBuilder.append("\n\n");

        return stringBuilder.toString();
    }

}
