package com.dornelor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Integrity report against the HTTPS stand-in: only an APK hash the server doesn't know brings the device report. */
@RunWith(RobolectricTestRunner.class)
public class IntegrityReportTest {
    private ReportServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new ReportServer();
        server.pointReporterHere();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void unknownHashPostsDeviceReport() throws Exception {
        report();
        assertEquals(1, server.hashChecks().size());
        assertEquals(1, server.reports().size());
        assertTrue(server.reports().get(0).containsKey("MODEL"));
    }

    @Test
    public void knownHashPostsNothing() throws Exception {
        String apk = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(Paths.get(apk)));
        server.addKnownDigest(String.format("%040x", new BigInteger(1, sha1)));
        report();
        assertEquals(1, server.hashChecks().size());
        assertEquals(0, server.reports().size());
    }

    /** Starts the report as InitActivity does and waits until its background task has finished. */
    private void report() throws InterruptedException {
        LaunchActivity.onCreate(context);
        // The serial executor runs tasks in order, so this marker runs once the report task is done.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
    }
}
