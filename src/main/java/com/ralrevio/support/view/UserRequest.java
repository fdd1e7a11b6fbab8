/*
 * Builds and shows modal AlertDialogs for messages, confirmations and single-value input (boolean,
 * date, number, text, password, picked number, list choice), and reports the outcome through small
 * listener interfaces or abstract listener classes. Each request method gets a titled
 * AlertDialog.Builder from builder, wraps any input widget and an optional message in
 * buildLayout's padded vertical layout, and attaches buttons whose clicks read the widget and call
 * the listener. Every request method except requestPicker shows its dialog through showSafe.
 * Text-like arguments are Objects that str turns into a CharSequence: a CharSequence passes
 * through, and an Integer is a string resource id where 0 means none. Callbacks run on later
 * clicks, after the request method has returned.
 */
package com.ralrevio.support.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.net.NetResult;
import com.ralrevio.support.R;

import java.util.Calendar;
import java.util.Collection;

/**
 * Useful AlertDialog wrappers to simplify the internals.
 */
public abstract class UserRequest {

    /**
     * Receives the checkbox state from requestBool, and only when the positive button is pressed.
     */
    public interface BoolListener {

        void onBool(boolean checked);

    }

    /**
     * Called by requestDate with the picked day, built from a fresh Calendar, so its time of day
     * is the time of the click.
     */
    public interface DateListener {

        void onDate(@NonNull TimeInstant timeInstant);

    }


    /**
     * Receives the parsed value from requestDouble; it is not called when the field text fails to
     * parse.
     */
    public interface DoubleListener {

        void onDouble(double value);

    }

    /**
     * Receives the parsed value from requestInt; it is not called when parsing, or the listener
     * itself, throws.
     */
    public interface IntListener {

        void onInt(int value);

    }


    /**
     * One row for the adapter-based requestOptions: a label, an optional icon given either as a
     * drawable resource id or as a bitmap, and an optional caller tag. When the row is drawn, an
     * id above 0 wins over the bitmap; the bitmap constructors set icon to 0 so the bitmap gets
     * used.
     */
    public static class Option {

        @DrawableRes
        private final int icon;

        private final Bitmap bitmap;

        /**
         * Either a CharSequence or an Integer string resource id, resolved on each getText call
         * through str; any other type makes getText throw AssertionError.
         */
        private final Object text;

        /**
         * Caller value kept only for getTag; the dialog code never reads it.
         */
        private final Object tag;

        public Option(@DrawableRes int icon, Object text, Object tag) {
            this.icon = icon;
            this.bitmap = null;
            this.text = text;
            this.tag = tag;
        }

        public Option(@DrawableRes int icon, Object text) {
            this.icon = icon;
            this.bitmap = null;
            this.text = text;
            this.tag = null;
        }

        public Option(Bitmap bitmap, Object text) {
            this.icon = 0;
            this.bitmap = bitmap;
            this.text = text;
            this.tag = null;
        }

        public Option(Bitmap bitmap, Object text, Object tag) {
            this.icon = 0;
            this.bitmap = bitmap;
            this.text = text;
            this.tag = tag;
        }

        /**
         * Compares icon, tag and text only, so two options that differ just in bitmap are equal;
         * hashCode folds the same three fields, keeping the two consistent.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Exact class check, so an instance of a subclass never equals a plain Option.
            if (getClass() != obj.getClass())
                return false;

            final Option other = (Option) obj;

            if (icon != other.icon)
                return false;

            if (tag == null) {
                if (other.tag != null)
                    return false;
            } else if (!tag.equals(other.tag))
                return false;

            if (text == null) {
                if (other.text != null)
                    return false;
            } else if (!text.equals(other.text))
                return false;

            return true;
        }

        @Nullable
        public Bitmap getBitmap() {
            return bitmap;
        }

        public int getIcon() {
            return icon;
        }

        @Nullable
        public Object getTag() {
            return tag;
        }

        @Nullable
        public CharSequence getText(@NonNull Context context) {
            // Resolved at bind time through str; null text or id 0 gives null, which leaves the
            // row blank.
            return UserRequest.str(context, text);
        }

        /**
         * A 31-multiplier fold with null as 0; for example icon 0 with null tag and text gives 1
         * -> 31 -> 961 -> 29791.
         */
        @Override
        public int hashCode() {
            int hash = 1;
            hash = (hash * 31) + icon;
            hash = (hash * 31) + ((tag == null) ? 0 : tag.hashCode());
            hash = (hash * 31) + ((text != null) ? text.hashCode() : 0);
            return hash;
        }

    }

