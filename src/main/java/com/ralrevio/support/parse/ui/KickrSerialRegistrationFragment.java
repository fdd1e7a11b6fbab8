/*
 * Drives a KICKR serial check and registration screen whose hosting activity must implement
 * IKickrSerialRegistrationActivity, which supplies the serial, product type and sensor connection.
 * First name, last name and email are kept in private shared preferences under keys built from the
 * serial. refreshView runs on each poll and after each edit: it starts the connection's
 * KickrSerialCheck once that reports READY, then shows or hides serial entry, name and email rows,
 * progress and submit from the check state and stored values. Submitting sends the values through
 * ParseKickrRegistration, and onDestroy cancels the check and detaches its listener.
 */
package com.ralrevio.support.parse.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.KickrSerialCheck;
import com.ralrevio.connector.capabilities.KickrSerialCheck.KickrSerialCheckErrorCode;
import com.ralrevio.connector.capabilities.KickrSerialCheck.KickrSerialCheckState;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.support.R;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.parse.ParseKickrRegistration;
import com.ralrevio.support.parse.ParseSpindownResult;
import com.ralrevio.support.view.UserRequest;
import com.ralrevio.support.view.UserRequest.ConfirmationListener;
import com.ralrevio.support.view.ViewHelper;

public class KickrSerialRegistrationFragment extends StdFragment {
    private static final Logger L = new Logger("KickrSerialRegistrationFragment");

    /**
     * Activity result codes; within this class only RESULT_REG_REGISTERED is passed to setResult,
     * on a successful submission.
     */
    public static final int RESULT_REG_FAILED = 0;
    public static final int RESULT_REG_REGISTERED = 1;
    public static final int RESULT_REG_CANCELLED = 2;

    /**
     * Contract the hosting activity must fulfil: getParent casts the activity to this type, so a
     * host that does not implement it throws ClassCastException on the first lookup.
     */
    public interface IKickrSerialRegistrationActivity {
        SensorConnection getSensorConnection();

        String getSerialNumber();

        ProductType getProductType();

        void setSerialNumber(@NonNull String text);

        void launchAdvancedSpindown();
    }

    /** Whether the KICKR serial check has been started */
    private boolean checkSerialInitiated = false;

    /**
     * Set by the check's onComplete callback and read only when registration succeeds: the
     * activity is finished at that moment only if the check had already completed.
     */
    private boolean serialSequenceCompleted = false;

    @NonNull
    private KickrSerialCheck.Listener mSerialCheckListener = new KickrSerialCheck.Listener() {
        @Override
        public void onRequireInputSerial() {
            // The check cannot read a serial from the trainer, so the manual serial entry and its
            // help text are revealed.
            mViewHelper.setVisible(R.id.ksrf_edit_serial, R.id.ksrf_helptext);
        }

        @Override
        public void onRequireInputBrakeStrength() {
            // The brake strength is fetched from the server for the current serial;
            // requestParseData feeds it back into the check when the answer arrives.
            requestParseData();
        }

        @Override
        public void onRequireAdvSpindown() {
            // Reveals the button whose listener hands control to the host's
            // launchAdvancedSpindown.
            mViewHelper.setVisible(R.id.ksrf_adv_spindown);
        }

        @Override
        public void onComplete() {
            serialSequenceCompleted = true;
        }

        @Override
        public void onFailed(@NonNull KickrSerialCheckErrorCode errCode) {
        }
    };

