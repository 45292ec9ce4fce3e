package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.WebView;
import android.widget.ImageView;

import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.host.AppRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class EvernoteNoteTest extends EvernoteTest {

    @Test
    public void aNoteShowsTitleDateAndAPageThatTurnsItsEnmlIntoHtmlWithItsResourcesSavedLocally() throws Exception {
        CashewActivity activity = launchSignedIn();
        tapRow(activity, "Travel");
        waitForText(activity, "Lisbon");
        // Its thumbnail is loaded before the note opens
        ImageView thumbnail = row(activity, "Lisbon").findViewById(R.id.picture);
        assertTrue(AppRunner.waitFor(() -> thumbnail.getDrawable() != null, 10000));
        tapRow(activity, "Lisbon");
        assertTrue(page(activity), waitForText(activity, "Lisbon\n" + date(1709371800000L)));
        WebView web = top(activity).getView().findViewById(R.id.WebView_Text);
        assertTrue(AppRunner.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 5000));
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        // With the asset base URL, the ./ script paths resolve to the app's assets.
        assertEquals("file:///android_asset/", page.baseUrl);

        // The page names the scripts the app ships, reads the note's ENML from its local file and
        // gives enml.HTMLOfENML the resources by body hash.
        for (String script : new String[] {"xml_parser.js", "xml_writer.js", "enml.js"}) {
            assertTrue(page.data, page.data.contains("src='./" + script + "'"));
            try (InputStream in = activity.getAssets().open(script)) {
                // Each script asset must exist and have a first byte; read() returns -1 for an
                // empty one.
                assertTrue(in.read() > 0);
            }
        }
        // Lets the page, which is itself loaded from a file URL, request the note's local ENML
        // file.
        assertTrue(web.getSettings().getAllowFileAccessFromFileURLs());
        // Captures the local path of the ENML file the page requests.
        Matcher enml = Pattern.compile("client.open\\('GET', 'file://([^']+)'\\)").matcher(page.data);
        assertTrue(page.data, enml.find());
        File content = new File(enml.group(1));
        assertTrue(new String(Files.readAllBytes(content.toPath()), StandardCharsets.UTF_8)
                .contains("<p>Trams and <b>tiles</b>.</p><en-media type=\"image/png\" hash=\"c1734ec354c0aba9d42cf21c0988ed45\"/>"));
        // Captures the object literal passed as the resource map; the greedy .* runs to the last
        // closing brace before the end of the call.
        Matcher map = Pattern.compile("enml.HTMLOfENML\\(client.responseText, (\\{.*\\})\\);").matcher(page.data);
        assertTrue(page.data, map.find());
        JSONObject image = new JSONObject(map.group(1)).getJSONObject("c1734ec354c0aba9d42cf21c0988ed45");
        assertEquals("80x80_blue.png", image.getString("filename"));
        File local = new File(image.getString("localpath"));
        // The resource is saved in its own file, apart from the ENML.
        assertNotEquals(content, local);
        // The whole 80x80 picture, not the thumbnail loaded before
        Bitmap saved = BitmapFactory.decodeFile(local.getPath());
        assertEquals("80x80", saved.getWidth() + "x" + saved.getHeight());
        assertEquals("file://" + local.getPath(), image.getString("path"));
    }
}
