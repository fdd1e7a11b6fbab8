/*
 * Holds the static definition of message 65281 in idMesg, which FactoryExt serves for this number,
 * and gives typed access to its three fields. A new message starts with no fields; each setter
 * goes through setFieldValue, which first adds the defined field from FactoryExt when missing, so
 * only fields that were set are present.
 */
package com.garmin.fit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * FIT message 65281 naming the workout in the file: the recording device's id, the workout's
 * number on that device and its workout type (a CruxWorkoutType code).
 */
public class WahooIdMesg extends Mesg {

   /**
    * Field numbers within message 65281, shared by the definition and the accessors.
    */
   public static final int DeviceIdFieldNum = 0;
   public static final int WorkoutIdFieldNum = 1;
   public static final int StdWorkoutTypeFieldNum = 2;

   /**
    * Built once when the class loads; FactoryExt reads its name and hands out new fields built
    * from its own.
    */
   protected static final Mesg idMesg;

   static {
      idMesg = new Mesg("WahooIdMesg", FactoryExt.MESG_NUM_ID);
      // 7 and 133 are the FIT base type codes for string and sint32, matching the Profile.Type on
      // each line; scale 1 and offset 0 leave values unchanged.
      idMesg.addField(new Field("device_id", DeviceIdFieldNum, 7, 1.0D, 0.0D, "", false, Profile.Type.STRING));
      idMesg.addField(new Field("workout_id", WorkoutIdFieldNum, 133, 1.0D, 0.0D, "", false, Profile.Type.SINT32));
      idMesg.addField(new Field("std_workout_type", StdWorkoutTypeFieldNum, 133, 1.0D, 0.0D, "", false, Profile.Type.SINT32));
   }

   public WahooIdMesg() {
      // Starts with only the name and number 65281; fields appear as they are set.
      super(FactoryExt.createMesg(FactoryExt.MESG_NUM_ID));
   }

   public WahooIdMesg(@NonNull Mesg mesg) {
      super(mesg);
   }

   @Nullable
   public String getDeviceId() {
      return getFieldStringValue(DeviceIdFieldNum, 0, 65535);
   }

   public void setDeviceId(@NonNull String deviceId) {
      setFieldValue(DeviceIdFieldNum, 0, deviceId, 65535);
   }

   @Nullable
   public Integer getWorkoutId() {
      return getFieldIntegerValue(WorkoutIdFieldNum, 0, 65535);
   }

   public void setWorkoutId(int workoutId) {
      setFieldValue(WorkoutIdFieldNum, 0, workoutId, 65535);
   }

   @Nullable
   public Integer getStdWorkoutType() {
      return getFieldIntegerValue(StdWorkoutTypeFieldNum, 0, 65535);
   }

   public void setStdWorkoutType(int stdWorkoutType) {
      setFieldValue(StdWorkoutTypeFieldNum, 0, stdWorkoutType, 65535);
   }

   /**
    * Fields not yet present are created from this message's definition.
    */
   @Override
   public void setFieldValue(int num, int index, Object value, int subField) {
      if (getField(num) == null) {
         // this.num is 65281, so the field comes from idMesg; a field number idMesg lacks gets the
         // SDK's unknown field.
         addField(FactoryExt.createField(this.num, num));
      }
      super.setFieldValue(num, index, value, subField);
   }
}
