/*
 * Creates a note in a notebook end to end. A simulated GPS fix and the gallery provider are set up
 * before launch, and a save without a title is shown to fail. A camera capture is then answered by
 * writing a JPEG to the Uri the app asked for, and the titled note is saved. Last, the note is
 * read back from the test server to check its notebook, its ENML content, its location and its one
 * scaled-down JPEG resource.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.evernote.edam.type.Note;
import com.evernote.edam.type.Resource;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.host.GalleryProvider;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class EvernoteNewNoteTest extends EvernoteTest {

    @Test
    public void aNewNoteWithAPhotoIsSavedWithTheLocationIntoItsNotebookAndShowsInTheList() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Grants fine location, enables the GPS provider and feeds it a current fix, so the app
        // can read a position for the note.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.7979);
        here.setLongitude(-9.3904);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);

        // Installed before launch; the query below resolves the camera's output Uri through the
        // content resolver to a file path.
        GalleryProvider.install();
        CashewActivity activity = launchSignedIn();
        tapRow(activity, "Travel");
        waitForText(activity, "Lisbon");
        menu(activity, "New note");

        // Without a title Evernote refuses the note.
        menu(activity, "Save");
        assertTrue(AppRunner.waitFor(() -> dialogText().contains("The note could not be saved."), 10000));
        ((AlertDialog) AppRunner.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        menu(activity, "Add");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app names where the camera must put the photo, and the DATA column of that Uri gives
        // the file path to write.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Cursor file = activity.getContentResolver().query(output, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        assertTrue(file.moveToFirst());
        try (FileOutputStream out = new FileOutputStream(file.getString(0))) {
            // Writes a blank 960x720 bitmap to that path as a JPEG at quality 90, as a camera
            // would.
            Bitmap.createBitmap(960, 720, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // With EXTRA_OUTPUT the photo is already at the given Uri, so the result carries no data
        // intent.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // A fixed one-second wait, since the condition is never true.
        AppRunner.waitFor(() -> false, 1000);

        // The form shows again after the photo; Save is tapped with the focus still in the text.
        EditText title = top(activity).getView().findViewById(R.id.title);
        EditText text = top(activity).getView().findViewById(R.id.content);
        title.requestFocus();
        title.setText("Sintra");
        text.requestFocus();
        text.setText("Palaces in the hills.");
        menu(activity, "Save");
        // After saving, the notebook's list shows the new note beside the existing one.
        assertTrue(page(activity), waitForText(activity, "Sintra"));
        assertTrue(page(activity), page(activity).contains("Lisbon"));

        Note note = server.evernote.getNotes("alice").get("Sintra");
        assertEquals(server.evernote.getNotebooks("alice").get("Travel").getGuid(), note.getNotebookGuid());
        // The text is stored as a paragraph followed by an en-media reference to the photo.
        assertTrue(note.getContent(), note.getContent().contains("<p>Palaces in the hills.</p><en-media hash=\""));
        assertEquals(38.7979, note.getAttributes().getLatitude(), 1e-6);
        assertEquals(-9.3904, note.getAttributes().getLongitude(), 1e-6);
        assertEquals(1, note.getResources().size());
        Resource photo = note.getResources().get(0);
        assertEquals("image/jpeg", photo.getMime());
        byte[] jpeg = photo.getData().getBody();
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, size);
        // Only the bounds are decoded: the 960-pixel-wide capture is stored 320 pixels wide.
        assertEquals(320, size.outWidth);
        assertEquals("image/jpeg", size.outMimeType);
    }
}
