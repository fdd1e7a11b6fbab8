/*
 * Describes a capability for sending user data and programming content to FE-C equipment and for
 * reading back upload issues. Plain classes of int constants, each with a source-retained @IntDef,
 * give typed codes without enum objects. Each of the four request methods returns an FEResult
 * code, and each has a Listener result callback named after it that also takes an FEResult.
 * Fetching issues and uploading items also report progress, as an issue count and as a percentage.
 * There are cancel methods for user data, issue fetching and item upload, but none for the
 * supported-workouts request.
 */
package com.ralrevio.connector.capabilities.fitequip;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Weight;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.util.gymconn.GymConnUserData;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;
import java.util.List;

/**
 * FE-C User Data control point.
 */
public interface FEUserDataControlPoint extends Capability {

    ///////////////////////////////////////////////////////////////////////////
    // Inner classes

    public static class FEItemType {
        /**
         * Item kinds returned by FEUploadItem.getItemType.
         */
        public static final int NULL                    = 0x00000000;
        public static final int WORKOUT_PROGRAM         = 0x00000001;

        /**
         * SOURCE retention keeps the annotation out of compiled classes; it only lets lint check
         * that an int argument or return value is one of these constants.
         */
        @IntDef({
                NULL,
                WORKOUT_PROGRAM,
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface FEItemTypeEnum {}
    }

    public static class FEVendor {
        /**
         * Vendor codes returned by FEUploadItem.getVendor.
         */
        public static final int NULL                         = 0x00000000;
        public static final int WAHOO_FITNESS                = 0x00000001;
        public static final int STAR_TRAC                    = 0x00000101;
        public static final int STAIRMASTER                  = 0x00000102;

        @IntDef({
                NULL,
                WAHOO_FITNESS,
                STAR_TRAC,
                STAIRMASTER,
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface FEVendorEnum {}
    }

    /**
     * Status codes returned by every send method here and passed to every result callback in
     * Listener.
     */
    public static class FEResult {
        public static final int SUCCESS                 = 0x00000000;
        public static final int FAILED                  = 0x00000001;
        public static final int BUSY                    = 0x00000002;
        public static final int USER_CANCELED           = 0x00000003;
        public static final int UNABLE_TO_SEND          = 0x00000004;
        public static final int REJECTED                = 0x00000005;
        public static final int TIMEOUT                 = 0x00000006;
        public static final int DEVICE_CONNECTION_LOST  = 0x00000007;

        /**
         * Only SUCCESS (0) passes; BUSY (2), TIMEOUT (6) and every other code give false.
         */
        public static boolean isSuccess(int result) {
            return result == SUCCESS;
        }

        @IntDef({
                SUCCESS,
                FAILED,
                BUSY,
                USER_CANCELED,
                UNABLE_TO_SEND,
                REJECTED,
                TIMEOUT,
                DEVICE_CONNECTION_LOST,
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface FEResultEnum {}
    }

    public static class FEIssueLevel {
        /**
         * Severity returned by FEUploadItemIssue.getIssueLevel.
         */
        public static final int WARNING                 = 0x00000000;
        public static final int FATAL                   = 0x00000001;

        @IntDef({
                WARNING,
                FATAL,
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface FEIssueLevelEnum {}
    }

    /** Simplified {@link FEUploadIssueType} */
    public static class FEUploadIssueTypeSimple {
        /**
         * Coarse issue groups. Each group lines up with a band of detailed FEUploadIssueType codes
         * whose first member has a matching name. For example, INVALID_VALUE_OUT_OF_RANGE (40)
         * lies in the band that starts at INVALID_VALUE (31), which matches the simple
         * INVALID_VALUE (4).
         */
        public static final int NO_ISSUE                        = 0;
        public static final int UNEXPECTED_NOT_PERMITTED        = 1;
        public static final int MISSING_ITEM                    = 2;
        public static final int UNRECOGNIZED_PARAMETER_OR_SYNTAX = 3;
        public static final int INVALID_VALUE                   = 4;
        public static final int INVALID_LENGTH_OR_COUNT         = 5;

        @IntDef({
                NO_ISSUE,
                UNEXPECTED_NOT_PERMITTED,
                MISSING_ITEM,
                UNRECOGNIZED_PARAMETER_OR_SYNTAX,
                INVALID_VALUE,
                INVALID_LENGTH_OR_COUNT,
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface FEUploadIssueTypeSimpleEnum {}
    }

    /**
     * Detailed issue codes, numbered in bands 1 to 2, 11 to 13, 21 to 24, 31 to 40 and 51 to 53,
     * with gaps between the bands; 0 means no issue.
     */
    public static class FEUploadIssueType {
        public static final int NO_ISSUE                            = 0;
        public static final int UNEXPECTED_OR_NOT_PERMITTED         = 1;
        public static final int ITEM_NOT_PERMITTED                  = 2;
        public static final int MISSING_ITEM                        = 11;
        public static final int UNTERMINATED_ITEM_OR_ARRAY          = 12;
        public static final int REQUIRED_ITEM_MISSING               = 13;
        public static final int UNRECOGNIZED_PARAMETER_OR_SYNTAX    = 21;
        public static final int UNRECOGNIZED_PARAMETER              = 22;
        public static final int UNRECOGNIZED_SYNTAX                 = 23;
        public static final int UNRECOGNIZED_UNABLE_TO_PARSE_VALUE  = 24;
        public static final int INVALID_VALUE                       = 31;
        public static final int INVALID_VALUE_MUST_NOT_BE_ZERO      = 32;
        public static final int INVALID_VALUE_MUST_NOT_BE_NULL      = 33;
        public static final int INVALID_VALUE_MUST_BE_INTEGER       = 34;
        public static final int INVALID_VALUE_MUST_BE_POSITIVE_INTEGER  = 35;
        public static final int INVALID_VALUE_MUST_BE_NUMBER        = 36;
        public static final int INVALID_VALUE_MUST_BE_POSITIVE_NUMBER   = 37;
        public static final int INVALID_VALUE_MUST_BE_ASCII_STRING      = 38;
        public static final int INVALID_VALUE_UTF8_STRING           = 39;
        public static final int INVALID_VALUE_OUT_OF_RANGE          = 40;
        public static final int INVALID_LENGTH_OR_COUNT             = 51;
        public static final int INVALID_LENGTH_OR_COUNT_FOR_ARRAY   = 52;
        public static final int INVALID_LENGTH_OR_COUNT_FOR_STRING  = 53;

        @IntDef({
                NO_ISSUE,
                UNEXPECTED_OR_NOT_PERMITTED,
                ITEM_NOT_PERMITTED,
                MISSING_ITEM,
                UNTERMINATED_ITEM_OR_ARRAY,
                REQUIRED_ITEM_MISSING,
                UNRECOGNIZED_PARAMETER_OR_SYNTAX,
                UNRECOGNIZED_PARAMETER,
                UNRECOGNIZED_SYNTAX,
                UNRECOGNIZED_UNABLE_TO_PARSE_VALUE,
                INVALID_VALUE,
                INVALID_VALUE_MUST_NOT_BE_ZERO,
                INVALID_VALUE_MUST_NOT_BE_NULL,
                INVALID_VALUE_MUST_BE_INTEGER,
                INVALID_VALUE_MUST_BE_POSITIVE_INTEGER,
                INVALID_VALUE_MUST_BE_NUMBER,
                INVALID_VALUE_MUST_BE_POSITIVE_NUMBER,
                INVALID_VALUE_MUST_BE_ASCII_STRING,
                INVALID_VALUE_UTF8_STRING,
                INVALID_VALUE_OUT_OF_RANGE,
                INVALID_LENGTH_OR_COUNT,
                INVALID_LENGTH_OR_COUNT_FOR_ARRAY,
                INVALID_LENGTH_OR_COUNT_FOR_STRING,
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface FEUploadIssueTypeEnum {}
    }

    ///////////////////////////////////////////////////////////////////////////
    // Listener interface

    public interface Listener {

        /**
         * Reports the status of sendUserData separately from the FEResult that the method itself
         * returns.
         */
        void onSendUserDataResult(@FEResult.FEResultEnum int result);

        /** Called when user data has been initialized on the FE-C device, so other actions may be allowed. */
        void onUserDataInEffect();

        /**
         * Both vendor and workoutTypes are nullable, so each must be checked before use.
         */
        void onGetSupportedWorkoutsResult(@FEResult.FEResultEnum int result, @Nullable Integer vendor, @Nullable List<Integer> workoutTypes);

        /**
         * Progress of an issue fetch, given as a count of issues rather than as the percentage
         * that onSendUploadItemProgress uses.
         */
        void onGetIssuesProgress(int issueCount);

        /**
         * The issues collection is non-null, so a listener can iterate it without a null check.
         */
        void onGetIssuesResult(@FEResult.FEResultEnum int result, @NonNull Collection<FEUploadItemIssue> issues);

        void onSendUploadItemProgress(int percentComplete);

        /**
         * Passes back the uploadItem with the result, so a listener can tell which upload
         * finished.
         */
        void onSendUploadItemResult(@FEResult.FEResultEnum int result, @NonNull FEUploadItem uploadItem);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Inner classes

    public interface FEUploadItem {

        @FEVendor.FEVendorEnum
        int getVendor();

        /**
         * Raw bytes to upload; annotated non-null.
         */
        @NonNull
        byte[] getUploadData();

        @FEItemType.FEItemTypeEnum
        int getItemType();

        /**
         * A single byte, unlike the int codes used for vendor and item type.
         */
        byte getItemFormatID();
    }

    public interface FEUploadItemIssue {

        @FEIssueLevel.FEIssueLevelEnum
        int getIssueLevel();

        @FEUploadIssueTypeSimple.FEUploadIssueTypeSimpleEnum
        int getUploadIssueTypeSimple();

        /**
         * Detailed code; getUploadIssueTypeSimple gives its coarse group from
         * FEUploadIssueTypeSimple.
         */
        @FEUploadIssueType.FEUploadIssueTypeEnum
        int getUploadIssueType();

        /**
         * Paired with getIssueLocationDataLength as an index and a length into the data where the
         * issue lies.
         */
        int getIssueLocationDataIndex();

        int getIssueLocationDataLength();

        /**
         * All four additional info getters are nullable, so each limit can be absent independently
         * of the others.
         */
        @Nullable
        Integer getAdditionalInfoMinimumValue();

        /** May be null if not available. */
        @Nullable
        Integer getAdditionalInfoMaximumValue();

        /** May be null if not available. */
        @Nullable
        Integer getAdditionalInfoMinimumLength();

        /** May be null if not available. */
        @Nullable
        Integer getAdditionalInfoMaximumLength();
    }

    //*******************************************************************************
    // Methods

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    /**
     * Send the user data, gender, and age.
     *
     * @param weight Optional weight to send
     * @param age Optional age to send
     * @param gender Optional gender to send
     * @param userName Optional user name to send
     * @return result status of the request
     */
    @FEResult.FEResultEnum int sendUserData(@Nullable Weight weight, @Nullable Integer age, @Nullable GymConnUserData.FEGender gender, @Nullable String userName);

    /** Cancel any previous attempt to send the user data, gender, and age. */
    void cancelSendUserData();

    /**
     * Get supported workouts
     *
     * @return result status of the request
     */
    @FEResult.FEResultEnum int sendGetSupportedWorkouts();

    /**
     * Get any issues with uploading a particular item
     *
     * @return result status of the request
     */
    @FEResult.FEResultEnum int sendGetIssues();

    /** Cancel any previous attempt to get issues. */
    void cancelGetIssues();

    /**
     * Upload a programming content item
     *
     * @return result status of the request
     */
    @FEResult.FEResultEnum int sendUploadItem(@NonNull FEUploadItem uploadItem);

    /** Cancel any previous attempt to upload a programming content item. */
    void cancelSendUploadItem();
}
