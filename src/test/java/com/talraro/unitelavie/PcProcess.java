/*
 * Starts the PC program as a child JVM inside a network namespace and turns each of its output
 * lines into an event the tests can wait for. The constructor builds the classpath, launches "ip
 * netns exec" with java, and starts a daemon thread that echoes every line and queues it in
 * mEvents. It then blocks until the program reports "ready". send() writes command lines to the
 * program's standard input. await() moves lines from the queue into mSeen and removes the first
 * line that matches, so each event is consumed once and events may be awaited in any order.
 */
package com.talraro.unitelavie;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The PC stand-in (stubs/pc) run in the PC's network namespace of stubs/lan.sh, whose name and
 * address the run gives as -Dlan.pc.namespace and -Dlan.pc.address.
 */
public class PcProcess implements AutoCloseable {

    private final Process mProcess;
    private final PrintWriter mInput;
    /**
     * Written only by the reader thread and drained by await on the test thread, hence a
     * thread-safe queue.
     */
    private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<>();
    /**
     * Lines already read but not yet matched; only await touches this list.
     */
    private final List<String> mSeen = new ArrayList<>();

    public PcProcess(String... options) throws IOException {
        this("pcstandin.PcStandIn", Arrays.asList(options));
    }

    /** A stand-in program, by its main class, in the PC's namespace. */
    protected PcProcess(String mainClass, List<String> options) throws IOException {
        String build = System.getProperty("build.dir", "target");
        // Test classes, then main classes, then the trimmed contents of <build>/classpath.txt; if
        // that file is missing, the constructor throws IOException.
        String classpath = build + "/test-classes" + File.pathSeparator + build + "/classes"
                + File.pathSeparator + new String(Files.readAllBytes(Paths.get(build, "classpath.txt")),
                StandardCharsets.UTF_8).trim();
        // The namespace comes from -Dlan.pc.namespace, and the "--address" option precedes the
        // caller's options.
        List<String> command = new ArrayList<>(Arrays.asList("ip", "netns", "exec",
                System.getProperty("lan.pc.namespace"), "java", "-cp", classpath, mainClass,
                "--address", address()));
        command.addAll(options);
        // Standard error is merged into the output, so error lines also become events.
        mProcess = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Auto-flush is on, so each send() reaches the program at once.
        mInput = new PrintWriter(mProcess.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(
                    new InputStreamReader(mProcess.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = lines.readLine()) != null) {
                    System.out.println("[" + mainClass + "] " + line);
                    mEvents.add(line);
                }
            } catch (IOException ignored) {
                // the stand-in ended
            }
        }, mainClass + "-output");
        // A daemon thread does not keep the test JVM alive if the program's output never closes.
        reader.setDaemon(true);
        reader.start();
        // The constructor returns only once "ready" arrives; otherwise await throws AssertionError
        // after 20 seconds.
        await("ready", null, Duration.ofSeconds(20));
    }

    public static String address() {
        return System.getProperty("lan.pc.address");
    }

    public void send(String command) {
        mInput.println(command);
    }

    /**
     * Waits for an event line that starts with the prefix, while the host lets time pass; returns
     * the line.
     */
    public String await(String prefix, AppHost host, Duration timeout) {
        long end = System.nanoTime() + timeout.toNanos();
        while (System.nanoTime() < end) {
            // Earlier unmatched lines are checked first; the method returns right after the
            // removal, so iteration never continues over the changed list.
            for (String line : mSeen) {
                if (line.startsWith(prefix)) {
                    mSeen.remove(line);
                    return line;
                }
            }
            try {
                // With a host, poll does not wait, and app time instead advances 100 ms per round;
                // without one, poll blocks for up to 100 ms. A received line restarts the loop so
                // it is checked at once.
                String line = mEvents.poll(host == null ? 100 : 0, TimeUnit.MILLISECONDS);
                if (line != null) {
                    mSeen.add(line);
                    continue;
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the wait ends with the same AssertionError
                // as a timeout.
                Thread.currentThread().interrupt();
                break;
            }
            if (host != null) {
                host.run(Duration.ofMillis(100));
            }
        }
        // The message lists every unmatched line, to show what the program did report.
        throw new AssertionError("the stand-in did not report '" + prefix + "'; it reported " + mSeen);
    }

    @Override
    public void close() throws InterruptedException {
        send("quit");
        // Gives the program 5 seconds to act on "quit", then kills it and waits until it has
        // ended.
        if (!mProcess.waitFor(5, TimeUnit.SECONDS)) {
            mProcess.destroyForcibly().waitFor();
        }
    }
}