    /**
     * Receives the zero-based index of the tapped row, in the order of the options array or
     * collection handed to requestOptions.
     */
    public interface OptionListener {

        void onOptionSelected(int which);

    }

    /**
     * Called on every checkbox toggle in requestOptionsMulti, not once at the end; which is the
     * row index and checked is that row's new state.
     */
    public interface OptionMultiListener {

        void onOptionSelected(int which, boolean checked);

    }

    /**
     * Abstract class, so getString and onDismiss have defaults. requestPicker calls getString once
     * for each value from min to max before the dialog is shown, to build the labels; overriding
     * it changes only what is displayed, never the int passed to onPicked.
     */
    public abstract static class PickerListener {

        protected abstract void onPicked(int result);

        @NonNull
        protected String getString(int value) {
            // Default label is the plain decimal number, e.g. 7 is shown as "7".
            return value + "";
        }

        /**
         * Runs whenever the picker dialog closes, including right after onPicked and on cancel.
         */
        protected void onDismiss() {
        }

    }

    /**
     * Only onConfirmation must be implemented. confirm calls the hook that matches the pressed
     * button, and because it registers onDismiss unconditionally, that hook also runs when the
     * dialog closes, after a button press or otherwise.
     */
    public abstract static class ConfirmationListener {

        protected void onNegative() {
        }

        protected void onNeutral() {
        }

        protected abstract void onConfirmation();

        protected void onDismiss() {
        }

    }

    /**
     * onCancel is reached only through requestText's cancel button; requestPassword wires its
     * cancel button to nothing, so there only onDismiss follows a cancel.
     */
    public abstract static class TextListener {

        protected abstract void onText(@NonNull String str);

        protected void onCancel() {
        }

        protected void onDismiss() {
        }

    }

    /**
     * The OK label is passed in the cancelTxt slot of the seven-argument confirm, with okTxt null,
     * so it appears as the negative button; with no listener the press only closes the dialog.
     */
    public static void alert(@NonNull Context context, int iconId, @Nullable Object title,
                             @Nullable Object msg) {
        confirm(context, iconId, title, msg, null, R.string.display_cfg_ok, null);
    }

    /**
     * Same routing with a caller label; a null or 0 okText resolves to null, so confirm adds no
     * button at all.
     */
    public static void alert(@NonNull Context context, int iconId, @Nullable Object title,
                             @Nullable Object msg, @Nullable Object okText) {
        confirm(context, iconId, title, msg, null, okText, null);
    }

    /**
     * Shows a fixed cloud-service error message for result types 1 through 7; any other type, 0
     * included, shows nothing.
     */
    public static void alertCloudResult(@NonNull Context context, @NonNull NetResult netResult) {

        int resultType = netResult.getResultType();

        String msg = null;

        switch (resultType) {
            case 1:
                msg = "You must be logged into Wahoo Cloud to use this feature";
                break;
            case 2:
                msg = "There was an unexpected URL error";
                break;
            case 3:
                msg = "There was an unexpected protocol error";
                break;
            case 4:
                msg = "There was an unexpected comms error";
                break;
            case 5:
                msg = "The server rejected the request";
                break;
            case 6:
                msg = "There was an unexpected formatting error";
                break;
            case 7:
                msg = "Communication error. Please check network settings and try again";
                break;
        }

        // Result types outside the switch leave msg null and return without any dialog.
        if (msg == null)
            return;

        // Icon 0 means no icon, because builder only sets ids above 0.
        alert(context, 0, "Wahoo Cloud", msg);
    }

