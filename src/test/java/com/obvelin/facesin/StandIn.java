/*
 * Runs a server program as a separate Java process on this test class path and blocks until it
 * prints READY. It then keeps the process running for every later test in this JVM and copies its
 * output to standard output from a daemon thread. The started flag and the Process object are kept
 * in system properties, which every class loader in the JVM shares, so start and stop pair up
 * through those keys. A shutdown hook destroys the process when this JVM exits.
 */
package com.obvelin.facesin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Starts the stand-in server (stubs/server) once per JVM, as a child JVM on this class path, and
 * stops it when this JVM exits. Its output goes to this JVM's standard output.
 */
public final class StandIn {

    private StandIn() {
    }

    public static synchronized void start() throws Exception {
        // A system property rather than a static field: each Robolectric sandbox loads this class anew.
        if (System.getProperty("standin.started") != null) return;
        // The child uses this JVM's own java binary and class path and is given a seed file and
        // keystore arguments. Its error stream is merged into the output read below.
        final Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                "com.obvelin.facesin.standin.StandInServer", "stubs/server/seed.json", "target/standin/server.p12", "changeit")
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Lines before READY are echoed. A null line means the child's output ended before it was
        // ready, so the start fails.
        for (String line = out.readLine(); !"READY".equals(line); line = out.readLine()) {
            if (line == null) throw new IllegalStateException("the stand-in server did not start");
            System.out.println(line);
        }
        // The flag is set only after READY, so a failed start leaves it clear and the next call
        // tries again.
        System.setProperty("standin.started", "true");
        System.getProperties().put("standin.process", server);
        // Output keeps being read after READY; a child whose pipe is never drained can block once
        // the pipe buffer fills.
        Thread log = new Thread(() -> {
            try {
                for (String line = out.readLine(); line != null; line = out.readLine()) System.out.println("stand-in: " + line);
            } catch (Exception ignored) {
            }
        });
        // As a daemon, the reader does not keep the JVM alive after the tests end.
        log.setDaemon(true);
        log.start();
    }

    /** The server goes down, as when its host is unreachable; start() brings it back, as seeded. */
    public static synchronized void stop() throws Exception {
        // Requires a prior start() in this JVM; otherwise the removed value is null and the next
        // line fails.
        Process server = (Process) System.getProperties().remove("standin.process");
        server.getOutputStream().close(); // it exits when its standard input closes
        // Clearing the flag only after the process has exited means the next start() launches a
        // new server only once the old one is gone.
        server.waitFor();
        System.clearProperty("standin.started");
    }
}
