/*
 * Stores paused records under 65280 while reading and writing them with RecordMesg's accessors.
 * Both the field added on a set and the fields filled in before writing come from FactoryExt,
 * which serves record's field profile for this number.
 */
package com.garmin.fit;

import android.support.annotation.NonNull;

import java.io.OutputStream;

/**
 * FIT message 65280: a record taken while the workout timer is stopped. It has the fields of
 * RecordMesg, under its own number so readers can keep it apart from active records.
 */
public class PausedRecordMesg extends RecordMesgExt {

   public PausedRecordMesg() {
      // A message named paused_record with number 65280 and no fields yet.
      super(FactoryExt.createMesg(FactoryExt.MESG_NUM_PAUSED_RECORD));
   }

   public PausedRecordMesg(@NonNull Mesg mesg) {
      super(mesg);
   }

   /**
    * Fields not yet present are created from the record definition.
    */
   @Override
   public void setFieldValue(int num, int index, Object value, int subField) {
      if (getField(num) == null) {
         // this.num is 65280, so the field comes from record's profile; fields already present are
         // left as they are.
         addField(FactoryExt.createField(this.num, num));
      }
      super.setFieldValue(num, index, value, subField);
   }

   /**
    * Fields of the definition this record lacks are written as the record's invalid values. The
    * SDK would take them from its Factory, which knows no fields of 65280: bytes of 0xFF, which a
    * reader takes for -1 in the sint32 position fields.
    */
   @Override
   public void write(OutputStream out, MesgDefinition mesgDef) {
      // Without a definition nothing is filled in and the SDK's write runs as is.
      if (mesgDef != null) {
         for (FieldDefinition fieldDef : mesgDef.getFields()) {
            if (getField(fieldDef.getNum()) == null) {
               // Runs before super.write, so every field the definition lists exists when it is
               // written; the added fields stay in this message after the write.
               addField(FactoryExt.createField(num, fieldDef.getNum()));
            }
         }
      }
      super.write(out, mesgDef);
   }
}
