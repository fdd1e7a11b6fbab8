/*
 * Holds the action text assigned to each of six touch inputs, five hardware buttons plus the
 * screen, and converts it to and from JSON and to a one-byte action code. Each input has its own
 * String field. getButtonFunction and setButtonFunction route a DisplayButtonPosition code to that
 * field, and getCode turns the field's text into 0x01 for page left, 0x02 for page right, or 0x00
 * for anything else. fromJson accepts either an object keyed by the KEY_ names or an array of
 * key/action pairs. toJson writes only the object form.
 */
package com.ralrevio.common.display;

import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayButtonCfg {

    // Keys / buttons that are supported ...
    private static final String KEY_NORTH_EAST_TOUCHED = "buttonNorthEastTouched";
    private static final String KEY_NORTH_WEST_TOUCHED = "buttonNorthWestTouched";
    private static final String KEY_SOUTH_EAST_TOUCHED = "buttonSouthEastTouched";
    private static final String KEY_SOUTH_WEST_TOUCHED = "buttonSouthWestTouched";
    private static final String KEY_FRONT_TOUCHED = "buttonFrontTouched";
    private static final String KEY_SCREEN_TOUCHED = "buttonScreenTouched"; // Not a hardware button

    // Actions that are supported ...
    private static final String HW_PAGE_LEFT = "hardwarepageleft";
    private static final String HW_PAGE_RIGHT = "hardwarepageright";

    private static final String TAG = "DisplayButtonCfg";
    private static final Logger L = new Logger(TAG);

    /**
     * Fields start null, meaning no action. clearButtons sets them to empty strings instead, and
     * getCode treats both cases the same, returning 0x00.
     */
    private String buttonNorthEastTouched;
    private String buttonNorthWestTouched;
    private String buttonSouthEastTouched;
    private String buttonSouthWestTouched;
    private String buttonFrontTouched;
    private String buttonScreenTouched; // Not a hardware button

    /**
     * Returns the stored text unchanged, possibly null. A code outside the six constants,
     * including a combination of bits, throws AssertionError.
     */
    @Nullable
    public String getButtonFunction(@DisplayButtonPosition.DisplayButtonPositionEnum int button) {
        switch (button) {
            case DisplayButtonPosition.FRONT:       return buttonFrontTouched;
            case DisplayButtonPosition.NORTH_EAST:  return buttonNorthEastTouched;
            case DisplayButtonPosition.NORTH_WEST:  return buttonNorthWestTouched;
            case DisplayButtonPosition.SOUTH_EAST:  return buttonSouthEastTouched;
            case DisplayButtonPosition.SOUTH_WEST:  return buttonSouthWestTouched;
            case DisplayButtonPosition.SCREEN:      return buttonScreenTouched;
        }
        throw new AssertionError("Unexpected enum constant " + button);
    }

    public byte getCode(@DisplayButtonPosition.DisplayButtonPositionEnum int button) {
        String buttonFunction = getButtonFunction(button);
        if (buttonFunction != null) {
            // Case and surrounding whitespace are ignored, so " HardwarePageLeft " gives 0x01. Any
            // other text, an empty string or null gives 0x00.
            final String action = buttonFunction.toLowerCase(Locale.US).trim();
            if (action.equals(HW_PAGE_LEFT)) {
                return 0x01;
            } else if (action.equals(HW_PAGE_RIGHT)) {
                return 0x02;
            }
        }
        return 0x00;
    }

    /**
     * Null is accepted and clears the action. An unknown code throws AssertionError without
     * changing any field.
     */
    public void setButtonFunction(@DisplayButtonPosition.DisplayButtonPositionEnum int button, @Nullable String buttonFunction) {
        switch (button) {
            case DisplayButtonPosition.FRONT:       buttonFrontTouched = buttonFunction; return;
            case DisplayButtonPosition.NORTH_EAST:  buttonNorthEastTouched = buttonFunction; return;
            case DisplayButtonPosition.NORTH_WEST:  buttonNorthWestTouched = buttonFunction; return;
            case DisplayButtonPosition.SOUTH_EAST:  buttonSouthEastTouched = buttonFunction; return;
            case DisplayButtonPosition.SOUTH_WEST:  buttonSouthWestTouched = buttonFunction; return;
            case DisplayButtonPosition.SCREEN:      buttonScreenTouched = buttonFunction; return;
        }
        throw new AssertionError("Unexpected enum constant " + button);
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            // Android's JSONObject.put removes the key when the value is null, so unset buttons
            // are left out of the output rather than written as null.
            json.put(KEY_NORTH_EAST_TOUCHED, buttonNorthEastTouched);
            json.put(KEY_NORTH_WEST_TOUCHED, buttonNorthWestTouched);
            json.put(KEY_SOUTH_EAST_TOUCHED, buttonSouthEastTouched);
            json.put(KEY_SOUTH_WEST_TOUCHED, buttonSouthWestTouched);
            json.put(KEY_FRONT_TOUCHED, buttonFrontTouched);
            json.put(KEY_SCREEN_TOUCHED, buttonScreenTouched);
            return json;
        } catch (JSONException e) {
            L.e("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a new configuration, or null if parsing fails. Any button not mentioned in the input
     * keeps its null default. Any other input type, including a String holding JSON text, raises a
     * JSONException that ends in the null return.
     */
    public static DisplayButtonCfg fromJson(Object data) {
        try {
            DisplayButtonCfg buttonCfg = new DisplayButtonCfg();
            if (data instanceof JSONObject) {
                JSONObject json = (JSONObject) data;
                // Keys are matched exactly, case included, and an absent key leaves its field
                // untouched.
                if (json.has(KEY_NORTH_EAST_TOUCHED)) {
                    buttonCfg.buttonNorthEastTouched = json.getString(KEY_NORTH_EAST_TOUCHED);
                }
                if (json.has(KEY_NORTH_WEST_TOUCHED)) {
                    buttonCfg.buttonNorthWestTouched = json.getString(KEY_NORTH_WEST_TOUCHED);
                }
                if (json.has(KEY_SOUTH_EAST_TOUCHED)) {
                    buttonCfg.buttonSouthEastTouched = json.getString(KEY_SOUTH_EAST_TOUCHED);
                }
                if (json.has(KEY_SOUTH_WEST_TOUCHED)) {
                    buttonCfg.buttonSouthWestTouched = json.getString(KEY_SOUTH_WEST_TOUCHED);
                }
                if (json.has(KEY_FRONT_TOUCHED)) {
                    buttonCfg.buttonFrontTouched = json.getString(KEY_FRONT_TOUCHED);
                }
                if (json.has(KEY_SCREEN_TOUCHED)) {
                    buttonCfg.buttonScreenTouched = json.getString(KEY_SCREEN_TOUCHED);
                }
            } else if (data instanceof JSONArray) {
                JSONArray json = (JSONArray) data;
                int size = json.length();
                for (int i = 0; i < size; ++i) {
                    // Each element must be an object. A non-object element throws and aborts the
                    // whole parse, discarding the entries already read.
                    final JSONObject jsonAction = json.getJSONObject(i);
                    // Entries lacking either field are skipped silently. For a repeated key the
                    // later entry wins: two front entries with "a" then "b" leave "b".
                    if (jsonAction.has("key") && jsonAction.has("action")) {
                        final String key = jsonAction.getString("key");
                        final String action = jsonAction.getString("action");
                        if (key.equals(KEY_NORTH_EAST_TOUCHED)) {
                            buttonCfg.buttonNorthEastTouched = action;
                        } else if (key.equals(KEY_NORTH_WEST_TOUCHED)) {
                            buttonCfg.buttonNorthWestTouched = action;
                        } else if (key.equals(KEY_SOUTH_EAST_TOUCHED)) {
                            buttonCfg.buttonSouthEastTouched = action;
                        } else if (key.equals(KEY_SOUTH_WEST_TOUCHED)) {
                            buttonCfg.buttonSouthWestTouched = action;
                        } else if (key.equals(KEY_FRONT_TOUCHED)) {
                            buttonCfg.buttonFrontTouched = action;
                        } else if (key.equals(KEY_SCREEN_TOUCHED)) {
                            buttonCfg.buttonScreenTouched = action;
                        } else {
                            // Unknown keys are logged and skipped, and do not end the parse.
                            L.e("fromJson unrecognized button key", key);
                        }
                    }
                }
            } else {
                throw new JSONException("Unexpected DisplayButtonCfg json data " + data.getClass().getSimpleName());
            }
            return buttonCfg;
        } catch (JSONException e) {
            L.e("fromJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses empty strings rather than null, so a later toJson writes every key with an empty value
     * instead of leaving it out.
     */
    public void clearButtons() {
        L.i("clearButtons");
        buttonNorthEastTouched = "";
        buttonNorthWestTouched = "";
        buttonSouthEastTouched = "";
        buttonSouthWestTouched = "";
        buttonScreenTouched = "";
        buttonFrontTouched = "";
    }
}
