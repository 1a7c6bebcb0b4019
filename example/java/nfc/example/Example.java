/*
 * Runs the single play test from main through JUnit, so the program starts as a plain Java program
 * yet still gets the Android environment that Robolectric builds. One Host lives for the whole
 * input, so what a line does stays in force for the lines after it, such as a delivered tag or a
 * paused activity.
 */
package nfc.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the app: reads lines from standard input and prints, for each, what the app sees (see
 * README.md). Robolectric plays the phone, so this runs as a Robolectric test.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Example.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Failures print their stack traces first; the exit status is 1 when the test failed or
        // threw, else 0.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        Host host = new Host();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // Blank lines and lines starting with # are neither echoed nor sent, so an input file
            // can carry notes.
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String seen = host.run(line);
            if (!seen.isEmpty()) {
                System.out.println(seen);
            }
        }
    }
}