    /**
     * Stacks an optional message TextView above the given views in a vertical LinearLayout with
     * 20dp padding on all sides. Views are added in argument order, so requestPassword gets the
     * field above the checkbox. Every view is stretched to full width with wrap-content height.
     */
    public static LinearLayout buildLayout(@NonNull Context context, @Nullable Object msg,
                                           @NonNull View... views) {

        CharSequence msgStr = str(context, msg);

        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 20dp in pixels, truncated by the int cast; on a density-2.0 screen this is 40 px, on
        // density 1.5 it is 30 px.
        final int margin = (int) (context.getResources().getDisplayMetrics().density * 20);
        layout.setPadding(margin, margin, margin, margin);

        if (msgStr != null) {
            TextView textView = UserRequest.buildTextView(context, msgStr);
            layout.addView(textView);
        }

        for (View view : views) {
            layout.addView(view);
            // These params replace the ones addView assigned, so each child is full width whatever
            // it carried before.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(layoutParams);
        }

        return layout;
    }

    /**
     * Always returns a view; a null or 0 msg just leaves it empty.
     */
    @NonNull
    public static TextView buildTextView(@NonNull Context context, @Nullable Object msg) {
        CharSequence msgStr = str(context, msg);
        TextView textView = new TextView(context);
        if (msgStr != null) {
            textView.setText(msgStr);
        }
        // Applies the platform's medium text style to the message line.
        textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        return textView;
    }

    /**
     * Shared starting point for every dialog: the icon is set only for ids above 0 and the title
     * only when str resolves to non-null, so 0 or null means no icon or no title.
     */
    @NonNull
    public static AlertDialog.Builder builder(@NonNull Context context, int iconId,
                                              @Nullable Object title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (iconId > 0)
            builder.setIcon(iconId);

        CharSequence titleStr = str(context, title);

        if (titleStr != null) {
            builder.setTitle(titleStr);
        }


        return builder;
    }

    /**
     * Standard OK/Cancel pair with no neutral button.
     */
    public static void confirm(@NonNull Context context, int iconId, @Nullable Object title,
                                             @Nullable Object msg,
                                             @Nullable final ConfirmationListener listener) {
        confirm(context, iconId, title, msg, R.string.display_cfg_ok, R.string.display_cfg_cancel,
                        listener);
    }

    /**
     * Passes null as the neutral label, so at most positive and negative buttons appear.
     */
    public static void confirm(@NonNull Context context, int iconId, @Nullable Object title,
                                             @Nullable Object msg, @Nullable Object okTxt,
                                             @Nullable Object cancelTxt,
                                             @Nullable final ConfirmationListener listener) {
        confirm(context, iconId, title, msg, okTxt, null, cancelTxt, listener);
    }

