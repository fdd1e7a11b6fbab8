package com.garmin.fit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * FIT message 65283 holding twelve normals and twelve tangents per pedal, plus torque, cadence and
 * efficiency. The accessors below use literal field numbers, which must stay equal to the FieldNum
 * constants.
 */
public class WahooPedalMonitorMesg extends Mesg {

   public static final int TimestampFieldNum = 253;
   public static final int SideFieldNum = 1;
   public static final int NormalsFieldNum = 2;
   public static final int Normals12FieldNum = 3;
   public static final int TangentsFieldNum = 4;
   public static final int Tangents12FieldNum = 5;
   public static final int TorqueFieldNum = 6;
   public static final int CadenceFieldNum = 7;
   public static final int EfficiencyFieldNum = 8;

   protected static final Mesg pedalMonitorMesg;

   static {
      // The number 65283 here must equal the one passed by the no-argument constructor.
      pedalMonitorMesg = new Mesg("WahooPedalMonitorMesg", 65283);
      {
         pedalMonitorMesg.addField(new Field("timestamp", 253, 134, 1.0D, 0.0D, "s", false, Profile.Type.DATE_TIME));
         pedalMonitorMesg.addField(new Field("side", 1, 0, 1.0D, 0.0D, "", false, Profile.Type.SIDE));
         // With scale 7 and offset 1, a stored 14 reads as 14 / 7 - 1 = 1.0, and a stored 0 reads
         // as -1.0.
         pedalMonitorMesg.addField(new Field("normals", 2, 132, 7.0D, 1.0D, "", false, Profile.Type.UINT16));
         // normals12 is a packed byte form of normals; decoding expands it through the components
         // below.
         Field normals12Field = new Field("normals12", 3, 13, 1.0D, 0.0D, "", false, Profile.Type.BYTE);
         pedalMonitorMesg.addField(normals12Field);
       {
         {
            // Each of these twelve components takes the next 4 bits of normals12 into the next
            // normals element, with the same scale and offset as field 2. Together they cover 48
            // bits and match the 0 to 11 index range used by the array helpers.
            normals12Field.components.add(new FieldComponent(2, false, 4, 7.0D, 1.0D));
            normals12Field.components.add(new FieldComponent(2, false, 4, 7.0D, 1.0D));
            normals12Field.components.add(new FieldComponent(2, false, 4, 7.0D, 1.0D));
            normals12Field.components.add(new FieldComponent(2, false, 4, 7.0D, 1.0D));
            normals12Field.components.add(new FieldComponent(2, false, 4, 7.0D, 1.0D));
            normals12Field.components.add(new FieldComponent(2, false, 4, 7.0D, 1.0D));
            normals12Field.components.add(new FieldComponent(2, false, 4, 7.0D, 1.0D));
            normals12Field.components.add(new FieldComponent(2, false, 4, 7.0D, 1.0D));
            normals12Field.components.add(new FieldComponent(2, false, 4, 7.0D, 1.0D));
            normals12Field.components.add(new FieldComponent(2, false, 4, 7.0D, 1.0D));
            normals12Field.components.add(new FieldComponent(2, false, 4, 7.0D, 1.0D));
            normals12Field.components.add(new FieldComponent(2, false, 4, 7.0D, 1.0D));
         }
       }
         // With scale 63 and offset 1, a stored 126 reads as 126 / 63 - 1 = 1.0.
         pedalMonitorMesg.addField(new Field("tangents", 4, 134, 63.0D, 1.0D, "", false, Profile.Type.UINT32));
         Field tangents12Field = new Field("tangents12", 5, 13, 1.0D, 0.0D, "", false, Profile.Type.BYTE);
         pedalMonitorMesg.addField(tangents12Field);
       {
         {
            // Twelve 8-bit components unpack 96 bits of tangents12 into tangents elements 0 to 11,
            // using that field's own scale and offset.
            tangents12Field.components.add(new FieldComponent(4, false, 8, 63.0D, 1.0D));
            tangents12Field.components.add(new FieldComponent(4, false, 8, 63.0D, 1.0D));
            tangents12Field.components.add(new FieldComponent(4, false, 8, 63.0D, 1.0D));
            tangents12Field.components.add(new FieldComponent(4, false, 8, 63.0D, 1.0D));
            tangents12Field.components.add(new FieldComponent(4, false, 8, 63.0D, 1.0D));
            tangents12Field.components.add(new FieldComponent(4, false, 8, 63.0D, 1.0D));
            tangents12Field.components.add(new FieldComponent(4, false, 8, 63.0D, 1.0D));
            tangents12Field.components.add(new FieldComponent(4, false, 8, 63.0D, 1.0D));
            tangents12Field.components.add(new FieldComponent(4, false, 8, 63.0D, 1.0D));
            tangents12Field.components.add(new FieldComponent(4, false, 8, 63.0D, 1.0D));
            tangents12Field.components.add(new FieldComponent(4, false, 8, 63.0D, 1.0D));
            tangents12Field.components.add(new FieldComponent(4, false, 8, 63.0D, 1.0D));
        }
       }
         // Scale is 1 here; the 1/256 Newton-metre step is applied in getTorqueNm and setTorqueNm
         // instead.
         pedalMonitorMesg.addField(new Field("torque", 6, 132, 1.0D, 0.0D, "", false, Profile.Type.UINT16));
         pedalMonitorMesg.addField(new Field("cadence", 7, 2, 1.0D, 0.0D, "", false, Profile.Type.UINT8));
         pedalMonitorMesg.addField(new Field("efficiency", 8, 2, 1.0D, 0.0D, "", false, Profile.Type.UINT8));
      }
   }

