/*
 * Opens the system chooser to share plain text. An ACTION_SEND intent carries the body and, when
 * one is given, a subject, and the chooser is titled with title. Both title and subject pass
 * through ToString.fromStrOrId before use.
 */
package com.ralrevio.support.share;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.ToString;

public class ShareUtils {

    public static void shareLink(@NonNull Context context, @NonNull Object title, @Nullable Object subject, @NonNull String body) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);

        if (subject != null) {
            i.putExtra(Intent.EXTRA_SUBJECT, ToString.fromStrOrId(context, subject));
        }
        i.putExtra(Intent.EXTRA_TEXT, body);

        i.setType("text/plain");

        Intent chooserIntent = Intent.createChooser(i, ToString.fromStrOrId(context, title));
        context.startActivity(chooserIntent);
    }
}
