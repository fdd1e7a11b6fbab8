/*
 * Maps the message numbers added to FIT onto field definitions: 65280 borrows the record (20)
 * profile from the SDK's Factory, and 65281 to 65283 use static definition messages held by
 * WahooIdMesg, WahooSegmentLeaderboardEntryMesg and WahooPedalMonitorMesg, looked up by
 * getDefinition. createMesg and createField build new, empty messages and fields from those, and
 * applyDefinition repairs messages the SDK decoder produced with unknown fields. All other numbers
 * go straight to Factory.
 */
package com.garmin.fit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Message and field factory for the messages this project adds to FIT (numbers 65280 to 65283),
 * falling back to the FIT SDK's Factory for all others. The SDK's Factory only knows the standard
 * profile: for the numbers added here it would give field-less "unknown" messages and fields.
 */
public class FactoryExt {

    /** A RecordMesg written while the workout timer is stopped; same fields as record (20). */
    public static final int MESG_NUM_PAUSED_RECORD = 65280;
    /** Device id, workout id and workout type of the workout in the file. */
    public static final int MESG_NUM_ID = 65281;
    /**
     * Defined by WahooSegmentLeaderboardEntryMesg and WahooPedalMonitorMesg, reached through
     * getDefinition.
     */
    public static final int MESG_NUM_SEGMENT_LEADERBOARD_ENTRY = 65282;
    public static final int MESG_NUM_PEDAL_MONITOR = 65283;

    /**
     * Name the SDK gives to fields it has no profile for; applyDefinition only replaces fields
     * with this name.
     */
    private static final String UNKNOWN = "unknown";

    /**
     * Builds the FIT profile tables (the SDK's Factory and the messages added here) ahead of first
     * use, as this takes a while.
     */
    public static void doStaticInitialisation() {
        // Any RECORD message loads Factory's tables; the loop then touches each static definition,
        // which loads its class. 65280 is left out as it has no definition of its own.
        Factory.createMesg(MesgNum.RECORD);
        for (int num = MESG_NUM_ID; num <= MESG_NUM_PEDAL_MONITOR; num++) {
            getDefinition(num);
        }
    }

    /**
     * An empty message of the given number, named after its definition.
     */
    @NonNull
    public static Mesg createMesg(int num) {
        if (num == MESG_NUM_PAUSED_RECORD) {
            // 65280 has no definition message, so it only gets a name; its fields come from the
            // record profile as they are set.
            return new Mesg("paused_record", num);
        }
        final Mesg definition = getDefinition(num);
        if (definition != null) {
            // Only the definition's name is taken: the message starts without fields, which
            // callers add as they set values.
            return new Mesg(definition.getName(), num);
        }
        return Factory.createMesg(num);
    }

    /**
     * A new field for fieldNum of message mesgNum, with its scale, offset, units and type.
     */
    @NonNull
    public static Field createField(int mesgNum, int fieldNum) {
        if (mesgNum == MESG_NUM_PAUSED_RECORD) {
            // A paused record shares record's field numbers, so record's field, with its scale,
            // offset and units, is returned.
            return Factory.createField(MesgNum.RECORD, fieldNum);
        }
        final Mesg definition = getDefinition(mesgNum);
        if (definition != null) {
            final Field field = definition.getField(fieldNum);
            if (field != null) {
                // A new Field built from the definition's, so the static definition's own field
                // object never ends up inside a message.
                return new Field(field);
            }
        }
        // Numbers with no definition here, and fields a definition lacks, get Factory's field,
        // which for the numbers added here is unknown.
        return Factory.createField(mesgNum, fieldNum);
    }

    /**
     * Gives a decoded message of a number added here the field definitions the decoder lacked:
     * fields it read as "unknown" get their scale, offset and name back, keeping the raw values.
     */
    @NonNull
    public static Mesg applyDefinition(@NonNull Mesg decoded) {
        // Works on a copy, so the decoded message passed in keeps its unknown fields.
        final Mesg mesg = new Mesg(decoded);
        // For example 65281 gets the name WahooIdMesg and 65280 gets paused_record.
        mesg.name = createMesg(decoded.getNum()).getName();
        for (int i = 0; i < mesg.fields.size(); i++) {
            final Field field = mesg.fields.get(i);
            if (!UNKNOWN.equals(field.name)) {
                continue;
            }
            final Field defined = createField(mesg.getNum(), field.getNum());
            // Fields the definition also lacks, such as a field number 9 in 65281, stay unknown
            // with their values.
            if (UNKNOWN.equals(defined.name)) {
                continue;
            }
            // The new field starts from the definition; clearing first leaves it holding only the
            // decoded values, in their decoded order.
            defined.values.clear();
            defined.values.addAll(field.values);
            mesg.fields.set(i, defined);
        }
        return mesg;
    }

    @Nullable
    private static Mesg getDefinition(int num) {
        // 65280 and all other numbers give null, so callers fall back to Factory for them.
        switch (num) {
            case MESG_NUM_ID:
                return WahooIdMesg.idMesg;
            case MESG_NUM_SEGMENT_LEADERBOARD_ENTRY:
                return WahooSegmentLeaderboardEntryMesg.segmentLeaderboardEntryMesg;
            case MESG_NUM_PEDAL_MONITOR:
                return WahooPedalMonitorMesg.pedalMonitorMesg;
            default:
                return null;
        }
    }
}
