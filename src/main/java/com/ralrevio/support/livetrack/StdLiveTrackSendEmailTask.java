/*
 * Sends a message to each address in a set through the Parse cloud function "sendMail", one call
 * per address. Every call uses the same subject from resources, and the user's first and last name
 * as the sender name. execute returns at once for an empty set; otherwise the loop runs in a
 * background task on the thread pool, and each call's outcome is only logged.
 */
package com.ralrevio.support.livetrack;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;
import com.ralrevio.support.database.StdCfgManager;

import java.util.HashMap;
import java.util.Set;

class StdLiveTrackSendEmailTask {

    @NonNull
    private static final Logger L = new Logger("StdLiveTrackSendEmailTask");

    @NonNull
    private final Context mContext;

    @NonNull
    private final Set<String> mEmails;

    @NonNull
    private String mMessage;

    StdLiveTrackSendEmailTask(@NonNull Context context,
                              @NonNull Set<String> emails,
                              @NonNull String message) {
        mContext = context;
        mEmails = emails;
        mMessage = message;

    }

    public void execute() {
        if (mEmails.isEmpty()) {
            L.i("execute no emails");
            return;
        }

        L.i(">> AsyncTask executeOnExecutor in execute");
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                L.i("<< AsyncTask doInBackground in execute");
                try {
                    // Subject and sender name are read once and reused for every address.
                    String subject = mContext.getString(R.string.live_track_social_subject);

                    StdCfgManager cfg = StdCfgManager.get();
                    // The two names are joined with a space and trimmed, so an empty last name
                    // leaves no stray space: "Ann" and "" give "Ann".
                    String fromName = String.format("%s %s",
                            cfg.getUserFirstName(), cfg.getUserLastName())
                            .trim();

                    // Sends follow the set's iteration order, and the set itself holds no
                    // duplicate addresses.
                    for (String emailAddress : mEmails) {
                        L.d("doInBackground emailAddress", emailAddress);
                        sendEmailTo(emailAddress,
                                "support@sender.example",
                                fromName,
                                subject,
                                mMessage);
                    }
                } catch (Exception ex) {
                    // An exception ends the loop, so the remaining addresses get no call; it is
                    // only logged.
                    L.e("doInBackground Exception", ex);
                    ex.printStackTrace();
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void sendEmailTo(@NonNull String toEmail,
                                    @NonNull String fromEmail,
                                    @NonNull String fromName,
                                    @NonNull String subject,
                                    @NonNull String text) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("fromEmail", fromEmail);
        params.put("fromName", fromName);
        params.put("toEmail", toEmail);
        params.put("subject", subject);
        params.put("text", text);

        L.i(">> ParseCloud sendMail in sendEmailTo");
        // Each call runs in the background, and the callback ignores its error argument, so a
        // failed send shows only as the log line.
        ParseCloud.callFunctionInBackground("sendMail", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                L.i("<< ParseCloud done in sendEmailTo");
            }
        });
    }
}
