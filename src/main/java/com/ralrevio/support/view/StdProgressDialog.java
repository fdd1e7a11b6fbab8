/*
 * Wraps an Android spinner ProgressDialog that closes itself once a period passes without dismiss,
 * cancel or resetTimeout. The title, message and cancelable flag live in fields, so they can be
 * set before show creates the dialog, and they are pushed to the live dialog whenever one exists.
 * show creates the dialog only once, stores the period and calls resetTimeout, which swaps any
 * pending callback on the private Handler for a new delayed one. cancel, dismiss, the timeout and
 * the dialog's cancel listener all clear that Handler or drop the dialog reference, and subclasses
 * react through onCancel and onTimeoutClose.
 */
package com.ralrevio.support.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.threading.Handler;

/**
 * A timeout dialog - the dialog is automatically closed if the timeout period is reached.
 */
public class StdProgressDialog {
    @NonNull
    private final static Logger L = new Logger("StdProgressDialog");

    /**
     * Only resetTimeout posts to this handler, so each removeCallbacksAndMessages(null) here is
     * about dropping the pending timeout.
     */
    @NonNull
    private final Handler mHandler = new Handler("StdProgressDialog");

    /**
     * Integer.MAX_VALUE milliseconds is about 24.8 days, so this default acts as no timeout, and
     * show maps any periodMs of 0 or less to it.
     */
    private int mPeriodMs = Integer.MAX_VALUE;

    private boolean mCancelable = false;

    /**
     * This is null whenever no dialog is showing, so every method checks it before touching the
     * dialog.
     */
    @Nullable
    private ProgressDialog mProgressDialog;

    /**
     * Kept as an Object and handed to ToString.fromStrOrId only when a dialog and its context
     * exist.
     */
    @NonNull
    private Object mTitle = "";

    /**
     * While this is null, show creates the dialog without setting a message.
     */
    @Nullable
    private Object mMessage;

    public StdProgressDialog() {
    }

    public StdProgressDialog(@NonNull Object title) {
        mTitle = title;
    }

    public StdProgressDialog(@NonNull Object title, @NonNull Object message) {
        mTitle = title;
        mMessage = message;
    }

    public void cancel() {
        L.i("cancel");
        // The pending timeout is removed first so onTimeoutClose cannot fire after an explicit
        // cancel. ProgressDialog.cancel also reaches the OnCancelListener set in show.
        mHandler.removeCallbacksAndMessages(null);
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }

    /**
     * Close the dialog.
     */
    public void dismiss() {
        L.i("dismiss");
        mHandler.removeCallbacksAndMessages(null);
        if (mProgressDialog != null) {
            // Dismissing does not invoke the OnCancelListener, so onCancel is not called on this
            // path.
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Reset the timeout - dialog will be closed if another timeout period passes after this call
     *
     * @see #show(Context, int)
     */
    public void resetTimeout() {
        // Before show, or after the dialog closes, there is nothing to time out, so the call does
        // nothing.
        if (mProgressDialog == null) {
            return;
        }

        // Removing the old callback keeps a single timeout pending, and each call restarts the
        // full mPeriodMs. With a period of 5000, a reset at 3000 ms closes the dialog at 8000 ms.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                L.i("timeout reached");

                if (mProgressDialog != null) {
                    try {
                        // Any exception from cancel is ignored, so the reference is still cleared
                        // and onTimeoutClose still runs.
                        mProgressDialog.cancel();
                    } catch (Exception e) {
                    }
                    mProgressDialog = null;
                }

                onTimeoutClose();
            }
        }, mPeriodMs);
    }

    @NonNull
    public StdProgressDialog setCancelable(boolean cancelable) {
        // The flag is stored for a dialog created later and also applied at once to the current
        // one. Returning this allows chaining, as in the show overloads.
        mCancelable = cancelable;

        if (mProgressDialog != null) {
            mProgressDialog.setCancelable(cancelable);
        }

        return this;
    }

    @NonNull
    public StdProgressDialog setMessage(@NonNull Object message) {
        mMessage = message;

        if (mProgressDialog != null) {
            // The dialog's own context is used because the caller's context is not stored.
            mProgressDialog.setMessage(ToString.fromStrOrId(mProgressDialog.getContext(), mMessage));
        }

        return this;
    }

    @NonNull
    public StdProgressDialog setTitle(@NonNull Object title) {
        mTitle = title;

        if (mProgressDialog != null) {
            mProgressDialog.setTitle(ToString.fromStrOrId(mProgressDialog.getContext(), mTitle));
        }

        return this;
    }

    public void show(@NonNull Context context, @NonNull Object title, int periodMs) {
        // setTitle runs first, so mTitle is set before show reads it to build a new dialog; an
        // existing dialog gets the new title directly.
        setTitle(title).show(context, periodMs);
    }

    public void show(@NonNull Context context, @NonNull Object title, @NonNull Object message, int periodMs) {
        setTitle(title).setMessage(message).show(context, periodMs);
    }

    /**
     * Show a modal dialog that times out in <period> milliseconds (no timeout if <= 0).
     */
    public void show(@NonNull Context context, int periodMs) {
        L.i("show", periodMs);
        if (periodMs <= 0) periodMs = Integer.MAX_VALUE;

        // A second show while the dialog is open reuses it and only restarts the timer with the
        // new period.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setTitle(ToString.fromStrOrId(context, mTitle));
            if (mMessage != null) {
                mProgressDialog.setMessage(ToString.fromStrOrId(context, mMessage));
            }
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(mCancelable);
            mProgressDialog.show();
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The comparison ignores a cancel from a dialog that this object has already
                    // dropped or replaced, so a newer dialog is never cleared by it. onCancel is
                    // called either way.
                    if (dialog == mProgressDialog) {
                        mHandler.removeCallbacksAndMessages(null);
                        mProgressDialog = null;
                    }
                    StdProgressDialog.this.onCancel();
                }
            });
        }

        // The period must be stored before resetTimeout, which reads mPeriodMs when it posts.
        mPeriodMs = periodMs;
        resetTimeout();
    }

    /**
     * Called if dialog is cancelled - note onTimeoutClose is NOT called.
     */
    protected void onCancel() {
    }

    /**
     * Called when timeout period of dialog is reached.
     */
    protected void onTimeoutClose() {

    }
}
