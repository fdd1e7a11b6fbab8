/*
 * Adds no members: LapMesg's inherited methods already fulfil every member of PeriodMesg.
 */
package com.garmin.fit;

import android.support.annotation.NonNull;

/**
 * A LapMesg that is also a PeriodMesg. MesgBroadcasterExt delivers lap messages as this class.
 */
public class LapMesgExt extends LapMesg implements PeriodMesg {

   public LapMesgExt() {
      super();
   }

   public LapMesgExt(@NonNull Mesg mesg) {
      super(mesg);
   }
}
