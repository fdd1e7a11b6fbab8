/*
 * Shows a choice dialog listing the button functions a user may assign. It reports the chosen
 * function to a Listener, or null for the optional unassign entry. Options are built in enum order
 * and filtered for hardware entries and platform level. The callback captures the same list, so
 * the selected index maps back to its function through the option's tag.
 */
package com.ralrevio.support.rflkt;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.ralrevio.support.R;
import com.ralrevio.support.view.UserRequest;

import java.util.ArrayList;
import java.util.List;

class DisplayButtonFunctionDlg {

    public interface Listener { void onSelect(DisplayButtonFunction function); }

    /**
     * showDialog so user can select a BTN function.
     *
     * @param allowUnassign     Show "Unassigned" option?
     */
    public static void requestDisplayButtonFunction(@NonNull Context context,
                                                    @NonNull DisplayCfgType type,
                                                    boolean allowUnassign,
                                                    @NonNull final Listener listener) {

        final DisplayButtonFunction[] functions = DisplayButtonFunction.values();
        final List<UserRequest.Option> options = new ArrayList<>();

        for (DisplayButtonFunction function : functions) {
            // Hardware functions are never offered. The two song functions are left out below
            // KitKat, and the empty branches drop them from the list.
            if (function.isHardware()) {
            } else if (((function == DisplayButtonFunction.PLAY_PAUSE_SONG) || (function == DisplayButtonFunction.SKIP_SONG)) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)) {
            } else {
                options.add(new UserRequest.Option(DisplayValueResourceMapper.toIcon(function), DisplayValueResourceMapper.toString(context, function, type), function));
            }
        }
        if (allowUnassign) {
            // The unassign entry is added last with a null tag. Choosing it makes the cast below
            // yield null, and the listener receives null.
            options.add(new UserRequest.Option(R.drawable.ic_action_remove, context.getString(R.string.display_dlg_select_button_unassign), null));
        }

        UserRequest.requestOptions(context,
                0,
                R.string.display_dlg_select_button_title,
                options, new UserRequest.OptionListener() {

                    @Override
                    public void onOptionSelected(int index) {
                        // The index is a position in options, which matches the order the entries
                        // were added above.
                        UserRequest.Option option = options.get(index);

                        DisplayButtonFunction function = (DisplayButtonFunction) option.getTag();

                        listener.onSelect(function);
                    }
                });
    }

}
