/*
 * Parses a note name with optional sharp or flat and an octave 0 to 9 into a semitone count from
 * C0, and turns that count into a frequency in equal temperament.
 */
package com.ralrevio.common.display;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A musical note in scientific pitch notation, such as "C5", "F#4" or "Bb3" (A4 = 440 Hz).
 */
public class DisplaySoundNote {

    /**
     * Each letter's index in this string is its semitone offset within the octave: C 0, D 2, E 4,
     * F 5, G 7, A 9, B 11; spaces pad the black keys.
     */
    private static final String NAMES = "C D EF G A B";

    /**
     * Semitones from C0.
     */
    private final int semitone;

    private DisplaySoundNote(int semitone) {
        this.semitone = semitone;
    }

    @Override
    public String toString() {
        return "DisplaySoundNote [" + semitone + "]";
    }

    /**
     * Parses a note such as "C5", "C#5", "Db5". Returns null for anything else.
     */
    @Nullable
    public static DisplaySoundNote fromString(@Nullable String str) {
        if (str == null || str.length() < 2)
            return null;

        final int letter = NAMES.indexOf(Character.toUpperCase(str.charAt(0)));
        // A leading space would match a padding position in NAMES, so it is rejected here.
        if (letter < 0 || str.charAt(0) == ' ')
            return null;

        int pos = 1;
        int accidental = 0;
        if (str.charAt(pos) == '#') {
            accidental = 1;
            pos++;
        } else if (str.charAt(pos) == 'b') {
            accidental = -1;
            pos++;
        }

        final int octave;
        try {
            octave = Integer.parseInt(str.substring(pos));
        } catch (NumberFormatException e) {
            return null;
        }
        if (octave < 0 || octave > 9)
            return null;

        // F#4 gives 4*12 + 5 + 1 = 54 semitones; C5 gives 60, three above A4, which getFreq turns
        // into 440 * 2^(3/12), about 523.25 Hz.
        return new DisplaySoundNote(octave * 12 + letter + accidental);
    }

    /**
     * Frequency in Hz, or 0 for a null note.
     */
    public static double getFreq(@Nullable DisplaySoundNote note) {
        if (note == null)
            return 0;
        // A4 is 57 semitones above C0.
        return 440.0 * Math.pow(2.0, (note.semitone - 57) / 12.0);
    }
}
