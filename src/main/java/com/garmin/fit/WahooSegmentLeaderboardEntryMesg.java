package com.garmin.fit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * FIT message 65282 describing one segment leaderboard entry. The accessors use the FieldNum
 * constants, which must match the numbers in the static definition.
 */
public class WahooSegmentLeaderboardEntryMesg extends Mesg {

   public static final int MessageIndexFieldNum = 254;
   public static final int NameFieldNum = 0;
   public static final int TypeFieldNum = 1;
   public static final int GroupPrimaryKeyFieldNum = 2;
   public static final int ActivityIdFieldNum = 3;
   public static final int SegmentTimeFieldNum = 4;
   public static final int ActivityIdStringFieldNum = 5;
   public static final int SegmentUuidFieldNum = 6;

   protected static final Mesg segmentLeaderboardEntryMesg;

   static {
      // The number 65282 must equal the one used by the no-argument constructor.
      segmentLeaderboardEntryMesg = new Mesg("WahooSegmentLeaderboardEntryMesg", 65282);
      {
         segmentLeaderboardEntryMesg.addField(new Field("message_index", 254, 132, 1.0D, 0.0D, "", false, Profile.Type.UINT16));
         segmentLeaderboardEntryMesg.addField(new Field("name", 0, 7, 1.0D, 0.0D, "", false, Profile.Type.STRING));
         segmentLeaderboardEntryMesg.addField(new Field("type", 1, 0, 1.0D, 0.0D, "", false, Profile.Type.ENUM));
         segmentLeaderboardEntryMesg.addField(new Field("group_primary_key", 2, 134, 1.0D, 0.0D, "", false, Profile.Type.UINT32));
         segmentLeaderboardEntryMesg.addField(new Field("activity_id", 3, 134, 1.0D, 0.0D, "", false, Profile.Type.UINT32));
         // Scale 1000 stores thousandths of a second: 83.5 s is held as 83500, and the UINT32
         // field tops out near 4294967.295 s.
         segmentLeaderboardEntryMesg.addField(new Field("segment_time", 4, 134, 1000.0D, 0.0D, "s", false, Profile.Type.UINT32));
         // A separate string field from the numeric activity_id; setting one does not change the
         // other.
         segmentLeaderboardEntryMesg.addField(new Field("activity_id_string", 5, 7, 1.0D, 0.0D, "", false, Profile.Type.STRING));
         segmentLeaderboardEntryMesg.addField(new Field("segment_uuid", 6, 7, 1.0D, 0.0D, "", false, Profile.Type.STRING));
      }
   }

   /**
    * Uses the same message number 65282 as the static definition.
    */
   public WahooSegmentLeaderboardEntryMesg() {
      super(FactoryExt.createMesg(65282));
   }

   public WahooSegmentLeaderboardEntryMesg(@NonNull Mesg mesg) {
      super(mesg);
   }


    /**
     * Get message_index field
     *
     * @return message_index
     */
    @Nullable
    public Integer getMessageIndex() {
        return getFieldIntegerValue(WahooSegmentLeaderboardEntryMesg.MessageIndexFieldNum, 0, 65535);
    }

    /**
     * Set message_index field
     *
     * @param messageIndex
     */
    public void setMessageIndex(@NonNull Integer messageIndex) {
        setFieldValue(WahooSegmentLeaderboardEntryMesg.MessageIndexFieldNum, 0, messageIndex, 65535);
    }

    /**
     * Get name field
     *
     * @return name
     */
    @Nullable
    @Override
    public String getName() {
        // Overrides Mesg.getName, so a caller holding this object as a Mesg gets the entry's name
        // field, or null when it is absent, instead of the base result.
        return getFieldStringValue(WahooSegmentLeaderboardEntryMesg.NameFieldNum, 0, 65535);
    }

    /**
     * Set name field
     *
     * @param name
     */
    public void setName(@NonNull String name) {
        setFieldValue(WahooSegmentLeaderboardEntryMesg.NameFieldNum, 0, name, 65535);
    }

