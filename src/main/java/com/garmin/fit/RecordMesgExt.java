/*
 * Joins the SDK's RecordMesg to the CruxRecordMesg interface, adding getTimeMs from the record's
 * FIT timestamp; PausedRecordMesg builds on it.
 */
package com.garmin.fit;

import android.support.annotation.NonNull;

import com.ralrevio.crux.fit.CruxRecordMesg;

/**
 * A RecordMesg readable as a CruxRecordMesg. MesgBroadcasterExt delivers records as this class.
 */
public class RecordMesgExt extends RecordMesg implements CruxRecordMesg {

   public RecordMesgExt() {
      super();
   }

   public RecordMesgExt(@NonNull Mesg mesg) {
      super(mesg);
   }

   /**
    * The timestamp in ms since 1970, or -1 if the record has none.
    */
   @Override
   public long getTimeMs() {
      final DateTime timestamp = getTimestamp();
      if (timestamp == null)
         return -1L;
      return timestamp.getDate().getTime();
   }
}