   /**
    * Uses the same message number 65283 as the static definition.
    */
   public WahooPedalMonitorMesg() {
      super(FactoryExt.createMesg(65283));
   }

   public WahooPedalMonitorMesg(Mesg mesg) {
      super(mesg);
   }


   /**
    * Get timestamp field
    *
    * @return timestamp
    */
   @Nullable
   public DateTime getTimestamp() {
      return timestampToDateTime(getFieldLongValue(253, 0, 65535));
   }

   /**
    * Set timestamp field
    *
    * @param timestamp
    */
   public void setTimestamp(@NonNull DateTime timestamp) {
      setFieldValue(253, 0, timestamp.getTimestamp(), 65535);
   }


   /**
    * Get side field
    *
    * @return side
    */
   @Nullable
   public Boolean isLeft() {
      Short value = getFieldShortValue(1, 0, 65535);
      // Returns null only when the side field is absent; any value that does not map to Side.LEFT
      // gives false.
      return value == null ? null : Side.getByValue(value) == Side.LEFT;
   }

   /**
    * Set side field
    *
    * @param left - true for left side, false for right side
    */
   public void setIsLeft(boolean left) {
      Side side = left ? Side.LEFT : Side.RIGHT;
      setFieldValue(1, 0, Short.valueOf(side.value), 65535);
   }


   /**
    * @return count of normals
    */
   public int getNumNormals() {
      // Counts the elements actually present, which can be fewer than the twelve that getNormals
      // always returns.
      return getNumFieldValues(2, 65535);
   }

   /**
    * Get the normal value at the specified index.
    *
    * @param index - array index
    * @return normal value at the specified index or null if the index argument is out of range (less than 0 or greater than 11)
    */
   @Nullable
   public Float getNormalValue(int index) {
      return getArrayFieldValue(2, index);
   }

   /**
    * Set the normal value at the specified index
    */
   public void setNormalValue(int index, float value) {
      setFieldValue(2, index, value, 65535);
   }

   /**
    * Get normals array
    *
    * @return normals array
    */
   @NonNull
   public float[] getNormals() {
      return getArrayField(2);
   }

   /**
    * Set normals array
    */
   public void setNormals(@NonNull float[] values) {
      setArrayField(2, values);
   }


   /**
    * @return count of tangents
    */
   public int getNumTangents() {
      return getNumFieldValues(4, 65535);
   }

   /**
    * Get the tangent value at the specified index.
    *
    * @param index - array index
    * @return tangent value at the specified index or null if the index argument is out of range (less than 0 or greater than 11)
    */
   @Nullable
   public Float getTangentValue(int index) {
      return getArrayFieldValue(4, index);
   }

   /**
    * Set the tangent value at the specified index
    */
   public void setTangentValue(int index, float value) {
      setFieldValue(4, index, value, 65535);
   }

   /**
    * Get tangents array
    *
    * @return tangents array
    */
   @NonNull
   public float[] getTangents() {
      return getArrayField(4);
   }

   /**
    * Set tangents array
    */
   public void setTangents(@NonNull float[] values) {
      setArrayField(4, values);
   }


   /**
    * Get torque, Newton-metres
    *
    * @return torque in Newton-metres
    */
   @Nullable
   public Float getTorqueNm() {
      Integer value = getFieldIntegerValue(6, 0, 65535);
      // The raw value is in 1/256 Nm, so a stored 640 gives 2.5 Nm.
      return value == null ? null : (float) (value / 256.0);
   }

   /**
    * Set torque, Newton-metres
    */
   public void setTorqueNm(float value) {
      // The cast truncates toward zero, so 2.501 Nm stores 640 and reads back as 2.5. The UINT16
      // field holds at most 65535 / 256, about 255.996 Nm.
      setFieldValue(6, 0, (int) (value * 256.0f), 65535);
   }


   /**
    * Get cadence, revolutions per minute
    *
    * @return cadence in RPM
    */
   @Nullable
   public Short getCadenceRpm() {
      return getFieldShortValue(7, 0, 65535);
   }

   /**
    * Set cadence, revolutions per minute
    */
   public void setCadenceRpm(short value) {
      setFieldValue(7, 0, value, 65535);
   }


   /**
    * Get efficiency of the pedal, percent
    *
    * @return efficiency of the pedal in percent
    */
   @Nullable
   public Short getEfficiencyPercent() {
      return getFieldShortValue(8, 0, 65535);
   }

   /**
    * Set efficiency of the pedal, percent
    */
   public void setEfficiencyPercent(short value) {
      setFieldValue(8, 0, value, 65535);
   }


   /**
    * Indices outside 0 to 11 return null without reading the message, matching the twelve unpacked
    * components.
    */
   @Nullable
   private Float getArrayFieldValue(int fieldNum, int index) {
      if (index < 0 || index > 11) {
         return null;
      }
      return getFieldFloatValue(fieldNum, index, 65535);
   }

   @NonNull
   private float[] getArrayField(int fieldNum) {
      // Always twelve entries. Elements missing from the message stay 0.0f, so an absent element
      // cannot be told from a stored zero.
      float[] array = new float[12];
      for (int i = 0; i < array.length; i++) {
         Float value = getFieldFloatValue(fieldNum, i, 65535);
         if (value != null) {
            array[i] = value;
         }
      }
      return array;
   }

   /**
    * Writes array[i] to element i, starting at 0; elements at or past array.length keep their
    * previous values.
    */
   private void setArrayField(int fieldNum, @NonNull float[] array) {
      int i = 0;
      for (float value : array) {
         setFieldValue(fieldNum, i, value, 65535);
         i++;
      }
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