    /**
     * Get type field
     *
     * @return type
    */
    @Nullable
    public SegmentLeaderboardType getType() {
        Short type = getFieldShortValue(WahooSegmentLeaderboardEntryMesg.TypeFieldNum, 0, 65535);

        // An absent type field yields null before any enum lookup.
        if (type == null) {
            return null;
        }
        return SegmentLeaderboardType.getByValue(type);
    }

    /**
     * Set type field
     *
     * @param type
     */
    public void setType(@NonNull SegmentLeaderboardType type) {
        // Stores the enum's numeric value, which getType maps back through
        // SegmentLeaderboardType.getByValue.
        setFieldValue(WahooSegmentLeaderboardEntryMesg.TypeFieldNum, 0, Short.valueOf(type.value), 65535);
    }

    /**
     * Get a value for grouping leaderboard
     *
     * @return groupPrimaryKey
    */
    @Nullable
    public Long getGroupPrimaryKey() {
        // Long rather than Integer because the UINT32 field reaches 4294967295, above
        // Integer.MAX_VALUE; the same holds for activity_id.
        return getFieldLongValue(WahooSegmentLeaderboardEntryMesg.GroupPrimaryKeyFieldNum, 0, 65535);
    }

    /**
     * Set group primary key for grouping leaderboard
     *
     * @param keyNum
     */
    public void setGroupPrimaryKey(@NonNull Long keyNum) {
        setFieldValue(WahooSegmentLeaderboardEntryMesg.GroupPrimaryKeyFieldNum, 0, keyNum, 65535);
    }

    /**
     * Get activity id
     *
     * @return activity id
    */
    @Nullable
    public Long getActivityId() {
        return getFieldLongValue(WahooSegmentLeaderboardEntryMesg.ActivityIdFieldNum, 0, 65535);
    }

    /**
     * Set activity id
     *
     * @param activityId
     */
    public void setActivityId(@NonNull Long activityId) {
        setFieldValue(WahooSegmentLeaderboardEntryMesg.ActivityIdFieldNum, 0, activityId, 65535);
    }

    /**
     * Get time of the segment effort, seconds
     *
     * @return time of the segment effort, seconds
    */
    @Nullable
    public Float getSegmentTime() {
        return getFieldFloatValue(WahooSegmentLeaderboardEntryMesg.SegmentTimeFieldNum, 0, 65535);
    }

    /**
     * Set time of the segment effort, seconds
     *
     * @param segmentTime
     */
    public void setSegmentTime(@NonNull Float segmentTime) {
        setFieldValue(WahooSegmentLeaderboardEntryMesg.SegmentTimeFieldNum, 0, segmentTime, 65535);
    }

    /**
     * Get activity id string
     *
     * @return ActivityIdString
    */
    @Nullable
    public String getActivityIdString() {
        return getFieldStringValue(WahooSegmentLeaderboardEntryMesg.ActivityIdStringFieldNum, 0, 65535);
    }

    /**
     * Set activity id string
     *
     * @param activityIdString
     */
    public void setActivityIdString(@NonNull String activityIdString) {
        setFieldValue(WahooSegmentLeaderboardEntryMesg.ActivityIdStringFieldNum, 0, activityIdString, 65535);
    }

    /**
     * Uuid for segment this entry belongs to
     *
     * @return SegmentUuid
    */
    @Nullable
    public String getSegmentUuid() {
        return getFieldStringValue(WahooSegmentLeaderboardEntryMesg.SegmentUuidFieldNum, 0, 65535);
    }

    /**
     * Uuid for segment this entry belongs to
     *
     * @param segmentUuid
     */
    public void setSegmentUuid(@NonNull String segmentUuid) {
        setFieldValue(WahooSegmentLeaderboardEntryMesg.SegmentUuidFieldNum, 0, segmentUuid, 65535);
    }

    /**
     * Fields not yet present are created from this message's definition.
     */
    @Override
    public void setFieldValue(int num, int index, Object value, int subField) {
        if (getField(num) == null) {
            addField(FactoryExt.createField(this.num, num));
        }
        super.setFieldValue(num, index, value, subField);
    }
}
