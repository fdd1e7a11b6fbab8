/*
 * Runs the LaunchApp test class in-process from a plain main method, handing it the command-line
 * steps through a system property and ending the JVM with the run's outcome.
 */
package com.ralrevio.bolt.launch;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app under Robolectric, the host here (README: the start command). Each argument is a button press as
 * the device sends it, "position.action" (for example power_button.pressed), or wait.N to let N seconds pass; several
 * may be given, space or comma separated. The presses reach {@link LaunchApp} through the system property launch.presses.
 */
public final class Launch {

    private Launch() {
    }

    public static void main(String[] args) {
        // Set before JUnitCore runs so that LaunchApp.run can read it; joining with spaces lets
        // each argument be split again there, so the arguments "a,b" and "c" yield three steps.
        System.setProperty(LaunchApp.PRESSES, String.join(" ", args));
        Result result = new JUnitCore().run(LaunchApp.class);
        // JUnitCore.run has no listener added here and prints nothing itself, so each failure's
        // trace goes to stderr before the exit.
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Robolectric's looper thread is not a daemon: end the JVM here
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
