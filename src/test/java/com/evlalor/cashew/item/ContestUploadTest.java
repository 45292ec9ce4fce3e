package com.evlalor.cashew.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.host.AppRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;

public class ContestUploadTest extends MediaListTest {

    private static void writePhoto(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    /** The gallery's answer to the app's query for a picked picture's file. */
    private static BaseCursor galleryRow(File file) {
        return new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return MediaStore.MediaColumns.DATA.equals(column) ? 0 : -1;
            }

            @Override
            public String getString(int column) {
                return file.getPath();
            }

            @Override
            public void close() {
            }
        };
    }

    private void assertUploaded(int count) throws IOException {
        assertEquals(count, server.getUploads().size());
        BufferedImage sent = ImageIO.read(server.getUploads().get(count - 1));
        assertEquals(640, sent.getWidth());
        assertEquals(480, sent.getHeight());
    }

    @Test
    public void aPhotoIsScaledCroppedUploadedAndTheAnswerOpens() throws Exception {
        CashewActivity activity = openMediaList();
        ShadowActivity shadow = shadowOf(activity);

        // The camera writes a square photo where the app asked
        tap(activity, "Take a picture");
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writePhoto(shot, 1600, 1600);
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(dialogText(), dialogText().contains("Uploading the picture..."));
        Intent opened = nextStarted(activity, 10000);
        assertNotNull(opened);
        assertEquals("tt://photos/gallery", opened.getStringExtra("kwUri"));
        assertUploaded(1);
        assertFalse(shot.exists());

        // A wide picture picked in the gallery; the gallery's file is kept
        tap(activity, "Pick a picture");
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File photo = new File(activity.getCacheDir(), "DCIM/wide.jpg");
        writePhoto(photo, 1800, 600);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).setCursor(picked, galleryRow(photo));
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertNotNull(nextStarted(activity, 10000));
        assertUploaded(2);
        assertTrue(photo.exists());

        // The gallery now shows both uploads after its two pictures
        Activity slides = AppRunner.follow(opened);
        assertTrue(AppRunner.waitFor(() -> screen(slides).contains("1/4"), 10000));

        // An error answer
        server.setAccessDenied("1", 51);
        tap(activity, "Pick a picture");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(AppRunner.waitFor(() -> dialogText().contains("An error occurred."), 10000));
        assertEquals(2, server.getUploads().size());
    }
}
