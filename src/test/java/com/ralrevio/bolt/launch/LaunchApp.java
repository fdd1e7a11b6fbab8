/*
 * Drives the app on the host the way the device would run it. start builds and resumes the home
 * activity and gives the main looper a second; run then reads the step list from a system property
 * and hands each step to pass, ride or press, reporting the page and a screenshot after each one.
 * All waiting goes through pass, which keeps Robolectric's main looper clock and the wall clock in
 * step. The other tests in this package use start, press, pass, ride and currentPage as their
 * driver. rideLon is static and never reset, so each ride in a JVM continues east from where the
 * last one ended.
 */
package com.ralrevio.bolt.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.PixelCopy;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.activity.BHomeActivity;
import com.ralrevio.bolt.ui.fragment.BBaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The host's part of a start, as Android does it: the Application from the manifest, then the launcher activity
 * created, started and resumed, the looper running; then each hardware button press as the global broadcast the
 * device sends, or a step wait.N that lets N seconds pass, or ride.N.S that hands in a GPS fix a second for N seconds
 * at S m/s. After each step it prints the page showing and saves a
 * screenshot. The looper's clock moves with the real one (the app reads System.nanoTime and currentTimeMillis). Its
 * name matches no Surefire pattern: only {@link Launch} runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    /**
     * Name of the system property that Launch fills with the joined arguments; it is read once, at
     * the start of run.
     */
    static final String PRESSES = "launch.presses";

    /** The broadcast the device sends for a button event: position and action keys of BButtonListener. */
    static final String BUTTON_ACTION_PREFIX = "com.ralrevio.bolt.buttons.";

    /** The step that lets seconds pass: wait.N. */
    static final String WAIT_PREFIX = "wait.";

    /** The step that hands in a GPS fix a second: ride.N.S, N seconds at S m/s. */
    static final String RIDE_PREFIX = "ride.";

    /** Metres per degree of longitude on the 45th parallel, where the rides go east from 7 degrees. */
    public static final double M_PER_DEG = 111_320 * Math.cos(Math.toRadians(45));

    /** The longitude of the last fix handed in. */
    private static double rideLon = 7;

    /** The looper runs in slices of this many milliseconds, each matched by real time. */
    private static final long SLICE_MS = 100;

    /**
     * The only test: it reports the Application class and the first page, then runs the steps in
     * order and stops early once the launcher shadow reports a power state.
     */
    @Test
    public void run() throws IOException {
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        BHomeActivity activity = start();
        report(activity, "start", "screenshot-run.png");
        int step = 0;
        // Splits on runs of whitespace or commas. An unset or empty property, or a leading
        // separator, yields an empty first token, which the next check skips, so with no steps the
        // run only reports the start.
        for (String press : System.getProperty(PRESSES, "").split("[\\s,]+")) {
            if (press.isEmpty()) {
                continue;
            }
            // Steps are told apart by prefix alone: anything that is neither wait. nor ride. is
            // sent unchecked as a button broadcast, and a wait.N whose N is not a number throws
            // NumberFormatException and fails the test.
            if (press.startsWith(WAIT_PREFIX)) {
                pass(Integer.parseInt(press.substring(WAIT_PREFIX.length())));
            } else if (press.startsWith(RIDE_PREFIX)) {
                // Splits at the first dot only, so the speed may carry its own decimal point:
                // ride.30.5.5 gives 30 seconds at 5.5 m/s. A step with no second dot-separated
                // part has no secondsSpeed[1] and throws.
                String[] secondsSpeed = press.substring(RIDE_PREFIX.length()).split("\\.", 2);
                ride(Integer.parseInt(secondsSpeed[0]), Double.parseDouble(secondsSpeed[1]));
            } else {
                press(press);
            }
            if (ShadowDeviceLauncher.getPowerState() != null) {
                // The launcher turned the device off (or restarted it): the run ends here
                System.out.println(press + ": device " + ShadowDeviceLauncher.getPowerState());
                return;
            }
            // Screenshots are numbered from 1 by step, while the start keeps its own unnumbered
            // name; a step that powers the device off returns before this line, so it gets no
            // screenshot.
            report(activity, press, "screenshot-run-" + (++step) + ".png");
        }
    }

    public static BHomeActivity start() {
        // setup() takes the activity through create, start, postCreate, resume and visible; the
        // extra second of looper time afterwards lets work posted during those callbacks run
        // before callers inspect the page.
        BHomeActivity activity = Robolectric.buildActivity(BHomeActivity.class).setup().get();
        runLooper();
        return activity;
    }

    /** Sends one button event, "position.action", as the device does, and lets the looper run. */
    public static void press(String press) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BUTTON_ACTION_PREFIX + press));
        runLooper();
    }

    /** Runs the main looper for a second, so the pollers and the fragment transactions run. */
    static void runLooper() {
        pass(1);
    }

    /**
     * Lets seconds pass as on the device: the main looper's clock and the real one move together, in slices, so
     * what the app times with System.nanoTime or currentTimeMillis and what it posts to the looper agree.
     */
    public static void pass(int seconds) {
        long start = System.nanoTime();
        // The slice count truncates: pass(1) runs 10 slices of 100 ms and pass(0) runs none.
        // seconds * 1000L is widened to long before the multiplication.
        for (long slice = 1; slice <= seconds * 1000L / SLICE_MS; slice++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SLICE_MS));
            // Compares when this slice is due in real time with where real time now is. For
            // example, slice 3 is due 300 ms after start; if 240 ms have gone by, the loop sleeps
            // 60 ms. If idleFor has already overrun the slice, aheadMs is zero or negative and no
            // sleep happens, so real time can get ahead of the looper's clock but never fall
            // behind it.
            long aheadMs = (start + slice * SLICE_MS * 1_000_000L - System.nanoTime()) / 1_000_000L;
            if (aheadMs > 0) {
                try {
                    Thread.sleep(aheadMs);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns at once, leaving the remaining
                    // slices unrun.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Hands in one GPS fix a second, as the device's receiver does, moving east along the 45th parallel at the speed
     * given, at 300 m; returns the last fix's longitude.
     */
    public static double ride(int seconds, double speedMps) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        for (int second = 0; second < seconds; second++) {
            // Each second moves the longitude by speed over M_PER_DEG, which is about 78,715 m per
            // degree: at 10 m/s that adds about 0.000127 degrees a second.
            rideLon += speedMps / M_PER_DEG;
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(45);
            fix.setLongitude(rideLon);
            fix.setAltitude(300);
            fix.setAccuracy(4);
            fix.setSpeed((float) speedMps);
            fix.setBearing(90); // east, the receiver's course over ground
            // Stamped with both the wall clock and the elapsed-realtime clock at the moment it is
            // handed in, so each second's location carries its own times on both clocks.
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            // The location goes to the shadow location manager first; pass(1) then lets a real
            // second go by before the next one, so locations arrive one second apart on both
            // clocks.
            shadowOf(locationManager).simulateLocation(fix);
            pass(1);
        }
        return rideLon;
    }

    /** The page in the content slot of the home activity: its fragment class, and its page type where it has one. */
    static String currentPage(Activity activity) {
        // Looks up whatever fragment holds the home activity's content container, through the
        // framework FragmentManager.
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.ha_content);
        if (fragment == null) {
            return "none";
        }
        String page = fragment.getClass().getSimpleName();
        // Only BBaseFragment pages have a page definition, so other fragments are reported by
        // simple class name alone. Callers match the start of this string, so the class name must
        // stay first.
        if (fragment instanceof BBaseFragment) {
            page += " (" + ((BBaseFragment) fragment).getPageDefn().getPageType() + ")";
        }
        return page;
    }

    /**
     * Looks up the page before saving the screenshot, and both happen after the step's looper time
     * has run.
     */
    private static void report(Activity activity, String step, String png) throws IOException {
        System.out.println(step + ": page " + currentPage(activity));
        System.out.println("screenshot: " + save(activity, png).getAbsolutePath());
    }

    /** The window as the device's hardware renderer draws it (robolectric.pixelCopyRenderMode=hardware). */
    static File save(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out has zero width or height, and createBitmap rejects zero sizes,
        // so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        // The copy finishes through a callback posted to the main looper, so the looper is idled
        // right after the request. The callback ignores the result code, so the bitmap is written
        // whatever it holds.
        PixelCopy.request(activity.getWindow(), bitmap, result -> { }, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        // The file goes under the screenshot.dir property, or target when that is unset.
        // FileOutputStream needs the folder to exist already, and it overwrites a file of the same
        // name.
        File file = new File(System.getProperty("screenshot.dir", "target"), name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