    @NonNull
    private View.OnClickListener mFirstNameListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Prompts with the stored first name as the default text; the trimmed answer is saved
            // under the serial-specific key and the view redrawn, so an empty answer is stored and
            // keeps submit hidden.
            UserRequest.requestText(getActivityNonNull(), 0,
                    R.string.kickr_reg_first_name, null, getFirstName(), R.string.kickr_reg_first_name, new UserRequest.TextListener() {

                        @Override
                        public void onText(@NonNull String name) {
                            L.i("name=", name);
                            // Trimming keeps stray spaces out of the stored value and out of the
                            // non-empty test refreshView uses for submit.
                            setFirstName(name.trim());
                            refreshView();
                        }
                    });
        }

    };

    @NonNull
    private View.OnClickListener mLastNameListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same flow as the first name, writing the last name key.
            UserRequest.requestText(getActivityNonNull(), 0,
                    R.string.kickr_reg_last_name, null, getLastName(), R.string.kickr_reg_last_name, new UserRequest.TextListener() {
                        @Override
                        public void onText(@NonNull String name) {
                            L.i("name=", name);
                            setLastName(name.trim());
                            refreshView();
                        }
                    });
        }

    };

    @NonNull
    private View.OnClickListener mEmailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UserRequest.requestText(getActivityNonNull(), 0,
                    R.string.kickr_reg_email, null, getEmail(), R.string.kickr_reg_email, 32,
                    new UserRequest.TextListener() {

                        @Override
                        public void onText(@NonNull String email) {
                            email = email.trim();
                            if (email.matches("^[\\w.=-]+@[\\w.-]+\\.[\\w]{2,3}$")) {
                                L.i("email=", email, "valid");
                                setEmail(email);
                                refreshView();
                            } else {
                                L.w("email=", email, "invalid");
                                UserRequest.confirm(getActivityNonNull(), 0,
                                        "Invalid Email",
                                        "The email address you entered is invalid",
                                        null,
                                        "OK", null);
                            }
                        }

                    });
        }
    };

    @NonNull
    private View.OnClickListener mSerialListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UserRequest.requestText(getActivityNonNull(), 0,
                    R.string.kickr_reg_serial, R.string.kickr_reg_dlg_serial_number_hint, getEmail(), R.string.kickr_reg_serial, new UserRequest.TextListener() {
                        @Override
                        public void onText(@NonNull String serial) {
                            serial = serial.trim();

                            // the six entered digits are prefixed to form the input serial and the full serial
                            if (serial.length() == 6) {
                                L.i("serial=", serial, "valid");
                                getKickrSerialCheck().setInputSerial("16" + serial);
                                setSerialNumber("16TR20" + serial);
                                refreshView();
                            } else {
                                L.w("serial=", serial, "invalid");
                                UserRequest.confirm(getActivityNonNull(), 0,
                                        "Invalid Serial",
                                        "The serial number you entered is invalid",
                                        null,
                                        "OK", null);
                            }
                        }
                    });
        }

    };

    private boolean isSubmitting = false;

    private boolean isSubmitted = false;

    @NonNull
    private View.OnClickListener mSubmitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            L.i("submit clicked");
            // While true, refreshView keeps the progress indicator up; the refreshView call at the
            // end of onClick applies this before the asynchronous result arrives.
            isSubmitting = true;

            ParseKickrRegistration.register(getSerialNumber(), getFirstName(), getLastName(), getEmail(),
                    getProductType(),
                    new ParseKickrRegistration.RegisterListener() {
                        @Override
                        public void onResult(boolean success) {
                            isSubmitting = false;
                            if (!isAdded())
                                return; // the screen was left before the result came
                            Activity activity = getActivityNonNull();

                            if (success) {
                                L.i("register OK");
                                Toast.makeText(activity, "KICKR Registered", Toast.LENGTH_SHORT).show();
                                activity.setResult(RESULT_REG_REGISTERED);
                                // Makes every later refreshView relabel and disable the submit
                                // button so the same registration is not sent twice.
                                isSubmitted = true;
                                // When the check is still running, the activity stays open, but
                                // its result is already set to registered.
                                if (serialSequenceCompleted)
                                    activity.finish();
                            } else {
                                L.e("register FAILED");
                                Toast.makeText(activity, "KICKR Registration Failed. Check network availability",
                                        Toast.LENGTH_LONG).show();
                                // Submit stays enabled so the user can retry once the network is
                                // back.
                                refreshView();
                            }
                        }
                    });
            refreshView();
        }
    };

    @NonNull
    private View.OnClickListener mAdvSpindownListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            launchAdvancedSpindown();
        }
    };

    @Nullable
    private ViewHelper mViewHelper;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.kickr_serial_registration_fragment, container, false);
        mViewHelper = new ViewHelper(view);

        String serial = this.getSerialNumber();
        // When the host already has a serial that is not one of the two rejected values, serial
        // entry is skipped and the name and email rows are shown straight away; otherwise
        // refreshView decides later from the check state.
        if (serial != null && !isInvalidKICKRSerial(serial)) {
            mViewHelper.setText(R.id.ksrf_serial, serial);

            mViewHelper.setGone(R.id.ksrf_helptext, R.id.ksrf_edit_serial);
            mViewHelper.setVisible(R.id.ksrf_layout_email, R.id.ksrf_layout_firstname,
                    R.id.ksrf_layout_lastname);
        }

        mViewHelper.setOnClickListener(R.id.ksrf_edit_serial, mSerialListener);
        mViewHelper.setOnClickListener(R.id.ksrf_edit_email, mEmailListener);
        mViewHelper.setOnClickListener(R.id.ksrf_edit_firstname, mFirstNameListener);
        mViewHelper.setOnClickListener(R.id.ksrf_edit_lastname, mLastNameListener);
        mViewHelper.setOnClickListener(R.id.ksrf_submit, mSubmitListener);
        mViewHelper.setOnClickListener(R.id.ksrf_adv_spindown, mAdvSpindownListener);

        return view;
    }

    @Override
    public void onPoll() {
        // Each poll re-derives the whole screen from the current check state and stored values.
        refreshView();
    }

    public void refreshView() {
        KickrSerialCheck kickrSerialCheck = getKickrSerialCheck();
        if (kickrSerialCheck == null)
            return; // no kickr serial check to show;

        KickrSerialCheckState state = kickrSerialCheck.getState();

        // The check is started at most once per fragment instance; returning here leaves the
        // drawing to the next refresh, after the check has moved on from READY.
        if (state == KickrSerialCheckState.READY && !checkSerialInitiated) {
            kickrSerialCheck.begin();
            kickrSerialCheck.addListener(mSerialCheckListener);
            checkSerialInitiated = true;
            return;
        }

        // Without a view helper nothing can be drawn, so the host activity is closed instead.
        if (mViewHelper == null) {
            L.e("error with ViewHelper");
            getActivityNonNull().finish();
            return;
        }

        String serialNumber = getSerialNumber();

        // No serial yet: the only thing to offer is manual serial entry.
        if (serialNumber == null || serialNumber.isEmpty()) {
            mViewHelper.setVisible(R.id.ksrf_edit_serial);
        } else {
            if (!isInvalidKICKRSerial(serialNumber)) {
                mViewHelper.setText(R.id.ksrf_serial, serialNumber);
                mViewHelper.setVisible(R.id.ksrf_layout_email, R.id.ksrf_layout_firstname,
                        R.id.ksrf_layout_lastname);
                mViewHelper.setGone(R.id.ksrf_edit_serial);

                // show stored vals for fields
                String firstNameVal = getFirstName();
                String lastNameVal = getLastName();
                String emailVal = getEmail();

                mViewHelper.setText(R.id.ksrf_serial, serialNumber);
                mViewHelper.setText(R.id.ksrf_firstname, firstNameVal);
                mViewHelper.setText(R.id.ksrf_lastname, lastNameVal);
                mViewHelper.setText(R.id.ksrf_email, emailVal);

                // Submit appears only once all three stored values are non-empty; this method
                // never hides it again afterwards.
                if (!(firstNameVal.equals("") || lastNameVal.equals("") || emailVal.equals(""))) {
                    mViewHelper.setVisible(R.id.ksrf_submit);
                }
            } else {
                mViewHelper.setGone(R.id.ksrf_layout_email, R.id.ksrf_layout_firstname,
                        R.id.ksrf_layout_lastname);

                // For a rejected serial, the entry controls return only while the check is
                // actually waiting for a typed serial.
                if (state.equals(KickrSerialCheckState.AWAITING_SERIAL_INPUT)) {
                    mViewHelper.setVisible(R.id.ksrf_edit_serial, R.id.ksrf_helptext);
                }
            }
        }

        // Progress is hidden only when the check is idle at READY and no submission is pending;
        // every other state, such as rebooting or awaiting input, shows progress and help text.
        if (state.equals(KickrSerialCheckState.READY) && !isSubmitting) {
            mViewHelper.setGone(R.id.ksrf_progress, R.id.ksrf_helptext);
        } else {
            mViewHelper.setVisible(R.id.ksrf_progress, R.id.ksrf_helptext);

            boolean isAwaitingSerialInput = state.equals(KickrSerialCheckState.AWAITING_SERIAL_INPUT);

            // While waiting for a typed serial the help text keeps its own wording instead of the
            // please-wait message.
            if (!isAwaitingSerialInput)
                mViewHelper.setText(R.id.ksrf_helptext, R.string.kickr_reg_helptext_plswait);
        }

        if (isSubmitted) {
            mViewHelper.setText(R.id.ksrf_submit, R.string.kickr_reg_submitted);
            mViewHelper.setDisabled(R.id.ksrf_submit);
        }
    }

    private void requestParseData() {
        // Looks up the stored spindown result for the current serial; the answer arrives
        // asynchronously through the listener.
        ParseSpindownResult.query(getSerialNumber(), new ParseSpindownResult.QueryListener() {
            @Override
            public void onResult(ParseSpindownResult spindownData) {
                // Dropped once the fragment is detached or the connection lost the check.
                KickrSerialCheck kickrSerialCheck = isAdded() ? getKickrSerialCheck() : null;
                // A missing result leaves the check waiting for brake strength, since nothing else
                // supplies it here.
                if (spindownData != null && kickrSerialCheck != null) {
                    kickrSerialCheck.setInputBrakeStrength(spindownData.getBrakeStrength());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling before removing the listener means callbacks raised by the cancel may still
        // reach this fragment.
        KickrSerialCheck kickrSerialCheck = getKickrSerialCheck();
        if (kickrSerialCheck != null) {
            kickrSerialCheck.cancel();
            kickrSerialCheck.removeListener(mSerialCheckListener);
        }
    }

    //
    // PRIVATE
    //

    private @NonNull IKickrSerialRegistrationActivity getParent() {
        // Every accessor below goes through this cast, so each call reads the host's current
        // values rather than a copy held here.
        return (IKickrSerialRegistrationActivity) getActivityNonNull();
    }

    private @Nullable SensorConnection getSensorConnection() {
        return getParent().getSensorConnection();
    }

    private @Nullable String getSerialNumber() {
        return getParent().getSerialNumber();
    }

    private @Nullable ProductType getProductType() {
        return getParent().getProductType();
    }

    private void launchAdvancedSpindown() {
        getParent().launchAdvancedSpindown();
    }

    private void setSerialNumber(@NonNull String serial) {
        getParent().setSerialNumber(serial);
    }

    //
    // HELPERS
    //

    private @Nullable KickrSerialCheck getKickrSerialCheck() {
        SensorConnection sensorConnection = getSensorConnection();
        if (sensorConnection == null)
            return null;

        return (KickrSerialCheck) sensorConnection.getCurrentCapability(CapabilityType.KickrSerialCheck);
    }

    public static boolean isInvalidKICKRSerial(@NonNull String serial) {
        // Exact comparison against two fixed serials; any other string, including an empty one,
        // counts as valid.
        return serial.equals("94TR20967295") || serial.equals("94TRNR967295");
    }

    /**
     * Gatekeeper for leaving the screen, usable without an instance. With no connection or no
     * check, runIfConfirmed runs at once, and it also runs at once in any state other than the two
     * handled below.
     */
    public static void confirmSerialExit(@NonNull Context context, @Nullable SensorConnection sensorConnection,
            @NonNull final Runnable runIfConfirmed) {
        if (sensorConnection == null) {
            runIfConfirmed.run();
            return;
        }

        KickrSerialCheck kickrSerialCheck = (KickrSerialCheck)
                sensorConnection.getCurrentCapability(CapabilityType.KickrSerialCheck);

        if (kickrSerialCheck != null) {

            KickrSerialCheckState kickrSerialCheckState = kickrSerialCheck.getState();

            // During a reboot only a please-wait dialog is shown with no listener, so
            // runIfConfirmed never runs and the exit is blocked.
            if (kickrSerialCheckState == KickrSerialCheckState.REBOOTING) {
                // not done yet...
                UserRequest.confirm(context, 0,
                        null,
                        R.string.kickr_reg_helptext_plswait,
                        R.string.kickr_reg_dlg_cancel, null, null);
                return;
            } else if (kickrSerialCheckState == KickrSerialCheckState.ADV_SPINDOWN) {
                // not done yet...
                UserRequest.confirm(context, 0,
                        null,
                        R.string.kickr_reg_fact_spindown_desc,
                        R.string.kickr_reg_dlg_continue,
                        R.string.kickr_reg_dlg_cancel,
                        new ConfirmationListener() {
                            @Override
                            public void onConfirmation() {
                                runIfConfirmed.run();
                            }
                        });

                return;
            }
        }

        runIfConfirmed.run();
    }

    //
    // SHARED PREFS ACCESS
    //

    private static @Nullable SharedPreferences getPrefs(@NonNull Context context) {
        // One preferences file shared by all instances; values for different trainers stay apart
        // only through the serial prefix in each key.
        return context.getSharedPreferences("KickrSerialRegistrationFragment", Context.MODE_PRIVATE);
    }

    protected void setEmail(@NonNull String email) {
        SharedPreferences sharedPreferences = getPrefs(getActivityNonNull());
        // The key is the serial plus a suffix, for example "16TR20123456-email"; with no serial
        // the concatenation gives "null-email". apply() writes in the background, and later reads
        // see the new value at once.
        sharedPreferences.edit().putString(getSerialNumber() + "-email", email).apply();
    }

    protected void setFirstName(@NonNull String firstName) {
        SharedPreferences sharedPreferences = getPrefs(getActivityNonNull());
        sharedPreferences.edit().putString(getSerialNumber() + "-firstname", firstName).apply();
    }

    protected void setLastName(@NonNull String lastName) {
        SharedPreferences sharedPreferences = getPrefs(getActivityNonNull());
        sharedPreferences.edit().putString(getSerialNumber() + "-lastname", lastName).apply();
    }

    protected @NonNull String getEmail() {
        SharedPreferences sharedPreferences = getPrefs(getActivityNonNull());
        // An empty default means the getters return a non-null string, which refreshView depends
        // on when testing whether a field is filled.
        return sharedPreferences.getString(getSerialNumber() + "-email", "");
    }

    protected @NonNull String getFirstName() {
        SharedPreferences sharedPreferences = getPrefs(getActivityNonNull());
        // Reads the first name under the same serial-prefixed scheme, so changing the serial makes
        // previously entered values disappear from the screen.
        return sharedPreferences.getString(getSerialNumber() + "-firstname", "");
    }

    protected @NonNull String getLastName() {
        SharedPreferences sharedPreferences = getPrefs(getActivityNonNull());
        // Reads the last name under the same serial-prefixed scheme, returning an empty string
        // when nothing has been stored for the current serial.
        return sharedPreferences.getString(getSerialNumber() + "-lastname", "");
    }

}
