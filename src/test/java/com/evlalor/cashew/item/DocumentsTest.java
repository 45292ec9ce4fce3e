package com.evlalor.cashew.item;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;

import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.server.BackendServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DocumentsTest extends MediaListTest {

    private File data;

    /** The stand-in answers from a copy of the sample data, whose document this test changes. */
    @Override
    @Before
    public void startServer() throws Exception {
        data = copyData();
        server = new BackendServer(data).start(0);
    }

    @Test
    public void aDocumentDownloadsOpensFromItsCacheAndIsUpdatedInTheBackground() throws Exception {
        CashewActivity activity = openMediaList();
        install(activity, "com.example.reader", new IntentFilter(Intent.ACTION_VIEW, "application/pdf"));
        File served = new File(data, "files/guide.pdf");

        // First open: a cancellable progress dialog while it downloads, then the viewer
        tap(activity, "Guide");
        assertTrue(dialogText(), dialogText().contains("Downloading"));
        assertTrue(shadowOf(AppRunner.dialog()).isCancelable());
        Intent viewer = nextStarted(activity, 10000);
        assertNotNull(viewer);
        assertEquals("application/pdf", viewer.getType());
        File copy = new File(viewer.getData().getPath());
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(copy.toPath()));

        // The cached copy opens at once; the background check finds it unchanged
        tap(activity, "Guide");
        assertEquals(copy.getPath(), shadowOf(activity).getNextStartedActivity().getData().getPath());
        assertTrue(AppRunner.waitFor(() -> server.getRequestLog().contains("GET /files/guide.pdf 304"), 10000));

        // A newer document on the server: the cached copy still opens at once, the new one is
        // fetched in the background and opens next time
        Files.write(served.toPath(), "% 2nd edition\n".getBytes("US-ASCII"), java.nio.file.StandardOpenOption.APPEND);
        byte[] newer = Files.readAllBytes(served.toPath());
        served.setLastModified(System.currentTimeMillis() + 5000);
        tap(activity, "Guide");
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(AppRunner.waitFor(() -> ShadowToast.showedToast("The file has been updated."), 10000));
        tap(activity, "Guide");
        assertEquals(copy.getPath(), shadowOf(activity).getNextStartedActivity().getData().getPath());
        assertArrayEquals(newer, Files.readAllBytes(copy.toPath()));

        // A document the server doesn't have
        tap(activity, "Lost document");
        assertTrue(AppRunner.waitFor(() -> dialogText().contains("The download failed."), 10000));
    }
}