    /**
     * Each button is added only when its label resolves to non-null, so passing null or 0 for a
     * label removes that button. listener may be null, and every click and the dismissal then
     * simply close the dialog.
     */
    public static void confirm(@NonNull Context context, int iconId, @Nullable Object title,
                                             @Nullable Object msg, @Nullable Object okTxt,
                                             @Nullable Object neutralTxt, @Nullable Object cancelTxt,
                                             @Nullable final ConfirmationListener listener) {

        CharSequence okStr = str(context, okTxt);
        CharSequence neutralStr = str(context, neutralTxt);
        CharSequence cancelStr = str(context, cancelTxt);

        AlertDialog.Builder builder = builder(context, iconId, title);

        // A null message is skipped; any other value goes to ToString.fromCharSeqOrId rather than
        // str.
        if (msg != null)
            builder.setMessage(ToString.fromCharSeqOrId(context, msg));

        if (cancelStr != null)
            builder.setNegativeButton(cancelStr, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null)
                        listener.onNegative();
                }
            });

        if (neutralStr != null)
            builder.setNeutralButton(neutralStr, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null)
                        listener.onNeutral();
                }
            });

        if (okStr != null)
            builder.setPositiveButton(okStr, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null)
                        listener.onConfirmation();
                }
            });

        // Registered whatever buttons exist, so onDismiss also runs after a button click and on
        // back press or outside touch.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null)
                    listener.onDismiss();
            }
        });

        // False because there is no text field needing the keyboard.
        showSafe(builder, false);
    }

    public static boolean isValidEmail(@NonNull String email) {
        if (TextUtils.isEmpty(email))
            return false;
        email = email.trim();
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void requestBool(@NonNull Context context, int iconId, @Nullable Object title,
                                                 @Nullable Object msg, boolean checked,
                                                 @NonNull final BoolListener listener) {

        AlertDialog.Builder builder = builder(context, iconId, title);

        final CheckBox checkbox = new CheckBox(context);
        checkbox.setChecked(checked);
        // Focus goes to the checkbox so that it, not a button, starts focused.
        checkbox.requestFocus();

        builder.setView(buildLayout(context, msg, checkbox));

        String cancelText = context.getString(R.string.display_cfg_cancel);
        String okText = context.getString(R.string.display_cfg_ok);

        // A null click listener: cancel only closes the dialog and BoolListener hears nothing.
        builder.setNegativeButton(cancelText, null);

        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Read at click time, so any number of toggles before OK produce one call with the
                // final state.
                boolean checked = checkbox.isChecked();
                listener.onBool(checked);
            }
        });

        showSafe(builder, true);
    }

    public static void requestDate(@NonNull Context context, int iconId,
                                                 boolean allowFutureDates, @Nullable Object title,
                                                 @Nullable Object msg,
                                                 @Nullable TimeInstant initial,
                                                 @NonNull final DateListener listener) {

        AlertDialog.Builder builder = builder(context, iconId, title);

        final DatePicker datePicker = new DatePicker(context);

        datePicker.setCalendarViewShown(false);
        datePicker.setSpinnersShown(true);

        if (!allowFutureDates) {
            // Disallow dates after now unless future dates are allowed
            datePicker.setMaxDate(TimeInstant.nowMs());
        }

        Calendar calendar;

        // Uses the given instant, or the current day when initial is null; only year, month and
        // day reach the picker.
        if (initial != null) {
            calendar = initial.asCalandar();
        } else {
            calendar = Calendar.getInstance();
        }

        // Calendar.MONTH is zero-based, as is DatePicker's month argument, so no offset is needed.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE));

        builder.setView(buildLayout(context, msg, datePicker));

        String cancelText = context.getString(R.string.display_cfg_cancel);
        String okText = context.getString(R.string.display_cfg_ok);

        builder.setNegativeButton(cancelText, null);

        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Starts from the current time and overwrites only year, month and day, so hour,
                // minute, second and millisecond stay at the click time, e.g. a past day picked at
                // 14:05 becomes that day at 14:05.
                Calendar calendar = Calendar.getInstance();
                calendar.set(datePicker.getYear(), datePicker.getMonth(),
                                datePicker.getDayOfMonth());
                TimeInstant timeInstant = TimeInstant.fromCalendar(calendar);
                listener.onDate(timeInstant);
            }
        });

        showSafe(builder, false);
    }

    public static void requestDouble(@NonNull Context context, int iconId, @Nullable Object title,
                                                   @Nullable Object msg, @Nullable Double initial,
                                                   @Nullable Object hint,
                                                   @NonNull final DoubleListener listener) {
        AlertDialog.Builder builder = builder(context, iconId, title);

        // Double.toString is used, so an initial 5 shows as "5.0"; null leaves the field empty so
        // the hint shows.
        String initialStr = (initial != null) ? initial.toString() : null;
        final EditText editText = buildEditText(context, initialStr, hint,
                        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        builder.setView(buildLayout(context, msg, editText));

        String cancelText = context.getString(R.string.display_cfg_cancel);
        String okText = context.getString(R.string.display_cfg_ok);

        builder.setNegativeButton(cancelText, null);

        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A parse failure, including an empty field, is logged and dropped; the dialog
                // still closes and the listener is not called.
                try {
                    String str = editText.getText().toString();
                    Double value = Double.parseDouble(str);
                    listener.onDouble(value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });

        showSafe(builder, true);
    }

    public static void requestInt(@NonNull Context context, int iconId, @Nullable Object title,
                                                @Nullable Object msg, @Nullable Integer initial,
                                                @Nullable Object hint,
                                                @NonNull final IntListener listener) {

        AlertDialog.Builder builder = builder(context, iconId, title);

        // Integer.toString gives plain digits, e.g. 42 as "42"; null leaves the field empty.
        String initialStr = (initial != null) ? initial.toString() : null;
        final EditText editText = buildEditText(context, initialStr, hint, InputType.TYPE_CLASS_NUMBER);

        // Both text alignment and gravity are set so the digits are centered in the field.
        editText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        editText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        View layout = buildLayout(context, msg, editText);
        builder.setView(layout);

        String cancelText = context.getString(R.string.display_cfg_cancel);
        String okText = context.getString(R.string.display_cfg_ok);

        builder.setNegativeButton(cancelText, null);

        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any exception is swallowed: a parse failure such as an empty field or a value
                // beyond int range like "3000000000", and anything the listener itself throws; in
                // each case the dialog closes and nothing is reported.
                try {
                    String str = editText.getText().toString();
                    int value = Integer.parseInt(str);
                    listener.onInt(value);
                } catch (Exception e) {
                }
            }
        });

        showSafe(builder, true);
    }

    /**
     * toArray keeps the collection's iteration order, so the index the listener receives follows
     * that order.
     */
    public static void requestOptions(@NonNull Context context, @DrawableRes int iconId,
                                      @Nullable Object title, @NonNull Collection<Option> options,
                                      @NonNull OptionListener listener) {
        requestOptions(context, iconId, title, options
                        .toArray(new Option[options.size()]), listener);
    }

    /**
     * Rows show each Option's resolved text with its icon on the left; a tap reports only the row
     * index, not the Option, and closes the dialog.
     */
    public static void requestOptions(@NonNull final Context context, @DrawableRes int iconId,
                                      @Nullable Object title, @NonNull Option[] options,
                                      @NonNull final OptionListener listener) {
        AlertDialog.Builder builder = builder(context, iconId, title);

        ListAdapter layoutAdapter = new ArrayAdapter<Option>(context,
                        android.R.layout.simple_list_item_1, options) {

            @Override
            @NonNull
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {

                // super.getView inflates or reuses the simple list row and fills text1 from the
                // Option's toString, which the next lines overwrite with the resolved text.
                View view = super.getView(position, convertView, parent);

                TextView tv = (TextView) view.findViewById(android.R.id.text1);

                Option option = getItem(position);

                tv.setText(option.getText(context));

                final int iconId = option.getIcon();
                // Raw pixels, since setCompoundDrawablePadding takes pixels, not dp.
                final int padding = 20;

                final Bitmap bitmap = option.getBitmap();

                // Resource id first when above 0, then the bitmap, otherwise no drawable. The
                // clearing branch matters because list rows are recycled and a reused view could
                // still carry an earlier row's icon.
                if (iconId > 0) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
                    tv.setCompoundDrawablePadding(padding);
                } else if (bitmap != null) {
                    // A new BitmapDrawable is created on every bind, wrapping the Option's bitmap.
                    Drawable d = new BitmapDrawable(context.getResources(), bitmap);

                    tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                    tv.setCompoundDrawablePadding(padding);
                } else {
                    tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }

                return view;
            }
        };

        DialogInterface.OnClickListener optionsListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onOptionSelected(which);
                // Dismissed after the listener returns, so the listener runs while the dialog is
                // still on screen.
                dialog.dismiss();
            }
        };

        builder.setAdapter(layoutAdapter, optionsListener);

        // A literal label here, where the plain-label variant uses the R.string.Cancel resource.
        builder.setNegativeButton("Cancel", null);

        showSafe(builder, false);
    }

    /**
     * Plain-label variant: each entry goes through ToString.fromCharSeqOrId and is shown as a text
     * row; a tap reports its index and closes the dialog.
     */
    public static void requestOptions(@NonNull Context context, int iconId, @Nullable Object title,
                                                     @NonNull Object[] options,
                                                     @NonNull final OptionListener listener) {

        AlertDialog.Builder builder = builder(context, iconId, title);

        CharSequence[] optionsArray = new CharSequence[options.length];

        for (int i = 0; i < options.length; i++)
            optionsArray[i] = ToString.fromCharSeqOrId(context, options[i]);

        builder.setItems(optionsArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onOptionSelected(which);
                dialog.dismiss();
            }

        });

        builder.setNegativeButton(R.string.Cancel, null);

        showSafe(builder, false);
    }

    /**
     * initialValues gives each row's starting check state and should match options in length;
     * toggles are reported at once through the listener, and the Done button only closes.
     */
    public static void requestOptionsMulti(@NonNull Context context, int iconId,
                                           @Nullable Object title, @NonNull Object[] options,
                                           @NonNull boolean[] initialValues,
                                           @NonNull final OptionMultiListener listener) {

        AlertDialog.Builder builder = builder(context, iconId, title);

        CharSequence[] optionsArray = new CharSequence[options.length];

        for (int i = 0; i < options.length; i++)
            optionsArray[i] = ToString.fromCharSeqOrId(context, options[i]);

        builder.setMultiChoiceItems(optionsArray, initialValues,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which,
                                                boolean isChecked) {
                                listener.onOptionSelected(which, isChecked);
                            }

                        });

        builder.setNegativeButton(R.string.Done, null);

        showSafe(builder, false);
    }

    /**
     * Like requestText with a masked field and a checkbox that unmasks it. okTxt and cancelTxt
     * fall back to the standard OK and Cancel resources only when null.
     */
    public static void requestPassword(@NonNull Context context, int iconId, @Nullable Object title,
                                                     @Nullable Object msg, @Nullable Object text,
                                                     @Nullable Object hint, @Nullable Object okTxt,
                                                     @Nullable Object cancelTxt,
                                                     @NonNull final TextListener listener) {
        AlertDialog.Builder builder = builder(context, iconId, title);

        final EditText editText = buildEditText(context, text, hint,
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        CheckBox checkbox = buildCheckBox(context,
                        context.getString(R.string.display_dlg_show_password), false);
        checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggle password visibility while keeping the current selection
                int start = editText.getSelectionStart();
                int end = editText.getSelectionEnd();
                if (isChecked) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                editText.setSelection(start, end);
            }

        });

        View layout = buildLayout(context, msg, editText, checkbox);
        builder.setView(layout);
        if (okTxt == null) {
            okTxt = R.string.display_cfg_ok;
        }
        if (cancelTxt == null) {
            cancelTxt = R.string.display_cfg_cancel;
        }

        // No click listener on cancel, so TextListener.onCancel is never called here; only
        // onDismiss follows.
        builder.setNegativeButton(str(context, cancelTxt), null);

        builder.setPositiveButton(str(context, okTxt), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The field text is passed untrimmed; an empty field yields an empty string.
                listener.onText(editText.getText().toString());
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onDismiss();
            }
        });

        showSafe(builder, true);
    }

    /**
     * Rejects min greater than max before any view is built, e.g. min 9, max 3 throws "min=9
     * max=3". init is passed straight to NumberPicker.setValue.
     */
    public static void requestPicker(@NonNull Context context, int iconId, @Nullable Object title,
                    @Nullable Object msg, int init, int min, int max,
                    @NonNull final PickerListener listener) {
        if (min > max) {
            throw new IllegalArgumentException("min=" + min + " max=" + max);
        }

        AlertDialog.Builder builder = builder(context, iconId, title);

        final NumberPicker np = new NumberPicker(context);

        np.setMinValue(min);
        np.setMaxValue(max);
        // One label per value, both ends inclusive; e.g. min 5, max 8 gives 4 labels for 5, 6, 7
        // and 8 at indices 0 to 3.
        String[] displayedValues = new String[max - min + 1];
        for (int i = min; i <= max; i++) {
            displayedValues[i - min] = listener.getString(i);
        }
        np.setDisplayedValues(displayedValues);
        np.setValue(init);
        // No wrap-around, so scrolling stops at min and max.
        np.setWrapSelectorWheel(false);

        View layout = buildLayout(context, msg, np);
        builder.setView(layout);

        String cancelText = context.getString(R.string.display_cfg_cancel);
        String okText = context.getString(R.string.display_cfg_ok);

        builder.setNegativeButton(cancelText, null);

        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // getValue returns the number within min..max, not the label index or label text.
                listener.onPicked(np.getValue());
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onDismiss();
            }
        });

        // Shown directly rather than through showSafe, so an exception while showing reaches the
        // caller, and the soft input mode is left at its default.
        builder.create().show();
    }

    public static void requestText(@NonNull Context context, int iconId, @Nullable Object title,
                                                 @Nullable Object msg, @Nullable Object text,
                                                 @Nullable Object hint,
                                                 @NonNull final TextListener listener) {
        // inputType 0 keeps EditText's default input type, because buildEditText applies only
        // values above 0.
        requestText(context, iconId, title, msg, text, hint, 0, listener);
    }

    public static void requestText(@NonNull Context context, int iconId, @Nullable Object title,
                                                 @Nullable Object msg, @Nullable Object text,
                                                 @Nullable Object hint, int inputType,
                                                 @NonNull final TextListener listener) {

        AlertDialog.Builder builder = builder(context, iconId, title);
        final EditText editText = buildEditText(context, text, hint, inputType);
        View layout = buildLayout(context, msg, editText);
        builder.setView(layout);

        String cancelText = context.getString(R.string.display_cfg_cancel);
        String okText = context.getString(R.string.display_cfg_ok);

        // Cancel calls onCancel and then dismisses, so the listener sees onCancel followed by
        // onDismiss.
        builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                listener.onCancel();
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The raw text is reported, untrimmed; an empty field gives an empty string, not a
                // cancel.
                String result = editText.getText().toString();
                listener.onText(result);
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onDismiss();
            }
        });

        showSafe(builder, true);
    }

    /**
     * Unlike alert, the OK resource is used directly as the negative button label, with no
     * listener and no dismiss hook.
     */
    public static void showMessage(@NonNull Context context, int iconId, @Nullable Object title,
                                                 @Nullable Object msg) {

        AlertDialog.Builder builder = builder(context, iconId, title);

        if (msg != null)
            builder.setMessage(ToString.fromCharSeqOrId(context, msg));

        builder.setNegativeButton(R.string.display_cfg_ok, null);

        showSafe(builder, false);
    }

    /**
     * A null checked counts as unchecked; a null or 0 label leaves the checkbox without text.
     */
    @NonNull
    private static CheckBox buildCheckBox(@NonNull Context context, @Nullable Object text,
                                                        @Nullable Boolean checked) {
        CheckBox checkbox = new CheckBox(context);

        CharSequence textStr = str(context, text);

        if (textStr != null)
            checkbox.setText(textStr);

        checkbox.setChecked(checked == null ? false : checked);

        return checkbox;
    }

    /**
     * Creates the field with optional prefilled text and hint, applies inputType only above 0, and
     * about 100 ms later selects all text and takes focus, so typing replaces any initial value.
     */
    @NonNull
    private static EditText buildEditText(@NonNull Context context, @Nullable Object text,
                    @Nullable Object hint, int inputType) {
        final EditText editText = new EditText(context);

        CharSequence textStr = str(context, text);

        if (textStr != null)
            editText.setText(textStr);

        CharSequence hintStr = str(context, hint);

        if (hintStr != null)
            editText.setHint(hintStr);

        if (inputType > 0)
            editText.setInputType(inputType);

        // Exceptions at that point are ignored, so a field that is no longer usable is skipped.
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    editText.selectAll();
                    editText.requestFocus();
                } catch (Exception e) {
                }
            }
        };

        // new Handler() binds to the calling thread's looper, so every dialog with a text field
        // must be requested from a thread that has one, normally the UI thread.
        new Handler().postDelayed(runnable, 100);

        return editText;
    }

    // Returns false if the dialog could not be shown
    private static boolean showSafe(@NonNull AlertDialog.Builder builder,
                                                  boolean softInputAdjust) {
        // Any exception from create or show is logged and turned into false; the callers in this
        // class ignore the result.
        try {
            AlertDialog dlg = builder.create();

            dlg.show();

            // With true the soft keyboard is kept visible; requestBool, requestDouble, requestInt,
            // requestPassword and requestText pass true.
            if (softInputAdjust)
                dlg.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Accepts a CharSequence or a string resource id (0 meaning none)
    @Nullable
    private static CharSequence str(@NonNull Context context, @Nullable Object obj) {
        if (obj == null) {
            return null;
        }

        if (obj instanceof CharSequence) {
            return (CharSequence) obj;
        } else if (obj instanceof Integer) {
            int id = (int) obj;
            if (id == 0) {
                return null;
            }
            return context.getString(id);
        }

        // Any other type, e.g. a Long or a boxed Double, throws AssertionError instead of being
        // converted, so ids must be passed as Integer.
        throw new AssertionError("Invalid type " + obj + " " + obj.getClass().getSimpleName());
    }

}
