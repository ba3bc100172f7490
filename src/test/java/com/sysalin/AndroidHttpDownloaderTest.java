/*
 * Checks the HTTP download job end to end against a local web server that serves one fixed body.
 * It runs the job with a Java handler, then reports to the native host through startAsync_c, then
 * fetches a chunked path, then a missing path, then an aborted download. The run helper starts a
 * job, records every state and progress the handler sees, and waits for the first state other than
 * DOWNLOADING. Native calls are collected in NativeHost's static record, so setUp drains that
 * record before each test.
 */
package com.sysalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sysalin.AndroidHttpDownloader.Job;
import com.sysalin.AndroidHttpDownloader.JobState;
import com.sysalin.host.LocalWeb;
import com.sysalin.host.NativeHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeHost.Downloader.class)
public class AndroidHttpDownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * 300 KiB, which is 307200 bytes; it is large enough that the download reports several
     * progress steps before it ends.
     */
    private final byte[] body = new byte[300 * 1024];
    private HttpServer server;
    private File dest;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same bytes on every run, so a failure can be reproduced.
        new Random(1).nextBytes(body);
        server = LocalWeb.serve(body);
        dest = new File(folder.getRoot(), "catalog.bin");
        // take() empties the native call record, so calls left by an earlier test cannot match
        // here.
        NativeHost.take();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs a job to its end; each entry is the state and progress the handler saw. */
    private List<String> run(Job job, boolean abortOnProgress) throws Exception {
        // The handler may run on a thread other than the test's, so the list must allow appends
        // while the test thread reads it.
        List<String> seen = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        job.startAsync(j -> {
            seen.add(j.jobState() + " " + j.progress01());
            // The first state other than DOWNLOADING ends the wait, so a job that never leaves
            // DOWNLOADING fails the ten-second await.
            if (j.jobState() != JobState.DOWNLOADING) {
                done.countDown();
            } else if (abortOnProgress && j.progress01() > 0) {
                // abort() is called on every DOWNLOADING report with positive progress until the
                // job ends, not just the first one.
                j.abort();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return seen;
    }

    @Test
    public void downloadsWithProgressToJavaHandlerAndNativeHost() throws Exception {
        String url = LocalWeb.url(server, "/data");
        Job job = new AndroidHttpDownloader().makeJob(url, dest.getPath());
        List<String> seen = run(job, false);
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
        assertEquals("DOWNLOADING 0.0", seen.get(0));
        assertEquals("SUCCEEDED 1.0", seen.get(seen.size() - 1));
        double last = 0;
        // Only the entries between the first and the last are checked, and each must be strictly
        // above the one before. If there were none, last would stay 0 and the check below would
        // fail, so at least one DOWNLOADING 1.0 report must come before SUCCEEDED.
        for (String s : seen.subList(1, seen.size() - 1)) {
            double progress = Double.parseDouble(s.substring("DOWNLOADING ".length()));
            assertTrue(progress > last);
            last = progress;
        }
        assertEquals(1.0, last, 0);

        dest.delete();
        new AndroidHttpDownloader().makeJob(url, dest.getPath()).startAsync_c(77);
        // The native run reports through NativeHost instead of a handler, so the test polls the
        // record until the ending event appears. The first and last calls are expected to mirror
        // the Java sequence: state 0 at 0.0 first, and state 2 at 1.0 last.
        assertTrue(NativeHost.await(() -> NativeHost.received().contains("handleNativeEvent[77, 2, , 1.0]")));
        List<String> calls = NativeHost.received();
        assertEquals("handleNativeEvent[77, 0, , 0.0]", calls.get(0));
        assertEquals("handleNativeEvent[77, 2, , 1.0]", calls.get(calls.size() - 1));
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));

        dest.delete();
        // Only the final state and the file contents are checked for the chunked path, not the
        // progress steps.
        Job chunked = new Job(LocalWeb.url(server, "/chunked"), dest);
        run(chunked, false);
        assertEquals(JobState.SUCCEEDED, chunked.jobState());
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void notFoundAndAbortEndFailedWithNoFile() throws Exception {
        Job missing = new Job(LocalWeb.url(server, "/missing"), dest);
        run(missing, false);
        assertEquals(JobState.FAILED, missing.jobState());
        assertTrue(missing.error().contains("FileNotFoundException"));
        assertFalse(dest.exists());

        Job aborted = new Job(LocalWeb.url(server, "/data"), dest);
        List<String> seen = run(aborted, true);
        assertEquals(JobState.FAILED, aborted.jobState());
        // An aborted job ends FAILED with an empty error string, while the missing path carries
        // the exception name. Neither leaves a partial file behind.
        assertEquals("", aborted.error());
        assertNotEquals(1.0, aborted.progress01(), 0);
        assertFalse(dest.exists());
        assertTrue(seen.get(seen.size() - 1).startsWith("FAILED"));
    }
}
