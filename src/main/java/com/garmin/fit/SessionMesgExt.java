/*
 * Adds no members: SessionMesg's inherited methods already fulfil every member of PeriodMesg.
 */
package com.garmin.fit;

import android.support.annotation.NonNull;

/**
 * A SessionMesg that is also a PeriodMesg. MesgBroadcasterExt delivers session messages as this class.
 */
public class SessionMesgExt extends SessionMesg implements PeriodMesg {

   public SessionMesgExt() {
      super();
   }

   public SessionMesgExt(@NonNull Mesg mesg) {
      super(mesg);
   }
}
