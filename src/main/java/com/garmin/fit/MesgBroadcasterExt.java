/*
 * Extends the SDK's broadcaster so each decoded message first reaches the SDK's own listeners
 * through super.onMesg, then, by message number, the lists kept here. Record, lap and session
 * listeners are held only here, so they receive this project's subclasses; listeners for 65280 to
 * 65283 get messages rebuilt by FactoryExt.applyDefinition, as the decoder knows no fields for
 * those numbers. For each message one object is built and handed to every listener of its kind in
 * the order they were added.
 */
package com.garmin.fit;

import java.util.ArrayList;
import java.util.List;

/**
 * MesgBroadcaster that also dispatches the messages this project adds to FIT (65280 to 65283),
 * and delivers records, laps and sessions as RecordMesgExt, LapMesgExt and SessionMesgExt. The
 * listeners for those three are kept here, so the SDK broadcaster skips those messages.
 */
public class MesgBroadcasterExt extends MesgBroadcaster {

   /**
    * Listeners registered here rather than with MesgBroadcaster, each list in order of
    * registration.
    */
   private final List<RecordMesgListener> recordMesgListeners = new ArrayList<>();
   private final List<LapMesgListener> lapMesgListeners = new ArrayList<>();
   private final List<SessionMesgListener> sessionMesgListeners = new ArrayList<>();
   private final List<PausedRecordMesgListener> pausedRecordMesgListeners = new ArrayList<>();
   private final List<WahooIdMesgListener> idMesgListeners = new ArrayList<>();
   private final List<WahooSegmentLeaderboardEntryMesgListener> segmentLeaderboardEntryMesgListeners = new ArrayList<>();
   private final List<WahooPedalMonitorMesgListener> pedalMonitorMesgListeners = new ArrayList<>();

   public MesgBroadcasterExt(Decode decode) {
      super(decode);
   }

   @Override
   public void addListener(RecordMesgListener listener) {
      recordMesgListeners.add(listener);
   }

   @Override
   public void addListener(LapMesgListener listener) {
      lapMesgListeners.add(listener);
   }

   @Override
   public void addListener(SessionMesgListener listener) {
      sessionMesgListeners.add(listener);
   }

   /**
    * Overloads with no counterpart in MesgBroadcaster, for the numbers added to FIT.
    */
   public void addListener(PausedRecordMesgListener listener) {
      pausedRecordMesgListeners.add(listener);
   }

   public void addListener(WahooIdMesgListener listener) {
      idMesgListeners.add(listener);
   }

   public void addListener(WahooSegmentLeaderboardEntryMesgListener listener) {
      segmentLeaderboardEntryMesgListeners.add(listener);
   }

   public void addListener(WahooPedalMonitorMesgListener listener) {
      pedalMonitorMesgListeners.add(listener);
   }

   @Override
   public void onMesg(Mesg mesg) {
      // Standard messages go to the SDK's listeners first; the cases below then serve the lists
      // kept here.
      super.onMesg(mesg);

      // Numbers not matched here reach only the SDK's listeners through super.onMesg.
      switch (mesg.getNum()) {
         case MesgNum.SESSION:
            // No wrapper is built when no listener of this kind is registered.
            if (!sessionMesgListeners.isEmpty()) {
               // One SessionMesgExt is shared by all session listeners, so a change one listener
               // makes is seen by those after it.
               final SessionMesgExt sessionMesg = new SessionMesgExt(mesg);
               for (SessionMesgListener listener : sessionMesgListeners)
                  listener.onMesg(sessionMesg);
            }
            break;

         case MesgNum.LAP:
            if (!lapMesgListeners.isEmpty()) {
               final LapMesgExt lapMesg = new LapMesgExt(mesg);
               for (LapMesgListener listener : lapMesgListeners)
                  listener.onMesg(lapMesg);
            }
            break;

         case MesgNum.RECORD:
            if (!recordMesgListeners.isEmpty()) {
               final RecordMesgExt recordMesg = new RecordMesgExt(mesg);
               for (RecordMesgListener listener : recordMesgListeners)
                  listener.onMesg(recordMesg);
            }
            break;

         case FactoryExt.MESG_NUM_PAUSED_RECORD:
            if (!pausedRecordMesgListeners.isEmpty()) {
               // The copy from applyDefinition has record's field names and scales in place of
               // unknown fields before the wrapper reads them.
               final PausedRecordMesg pausedRecordMesg = new PausedRecordMesg(FactoryExt.applyDefinition(mesg));
               for (PausedRecordMesgListener listener : pausedRecordMesgListeners)
                  listener.onMesg(pausedRecordMesg);
            }
            break;

         case FactoryExt.MESG_NUM_ID:
            if (!idMesgListeners.isEmpty()) {
               // Same path for 65281 to 65283: the decoded message is copied with its fields
               // defined, then wrapped.
               final WahooIdMesg idMesg = new WahooIdMesg(FactoryExt.applyDefinition(mesg));
               for (WahooIdMesgListener listener : idMesgListeners)
                  listener.onMesg(idMesg);
            }
            break;

         case FactoryExt.MESG_NUM_SEGMENT_LEADERBOARD_ENTRY:
            if (!segmentLeaderboardEntryMesgListeners.isEmpty()) {
               final WahooSegmentLeaderboardEntryMesg entryMesg = new WahooSegmentLeaderboardEntryMesg(FactoryExt.applyDefinition(mesg));
               for (WahooSegmentLeaderboardEntryMesgListener listener : segmentLeaderboardEntryMesgListeners)
                  listener.onMesg(entryMesg);
            }
            break;

         case FactoryExt.MESG_NUM_PEDAL_MONITOR:
            if (!pedalMonitorMesgListeners.isEmpty()) {
               final WahooPedalMonitorMesg pedalMonitorMesg = new WahooPedalMonitorMesg(FactoryExt.applyDefinition(mesg));
               for (WahooPedalMonitorMesgListener listener : pedalMonitorMesgListeners)
                  listener.onMesg(pedalMonitorMesg);
            }
            break;
      }
   }
}
