/*
 * Starts the example host in a separate JVM, pointed at a given server with a given script, and
 * returns what it printed. The child reuses this JVM's runtime, library path and class path, so it
 * runs the same classes as the test. All of its output is read until the stream ends. Only lines
 * with the host prefix are returned. A nonzero exit fails the calling test with the full output.
 */
package com.brivelor.sync;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Another device of the same or another user: a run of the example host in its own process. */
public final class OtherDevice {

    private OtherDevice() {
    }

    /** Runs the host with this script against the server; returns what it printed. */
    public static List<String> run(String server, String script) throws Exception {
        // The server URL and the script reach the child only as the host.server and host.script
        // system properties.
        ProcessBuilder builder = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Drobolectric.usePreinstrumentedJars=false",
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Dhost.server=" + server, "-Dhost.script=" + script,
                "-cp", System.getProperty("java.class.path"),
                "com.brivelor.sync.example.ExampleHostRun");
        // Merging stderr into stdout lets the one reader drain both streams, so the child cannot
        // block on a full error pipe.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        List<String> printed = new ArrayList<String>();
        StringBuilder all = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null;) {
                all.append(line).append('\n');
                // Only prefixed lines are kept, with the 6-character "host: " removed; for example
                // "host: shared from x" becomes "shared from x".
                if (line.startsWith("host: ")) {
                    printed.add(line.substring(6));
                }
            }
        }
        // The boolean result is ignored. If the child is still running after five minutes,
        // exitValue throws IllegalThreadStateException.
        process.waitFor(5, TimeUnit.MINUTES);
        // Passing the whole output as the message shows everything the child printed when the exit
        // code is not 0.
        assertEquals(all.toString(), 0, process.exitValue());
        return printed;
    }
}
