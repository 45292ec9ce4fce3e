/*
 * Checks the web rows of the media list: one is handed to the browser, the other loads in a
 * WebViewFragment whose refresh menu, link routing and back handling are driven through
 * Robolectric's WebView shadow. The links helper reads the served page itself so the test knows
 * which hrefs the WebViewClient will be asked about. The steps build on each other: the routing
 * loop leaves started intents in the shadow's queue, and the back checks need the history entries
 * pushed just before them.
 */
package com.evlalor.cashew.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.evlalor.cashew.R;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.item.itemlist.ItemListFragment;
import com.evlalor.cashew.item.webview.WebViewFragment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class WebPageTest extends MediaListTest {

    /** The links of the page the WebView loads, fetched from the same URL. */
    private static List<String> links(String url) throws Exception {
        // Reads the page again from the server over a plain URL connection and collects each
        // double-quoted href value in document order; single-quoted or unquoted hrefs are not
        // matched.
        try (InputStream in = new URL(url).openStream()) {
            Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<String> links = new ArrayList<String>();
            while (m.find()) {
                links.add(m.group(1));
            }
            return links;
        }
    }

    @Test
    public void aWebPageLoadsAndHandsItsAppLinksToTheLauncher() throws Exception {
        CashewActivity activity = openMediaList();

        // A .../yes page opens in the browser
        tap(activity, "About in the browser");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.baseUrl() + "getItemContent/1/web/about", browser.getDataString());

        tap(activity, "Links");
        // The fragment and its view must both exist before the WebView can be looked up.
        assertTrue(AppRunner.waitFor(() -> top(activity) instanceof WebViewFragment && top(activity).getView() != null, 10000));
        WebViewFragment page = (WebViewFragment) top(activity);
        WebView web = (WebView) page.getView().findViewById(R.id.content);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "getItemContent/1/web/links", url);

        // Refresh menu
        MenuBuilder menu = new MenuBuilder(activity);
        page.onCreateOptionsMenu(menu, null);
        // The refresh item is expected at id 0, and selecting it must reload the WebView exactly
        // once.
        assertEquals("Refresh", menu.findItem(0).getTitle().toString());
        page.onOptionsItemSelected(menu.findItem(0));
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // A tap on a link: phone, mail, sms, PDF and tt:// links go to LinkLauncher, the web page loads others
        WebViewClient client = shadowOf(web).getWebViewClient();
        List<String> links = links(url);
        // The page holds six links; the first is kept aside as more and the other five are checked
        // in the loop.
        assertEquals(6, links.size());
        String more = links.remove(0);
        for (String link : links) {
            assertEquals(link, !link.startsWith("http://example.com"), client.shouldOverrideUrlLoading(web, link));
        }
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        // A phone link without slashes dials too
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0240000001"));
        Intent dialed = null;
        // Drains every intent the routing so far has started and keeps the last ACTION_DIAL one,
        // which is the one for this tel: link.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            dialed = Intent.ACTION_DIAL.equals(started.getAction()) ? started : dialed;
        }
        assertEquals("tel:0240000001", dialed.getDataString());

        // Back leaves the first page; once the user has moved on, it goes to the page's script
        assertTrue(page.canGoBack());
        // With the links page and then the about page in history and the about page finished
        // loading, canGoBack must return false and, as its side effect, load the page's
        // backButtonPressed script.
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).pushEntryToHistory(server.baseUrl() + "getItemContent/1/web/about");
        client.onPageFinished(web, server.baseUrl() + "getItemContent/1/web/about");
        assertFalse(page.canGoBack());
        assertEquals("javascript:backButtonPressed();", shadowOf(web).getLastLoadedUrl());
        // By now a Downloading dialog is up and the server must have served the guide PDF with
        // status 200.
        assertTrue(dialogText(), dialogText().contains("Downloading"));
        assertTrue(AppRunner.waitFor(() -> server.getRequestLog().contains("GET /files/guide.pdf 200"), 10000));
        // The held-back first link is taken by the app as well and must put an item list with a
        // Harbour row on top, in place of the web page.
        assertTrue(client.shouldOverrideUrlLoading(web, more));
        assertTrue(AppRunner.waitFor(() -> top(activity) instanceof ItemListFragment && row(activity, "Harbour") >= 0, 10000));
        assertFalse(top(activity) == page);
    }
}
