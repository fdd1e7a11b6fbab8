/*
 * Decodes a FIT workout file or input stream with the FIT SDK decoder and passes each decoded
 * message to a protected no-op hook, so a subclass overrides only the hooks it needs. decode()
 * opens the input if needed, registers one listener per message type on a new broadcaster, runs
 * the read, and reports byte-offset progress after each delivered message. start() picks between
 * that first decode and resume() by checking whether the shared decoder offset is still zero. In
 * stream mode the input stays open after a read so a growing file can be resumed, and completion
 * is signalled from close() rather than from decode().
 */
package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.garmin.fit.ActivityMesg;
import com.garmin.fit.ActivityMesgListener;
import com.garmin.fit.CourseMesg;
import com.garmin.fit.CourseMesgListener;
import com.garmin.fit.CoursePointMesg;
import com.garmin.fit.CoursePointMesgListener;
import com.garmin.fit.DecodeExt;
import com.garmin.fit.DeviceInfoMesg;
import com.garmin.fit.DeviceInfoMesgListener;
import com.garmin.fit.Event;
import com.garmin.fit.EventMesg;
import com.garmin.fit.EventMesgListener;
import com.garmin.fit.EventType;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.FileIdMesgListener;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.HrZoneMesg;
import com.garmin.fit.HrZoneMesgListener;
import com.garmin.fit.LapMesg;
import com.garmin.fit.LapMesgListener;
import com.garmin.fit.MesgBroadcasterExt;
import com.garmin.fit.MonitoringMesg;
import com.garmin.fit.MonitoringMesgListener;
import com.garmin.fit.PausedRecordMesg;
import com.garmin.fit.PausedRecordMesgListener;
import com.garmin.fit.PowerZoneMesg;
import com.garmin.fit.PowerZoneMesgListener;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.RecordMesgListener;
import com.garmin.fit.SegmentLapMesg;
import com.garmin.fit.SegmentLapMesgListener;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SessionMesgListener;
import com.garmin.fit.SpeedZoneMesg;
import com.garmin.fit.SpeedZoneMesgListener;
import com.garmin.fit.SportMesg;
import com.garmin.fit.SportMesgListener;
import com.garmin.fit.UserProfileMesg;
import com.garmin.fit.UserProfileMesgListener;
import com.garmin.fit.WahooIdMesg;
import com.garmin.fit.WahooIdMesgListener;
import com.garmin.fit.WahooSegmentLeaderboardEntryMesg;
import com.garmin.fit.WahooSegmentLeaderboardEntryMesgListener;
import com.garmin.fit.WorkoutMesg;
import com.garmin.fit.WorkoutMesgListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.crux.fit.CruxRecordMesg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class StdFitMesgDecoder {

    @NonNull
    private static final Logger L = new Logger("StdFitMesgDecoder");

    /**
     * Holds the decode position across decode(), resume() and start(); its current offset drives
     * both the start/resume choice and the progress percent.
     */
    @NonNull
    private final DecodeExt mDecode = new DecodeExt();

    /**
     * Null means not yet opened or already closed. For the file constructor decode() reopens it
     * from mFile on demand. For the stream constructor there is no file to reopen, so once close()
     * runs a later decode() fails.
     */
    private InputStream mInputStream;

    private final boolean mIsStreamMode;

    /**
     * Snapshot taken at construction and used only for progress; it is 0 for the stream
     * constructor and for an empty file, which turns progress reporting off.
     */
    private final long mFileLength;

    @Nullable
    private final File mFile;

    /**
     * Highest percent already reported; starts at 0, so a 0% update is never sent and reported
     * values only increase.
     */
    private int mLastProgressPercent;

    /**
     * Constructor for File.
     *
     * @param isStreamMode if true keep the decoder open when we reach end of file as more data will be appended to file
     */
    public StdFitMesgDecoder(@NonNull File file, boolean isStreamMode) {
        mIsStreamMode = isStreamMode;
        mFile = file;
        // The length is read once here, so if more data is appended in stream mode the offset can
        // pass it and the percent is clamped to 100.
        mFileLength = mFile.length();
        // Both constructors apply the same decoder settings, so file and stream input are read
        // with identical tolerance.
        mDecode.incompleteStream();
        mDecode.setInvalidFileDataSize(true);
    }

    /**
     * Constructor for an input stream.
     *
     * @param isStreamMode if true keep the decoder open when we reach end of file as more data will be appended to file
     */
    public StdFitMesgDecoder(@NonNull InputStream inputStream, boolean isStreamMode) {
        mIsStreamMode = isStreamMode;
        mFile = null;
        mFileLength = 0;
        mInputStream = inputStream;
        mDecode.incompleteStream();
        mDecode.setInvalidFileDataSize(true);
    }

    /**
     * In non-stream mode this runs from decode() after a successful read or a CRC-only error; in
     * stream mode it runs from close(), whether or not the decode succeeded.
     */
    protected void onDecodeComplete() {}

    /**
     * Receives strictly increasing values from 1 to 100, and only when mFileLength is non-zero.
     */
    protected void onProgressPercent(int percent) {}

    // *****  FileId *****

    protected void onFileIdMesg(@NonNull FileIdMesg fileIdMesg) {}

    // *****  WahooId *****

    protected void onWahooIdMesg(@NonNull WahooIdMesg wahooIdMesg) {}

    // *****  UserProfile *****

    protected void onUserProfileMesg(@NonNull UserProfileMesg userProfileMesg) {}

    // *****  DeviceInfo *****

    protected void onDeviceInfoMesg(@NonNull DeviceInfoMesg deviceInfoMesg) {}

    // *****  Monitoring *****

    protected void onMonitoringMesg(@NonNull MonitoringMesg monitoringMesg) {}

    // *****  Activity *****

    protected void onActivityMesg(@NonNull ActivityMesg activityMesg) {}

    // *****  SegmentLap *****

    protected void onSegmentLapMesg(@NonNull SegmentLapMesg segmentLapMesg) {}

    // *****  WahooSegmentLeaderboardEntry *****

    protected void onWahooSegmentLeaderboardEntryMesg(@NonNull WahooSegmentLeaderboardEntryMesg wahooSegmentLeaderboardEntryMesg) {}

    // *****  Session  *****

    protected void onSessionMesg(@NonNull SessionMesg sessionMesg) {}

    // *****  Lap *****

    protected void onLapMesg(@NonNull LapMesg lapMesg) {}

    // *****  HrZone *****

    protected void onHrZoneMesg(@NonNull HrZoneMesg hrZoneMesg) {}

    // *****  PowerZone *****

    protected void onPowerZoneMesg(@NonNull PowerZoneMesg powerZoneMesg) {}

    // *****  SpeedZone *****

    protected void onSpeedZoneMesg(@NonNull SpeedZoneMesg speedZoneMesg) {}

    // *****  Sport  *****

    protected void onSportMesg(@NonNull SportMesg sportMesg) {}

    // *****  Workout  *****

    protected void onWorkoutMesg(@NonNull WorkoutMesg workoutMesg) {}

    // *****  Event  *****

    protected void onEventMesg(@NonNull EventMesg eventMesg) {}

    /**
     * Runs for every TIMER event before the start, stop or stop-all hook, even when the event type
     * is missing or is another value.
     */
    protected void onEventMesgTimer(@NonNull EventMesg eventMesg) {}

    protected void onEventMesgTimerStart(@NonNull EventMesg eventMesg) {}

    protected void onEventMesgTimerStop(@NonNull EventMesg eventMesg) {}

    protected void onEventMesgTimerStopAll(@NonNull EventMesg eventMesg) {}

    /**
     * The gear type is derived from the event: FRONT_GEAR_CHANGE gives FRONT and REAR_GEAR_CHANGE
     * gives REAR.
     */
    protected void onEventMesgGearChange(@NonNull GearSelection.GearType gearType, @NonNull EventMesg eventMesg) {}

    // *****  Record  *****

    protected void onRecordMesg(@NonNull CruxRecordMesg recordMesg, boolean timerRunning) {}

    // *****  Course  *****

    protected void onCourseMesg(@NonNull CourseMesg courseMesg) {}

    protected void onCoursePointMesg(@NonNull CoursePointMesg coursePointMesg) {}

    /**
     * Calling it again does nothing because the stream is set to null in the finally block. In
     * stream mode this is the only place onDecodeComplete is called. A failing close() still
     * clears the stream.
     */
    public synchronized void close() {
        if (mInputStream == null) {
            L.i("close already closed");
            return;
        }
        L.i("close");
        try {
            mInputStream.close();
        } catch (IOException e) {
        } finally {
            mInputStream = null;
            if (mIsStreamMode)
                onDecodeComplete();
        }
    }

    /**
     * Returns true when the read finishes, even if the decoder reports it incomplete, or when it
     * fails exactly at the trailing CRC. Returns false on an open failure, on a missing input, or
     * on any other exception.
     */
    @WorkerThread
    public synchronized boolean decode() {
        ThreadChecker.assertWorker();

        // A new broadcaster is built on every call, so listeners never pile up across repeated
        // decodes of the same decoder.
        MesgBroadcasterExt broadcaster = new MesgBroadcasterExt(mDecode);

        // Lazily opens the file here, so a file-based decoder that was closed after a non-stream
        // decode can be decoded again from a fresh stream.
        if (mInputStream == null) {
            if (mFile != null) {
                try {
                    mInputStream = new FileInputStream(mFile);
                } catch (FileNotFoundException e) {
                    L.e("openInputStream FileNotFoundException", e);
                    e.printStackTrace();
                    return false;
                }
            } else {
                // Reached when the stream constructor's input has already been closed, so a
                // stream-based decoder can be decoded only once.
                Logger.assert_("No stream or file");
                return false;
            }
        }

        // Each listener below ignores null messages, forwards the message to its hook, and then
        // updates progress, so progress advances only as messages are delivered.
        broadcaster.addListener(new FileIdMesgListener() {
            @Override public void onMesg(FileIdMesg mesg) {
                L.v("decode FileIdMesg", mesg);
                if (mesg != null) {
                    onFileIdMesg(mesg);
                    updateProgress();
                }
            }
        });
        broadcaster.addListener(new WahooIdMesgListener() {
            @Override public void onMesg(WahooIdMesg mesg) {
                L.v("decode WahooIdMesg", mesg);
                if (mesg != null) {
                    onWahooIdMesg(mesg);
                    updateProgress();
                }
            }
        });
        broadcaster.addListener(new UserProfileMesgListener() {
            @Override public void onMesg(UserProfileMesg mesg) {
                L.v("decode UserProfileMesg", mesg);
                if (mesg != null) {
                    onUserProfileMesg(mesg);
                    updateProgress();
                }
            }
        });
        broadcaster.addListener(new DeviceInfoMesgListener() {
            @Override public void onMesg(DeviceInfoMesg mesg) {
                L.v("decode DeviceInfoMesg", mesg);
                if (mesg != null) {
                    onDeviceInfoMesg(mesg);
                    updateProgress();
                }
            }
        });
        broadcaster.addListener(new MonitoringMesgListener() {
            @Override public void onMesg(MonitoringMesg mesg) {
                L.v("decode MonitoringMesg", mesg);
                if (mesg != null) {
                    onMonitoringMesg(mesg);
                    updateProgress();
                }
            }
        });
        broadcaster.addListener(new ActivityMesgListener() {
            @Override public void onMesg(ActivityMesg mesg) {
                L.v("decode ActivityMesg", mesg);
                if (mesg != null) {
                    onActivityMesg(mesg);
                    updateProgress();
                }
            }
        });
        broadcaster.addListener(new SegmentLapMesgListener() {
            @Override public void onMesg(SegmentLapMesg mesg) {
                L.v("decode SegmentLapMesg", mesg);
                if (mesg != null) {
                    onSegmentLapMesg(mesg);
                    updateProgress();
                }
            }
        });
        broadcaster.addListener(new WahooSegmentLeaderboardEntryMesgListener() {
            @Override public void onMesg(WahooSegmentLeaderboardEntryMesg mesg) {
                L.v("decode WahooSegmentLeaderboardEntryMesg", mesg);
                if (mesg != null) {
                    onWahooSegmentLeaderboardEntryMesg(mesg);
                    updateProgress();
                }
            }
        });
        broadcaster.addListener(new SessionMesgListener() {
            @Override public void onMesg(SessionMesg mesg) {
                L.v("decode SessionMesg", mesg);
                if (mesg != null) {
                    onSessionMesg(mesg);
                    updateProgress();
                }
            }
        });
        broadcaster.addListener(new LapMesgListener() {
            @Override public void onMesg(LapMesg mesg) {
                L.v("decode LapMesg", mesg);
                if (mesg != null) {
                    onLapMesg(mesg);
                    updateProgress();
                }
            }
        });
        broadcaster.addListener(new HrZoneMesgListener() {
            @Override public void onMesg(HrZoneMesg mesg) {
                L.v("decode HrZoneMesg", mesg);
                if (mesg != null) {
                    onHrZoneMesg(mesg);
                    updateProgress();
                }
            }
        });
        broadcaster.addListener(new PowerZoneMesgListener() {
            @Override public void onMesg(PowerZoneMesg mesg) {
                L.v("decode PowerZoneMesg", mesg);
                if (mesg != null) {
                    onPowerZoneMesg(mesg);
                    updateProgress();
                }
            }
        });
        broadcaster.addListener(new SpeedZoneMesgListener() {
            @Override public void onMesg(SpeedZoneMesg mesg) {
                L.v("decode HrZoneMesg", mesg);
                if (mesg != null) {
                    onSpeedZoneMesg(mesg);
                    updateProgress();
                }
            }
        });
        broadcaster.addListener(new SportMesgListener() {
            @Override public void onMesg(SportMesg mesg) {
                L.v("decode SportMesg", mesg);
                if (mesg != null) {
                    onSportMesg(mesg);
                    updateProgress();
                }
            }
        });
        broadcaster.addListener(new WorkoutMesgListener() {
            @Override public void onMesg(WorkoutMesg mesg) {
                L.v("decode WorkoutMesg", mesg);
                if (mesg != null) {
                    onWorkoutMesg(mesg);
                    updateProgress();
                }
            }
        });
        // onEventMesg fires for every non-null event. Progress is updated only for the timer
        // start, stop and stop-all cases and the two gear changes, so other events leave progress
        // unchanged.
        broadcaster.addListener(new EventMesgListener() {
            @Override public void onMesg(EventMesg mesg) {
                L.v("decode EventMesg", mesg);
                if (mesg == null)
                    return;

                Event event = mesg.getEvent();
                if (event == null)
                    return;

                onEventMesg(mesg);

                switch (event) {
                case TIMER: {
                    onEventMesgTimer(mesg);

                    EventType eventType = mesg.getEventType();
                    if (eventType == null)
                        return;

                    switch (eventType) {
                    case START:
                        onEventMesgTimerStart(mesg);
                        updateProgress();
                        break;
                    case STOP:
                        onEventMesgTimerStop(mesg);
                        updateProgress();
                        break;
                    case STOP_ALL:
                        onEventMesgTimerStopAll(mesg);
                        updateProgress();
                        break;
                    }
                    break;
                }

                case FRONT_GEAR_CHANGE:
                    onEventMesgGearChange(GearSelection.GearType.FRONT, mesg);
                    updateProgress();
                    break;

                case REAR_GEAR_CHANGE:
                    onEventMesgGearChange(GearSelection.GearType.REAR, mesg);
                    updateProgress();
                    break;
                }
            }
        });
        // Records reaching this listener are reported with timerRunning true. The cast requires
        // the decoder to produce CruxRecordMesg instances for record messages.
        broadcaster.addListener(new RecordMesgListener() {
            @Override
            public void onMesg(RecordMesg record) {
                if (record != null) {
                    onRecordMesg((CruxRecordMesg) record, true);
                    updateProgress();
                }
            }
        });
        // Paused records are reported through the same hook with timerRunning false.
        // PausedRecordMesg is passed where a CruxRecordMesg is expected, so it must be a subtype
        // of it.
        broadcaster.addListener(new PausedRecordMesgListener() {
            @Override
            public void onMesg(PausedRecordMesg record) {
                if (record != null) {
                    onRecordMesg(record, false);
                    updateProgress();
                }
            }
        });
        broadcaster.addListener(new CourseMesgListener() {
            @Override
            public void onMesg(CourseMesg mesg) {
                if (mesg != null) {
                    onCourseMesg(mesg);
                    updateProgress();
                }
            }
        });
        broadcaster.addListener(new CoursePointMesgListener() {
            @Override
            public void onMesg(CoursePointMesg mesg) {
                if (mesg != null) {
                    onCoursePointMesg(mesg);
                    updateProgress();
                }
            }
        });

        // Stays false unless the read returns or fails only at the CRC, and the finally block does
        // not change it.
        boolean success = false;

        try {
            // The same broadcaster is passed as both arguments, so it receives all message and
            // definition callbacks. The returned flag is only logged.
            boolean complete = mDecode.read(mInputStream, broadcaster, broadcaster);
            L.i("decode read complete=" + complete);
            if (mIsStreamMode) {
                L.i("decode stream mode, stay open");
            } else {
                onDecodeComplete();
            }
            success = true;

        } catch (FitRuntimeException e) {

            // For a stream input mFile is null, so fileLength stays 0 and the CRC test below
            // compares the offset with -2.
            int currentOffset = mDecode.getCurrentOffset();
            long fileLength = 0;
            if (mFile != null)
                fileLength = mFile.length();

            // A FIT file ends with a two-byte CRC, so a failure at length minus 2 means every data
            // message was already read. For example, with a 1000-byte file and an error at offset
            // 998, the decode counts as successful.
            if (currentOffset == fileLength - 2) {
                L.i("decode decoding error at CRC, ignore. fileOffset=" + currentOffset, "fileLength=" + fileLength);
                if (mIsStreamMode) {
                    L.i("decode stream mode, stay open");
                } else {
                    onDecodeComplete();
                }
                success = true;

            } else {
                L.e("decode FitRuntimeException at fileOffset=" + currentOffset, "fileLength=" + fileLength, e);
                e.printStackTrace();
            }

        } catch (Exception e) {
            L.e("decode Exception", e);
            e.printStackTrace();

        } finally {
            // Non-stream mode always closes here, after onDecodeComplete has already run in the
            // success paths; stream mode keeps the stream open so resume() can continue reading
            // appended data.
            if (mIsStreamMode) {
                L.i("decode stream mode, stay open");
            } else {
                close();
            }
        }

        return success;
    }

    /**
     * Continues the shared decoder from where the previous read stopped, with the listeners
     * registered by that earlier decode(). A failure at the trailing CRC is logged as harmless.
     * Any other failure is logged but not rethrown, and no result is returned.
     */
    @WorkerThread
    public synchronized void resume() {
        L.i("resume");
        ThreadChecker.assertWorker();

        try {
            mDecode.resume();
        } catch (Exception e) {
            // The same CRC rule as in decode(): the error is ignored only when it occurs at length
            // minus 2. The current file length is read here rather than mFileLength, so appended
            // data is taken into account.
            int currentOffset = mDecode.getCurrentOffset();
            long fileLength = 0;
            if (mFile != null)
                fileLength = mFile.length();

            if (currentOffset == fileLength - 2) {
                L.i("resume decoding error at CRC, ignore. fileOffset=" + currentOffset, "fileLength=" + fileLength);
            } else {
                L.e("resume Exception", e);
            }
        }
    }

    /**
     * The first call to start kicks off decoding as it commences at offset 0; later calls resume.
     */
    public boolean start() {
        // An offset of zero means nothing has been read yet. Any later call resumes and reports
        // true, whatever resume() met.
        if (mDecode.getCurrentOffset() == 0) {
            L.v("start decoding");
            return decode();
        } else {
            L.v("start resuming");
            resume();
            return true;
        }
    }

    /**
     * Converts the decoder's byte offset into a whole percent of mFileLength and notifies the hook
     * only when it rises.
     */
    private void updateProgress() {
        if (mFileLength == 0)
            return;

        // For example, offset 512 of a 2048-byte file gives 25. Offsets past the stored length are
        // clamped to 100, and the cast truncates, so 99.9 becomes 99.
        int offsetPercent = (int) (100.0 * mDecode.getCurrentOffset() / mFileLength);
        offsetPercent = Math.max(offsetPercent, 0);
        offsetPercent = Math.min(offsetPercent, 100);

        if (offsetPercent > mLastProgressPercent) {
            mLastProgressPercent = offsetPercent;
            onProgressPercent(offsetPercent);
        }
    }
}
