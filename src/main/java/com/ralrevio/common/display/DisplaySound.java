/*
 * Holds a sound as a text string, reads and writes it through JSON, and packs it into a
 * length-prefixed binary record. populateFromJson or fromJson fill value, and toJson writes it
 * back under the same "value" key. binaryRepresentationForVersion calls tones() to parse value
 * into frequency and duration pairs, then writes them after the source and binary key. tones()
 * chooses between a comma-separated format and an older flat space-separated one, and both turn
 * any number they cannot parse into 0.
 */
package com.ralrevio.common.display;

import android.support.annotation.NonNull;
import android.util.Pair;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplaySound extends DisplayObject {
    private static final String TAG = DisplaySound.class.getSimpleName();
    private static final Logger L = new Logger(TAG);

    /**
     * Raw tone text, either "freq duration, freq duration" or "freq duration freq duration". It
     * stays null until a populate call runs, and tones() dereferences it, so encoding needs
     * populateFromJson or fromJson first.
     */
    private String value;

    @Override
    public byte[] binaryRepresentationForVersion(int version) throws Exception {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        final ByteArrayOutputStream payload = new ByteArrayOutputStream();

        List<Pair<Integer, Integer>> tones = tones();

        final int numTones = tones.size();

        // Payload order is source, binary key, tone count, then a frequency and a duration for
        // each tone, each number passed through Encode.uint16_LE.
        payload.write(getSource());
        payload.write(getBinaryKey());
        payload.write(Encode.uint16_LE(numTones));

        for (Pair<Integer, Integer> tone : tones) {
            int freq = tone.first;
            int duration = tone.second;

            payload.write(Encode.uint16_LE(freq));
            payload.write(Encode.uint16_LE(duration));
        }

        // binary type of a sound object
        data.write(8);

        // The payload is buffered on its own so its length is known before it is written after the
        // type byte 8.
        byte[] bytes = payload.toByteArray();

        data.write(Encode.uint16_LE(bytes.length));
        data.write(bytes);

        return data.toByteArray();
    }

    @Override
    public void populateFromJson(@NonNull JSONObject json) {
        super.populateFromJson(json);
        value = json.optString("value", "");
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = super.toJson();
            json.put("value", value);
            return json;
        } catch (JSONException e) {
            L.e("toJson" + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "DisplaySound [value=" + value + ", getBinaryKey()=" + getBinaryKey() + ", getKey()=" + getKey() + "]";
    }

    /**
     * Sets the same fields as populateFromJson and is private, for fromJson. It calls
     * super.populateFromJson directly, so a subclass override of populateFromJson is not reached
     * through this path.
     */
    private void populateWithJson(JSONObject json) {
        super.populateFromJson(json);
        value = json.optString("value", "");
    }

    private List<Pair<Integer, Integer>> tones() {
        // With no comma the older flat format is used, so "" and a single pair such as "440 200"
        // both go to tonesOld.
        if (!value.contains(",")) {
            L.d("tones need to use tonesOld");
            return tonesOld();
        }

        L.d("tones using new method");
        List<Pair<Integer, Integer>> tones = new ArrayList<>();

        // "/s" is a regex matching a slash then s, so each "/s" token becomes "0" before parsing.
        String str = value.replaceAll("/s", "0").trim();

        String[] fields = str.split(",");
        for (String field : fields) {
            field = field.trim();
            String[] fields2 = field.split(" ");
            // Only fields with exactly two single-space-separated parts are kept. "440  200"
            // splits into three parts with an empty middle, and "440" gives one part, so both are
            // dropped without logging.
            if (fields2.length == 2) {
                String freq = fields2[0];
                String duration = fields2[1];

                // A token the note lookup maps to 0 is retried as a plain integer, so a numeric
                // frequency still works; if that also fails it stays 0.
                int f = (int) DisplaySoundNote.getFreq(DisplaySoundNote.fromString(freq));
                if (f == 0) {
                    try {
                        f = Integer.valueOf(freq);
                    } catch (Exception e) {
                        // leave as 0
                    }
                }

                int d = 0;
                try {
                    d = Integer.valueOf(duration);
                } catch (Exception e) {
                    // leave as 0
                }

                tones.add(new Pair<>(f, d));
            }
        }

        return tones;
    }

    private List<Pair<Integer, Integer>> tonesOld() {
        List<Pair<Integer, Integer>> tones = new ArrayList<>();

        String str = value.replaceAll("/s", "0");
        String[] fields = str.split(" ");
        // An odd token count logs an error and returns an empty list. "" splits to one empty token
        // and ends up here, and because nothing is trimmed a leading space adds an empty first
        // token.
        if (fields.length % 2 == 0) {
            for (int ii = 0; ii < fields.length; ii += 2) {
                String freq = fields[ii];
                String duration = fields[ii + 1];

                int f = (int) DisplaySoundNote.getFreq(DisplaySoundNote.fromString(freq));
                if (f == 0) {
                    try {
                        f = Integer.valueOf(freq);
                    } catch (Exception e) {
                        // leave as 0
                    }
                }

                int d = 0;
                try {
                    d = Integer.valueOf(duration);
                } catch (Exception e) {
                    // leave as 0
                }

                tones.add(new Pair<>(f, d));
            }
        } else {
            L.e("tonesOld error decoding tones");
        }
        return tones;
    }

    public static DisplaySound fromJson(JSONObject json) {
        DisplaySound rv = new DisplaySound();
        rv.populateWithJson(json);
        return rv;
    }

}
