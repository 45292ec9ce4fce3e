/*
 * Drives the media list's picture rows end to end: a camera capture and a gallery pick each send a
 * JPEG to the backend, the upload is checked to arrive at 640 by 480, and the app then starts an
 * activity carrying the answer's URI. The helpers write blank JPEGs of a chosen size, take the
 * for-result intent off the shadow's queue and check the newest upload. The single test depends on
 * its order: the gallery provider is installed before the list opens, the first opened intent is
 * reused later to view the gallery, and the refused upload comes last so the count stays at two.
 */
package com.evlalor.cashew.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.host.GalleryProvider;
import com.evlalor.cashew.item.contest.ContestFiles;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class ContestUploadTest extends MediaListTest {

    /**
     * Writes a blank JPEG of the given size and closes the stream even when encoding throws, so
     * the file is complete before the app reads it.
     */
    private static void writePhoto(OutputStream out, int width, int height) throws IOException {
        try {
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        } finally {
            out.close();
        }
    }

    /** The activity started for a result (it is also the next started one). */
    private static ShadowActivity.IntentForResult startedForResult(ShadowActivity shadow) {
        // The plain started-activity entry is drained first so that later getNextStartedActivity
        // or nextStarted calls don't return this same camera or pick intent.
        shadow.getNextStartedActivity();
        return shadow.getNextStartedActivityForResult();
    }

    private void assertUploaded(int count) throws IOException {
        assertEquals(count, server.getUploads().size());
        // count is 1-based, so with count 2 this reads uploads.get(1), the newest upload.
        BufferedImage sent = ImageIO.read(server.getUploads().get(count - 1));
        // A 1600x1600 capture and a 1280x480 pick must both come out at 640x480.
        assertEquals(640, sent.getWidth());
        assertEquals(480, sent.getHeight());
    }

    @Test
    public void aPhotoIsScaledCroppedUploadedAndTheAnswerOpens() throws Exception {
        GalleryProvider gallery = GalleryProvider.install();
        CashewActivity activity = openMediaList();
        ShadowActivity shadow = shadowOf(activity);

        // The camera writes a square photo to the file of the URI it gets
        tap(activity, "Take a picture");
        ShadowActivity.IntentForResult camera = startedForResult(shadow);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Cursor file = activity.getContentResolver().query(output, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        assertTrue(file.moveToFirst());
        // The camera is simulated by writing the photo to the path the content resolver reports
        // for the output URI, before RESULT_OK is delivered.
        writePhoto(new FileOutputStream(file.getString(0)), 1600, 1600);
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(dialogText(), dialogText().contains("Uploading the picture..."));
        Intent opened = nextStarted(activity, 10000);
        assertNotNull(opened);
        assertEquals("tt://photos/gallery", opened.getStringExtra("kwUri"));
        assertUploaded(1);
        // After a capture has been uploaded, the contest file must no longer exist.
        assertFalse(ContestFiles.contestFile().exists());

        // A wide picture picked in the gallery; the gallery's file is kept
        tap(activity, "Pick a picture");
        ShadowActivity.IntentForResult pick = startedForResult(shadow);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File photo = new File(activity.getCacheDir(), "wide.jpg");
        writePhoto(new FileOutputStream(photo), 1280, 480);
        long photoSize = photo.length();
        Uri picked = gallery.add(photo);
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertNotNull(nextStarted(activity, 10000));
        assertUploaded(2);
        assertEquals(photoSize, photo.length());

        // The gallery now shows both uploads after its two pictures
        Activity slides = AppRunner.follow(opened);
        assertTrue(AppRunner.waitFor(() -> screen(slides).contains("1/4"), 10000));

        // An error answer
        server.setAccessDenied("1", 51);
        tap(activity, "Pick a picture");
        shadow.receiveResult(startedForResult(shadow).intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(AppRunner.waitFor(() -> dialogText().contains("An error occurred."), 10000));
        assertEquals(2, server.getUploads().size());
    }
}
