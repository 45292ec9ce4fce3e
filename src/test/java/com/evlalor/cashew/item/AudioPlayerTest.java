/*
 * Drives the media list's audio panel through a whole session: Album plays its first track, the
 * title opens the panel and the position advances. Play toggles pause, next loads the last track
 * whose end clears and hides the panel, stop does the same, and a missing track shows an error in
 * the open panel. Track durations come from ShadowMediaPlayer media info registered per URL, and
 * playback time passes by idling the main looper by hand.
 */
package com.evlalor.cashew.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlalor.cashew.R;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.host.AppRunner;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

public class AudioPlayerTest extends MediaListTest {

    private static String text(CashewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The panel's bottom margin is 0 when it is open and minus its height when it is hidden, which
     * is what the assertions below compare.
     */
    private static int panelMargin(CashewActivity activity) {
        return ((RelativeLayout.LayoutParams) activity.findViewById(R.id.player).getLayoutParams()).bottomMargin;
    }

    private static int buttonImage(CashewActivity activity) {
        // Returns the resource id the play button's drawable was created from, so the play and
        // pause images can be told apart.
        return shadowOf(((ImageButton) activity.findViewById(R.id.player_play)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tracksPlayInThePanelOneAfterTheOtherUntilTheLast() {
        // The stand-in serves the mp3 files; the shadowed MediaPlayer plays them for these durations
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "files/track1.mp3"), new MediaInfo(185000, 0));
        // 185000 ms shows as 03:05 and becomes the seek bar's maximum, while 3000 ms shows as
        // 00:03.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "files/track2.mp3"), new MediaInfo(3000, 0));
        CashewActivity activity = openMediaList();
        View player = activity.findViewById(R.id.player);
        SeekBar seek = (SeekBar) activity.findViewById(R.id.player_seek);

        tap(activity, "Album");
        assertTrue(AppRunner.waitFor(() -> text(activity, R.id.player_title).equals("First track"), 10000));
        // %23 is an encoded #, so the album item is fetched as #album-1.
        assertTrue(server.getRequestLog().contains("GET /getItemContent/1/tabBar/%23album-1/0/0/ 200"));
        assertEquals("03:05", text(activity, R.id.player_duration));
        assertEquals(185000, seek.getMax());
        assertEquals(R.drawable.player_pause, buttonImage(activity));

        // The title opens the whole panel; the position moves on as the track plays
        activity.findViewById(R.id.player_title).performClick();
        // Waits 700 ms on a condition that never holds, which gives the panel's open animation
        // time to finish.
        AppRunner.waitFor(() -> false, 700);
        assertEquals(0, panelMargin(activity));
        // Idling 5 s of main-looper time plays the track forward, so the label should read 00:01
        // to 00:09 and the seek bar should be at least 5000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // the player's thread may still hand over a position it read during those 5 s: wait for a later one
        assertTrue(AppRunner.waitFor(() -> text(activity, R.id.player_position).startsWith("00:0")
                && !text(activity, R.id.player_position).equals("00:00") && seek.getProgress() >= 5000, 5000));

        // Pause and play again
        activity.findViewById(R.id.player_play).performClick();
        // The first click pauses and shows the play image, and the second resumes and shows pause
        // again.
        assertEquals(R.drawable.player_play, buttonImage(activity));
        activity.findViewById(R.id.player_play).performClick();
        assertEquals(R.drawable.player_pause, buttonImage(activity));

        // Next loads nextMp3, the last track of the album, which ends the playback
        activity.findViewById(R.id.player_next).performClick();
        assertTrue(AppRunner.waitFor(() -> text(activity, R.id.player_title).equals("Second track"), 10000));
        assertEquals("00:03", text(activity, R.id.player_duration));
        // 4 s is past the 3 s length of the last track, so playback ends and the title clears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(AppRunner.waitFor(() -> text(activity, R.id.player_title).isEmpty(), 5000));
        AppRunner.waitFor(() -> false, 700);
        // A margin of minus the panel's height means the panel is fully hidden.
        assertEquals(-player.getHeight(), panelMargin(activity));
        for (String request : server.getRequestLog()) {
            // No request may ask for #album- with nothing after the dash.
            assertFalse(request, request.contains("%23album-/"));
        }

        // Stop
        tap(activity, "Album");
        assertTrue(AppRunner.waitFor(() -> text(activity, R.id.player_title).equals("First track"), 10000));
        // Stop clears the title and hides the panel, just as the end of the album did.
        activity.findViewById(R.id.player_stop).performClick();
        assertTrue(AppRunner.waitFor(() -> text(activity, R.id.player_title).isEmpty(), 5000));
        AppRunner.waitFor(() -> false, 700);
        assertEquals(-player.getHeight(), panelMargin(activity));

        // A track the backend doesn't have shows the error in the opened panel
        tap(activity, "Lost track");
        // The error text takes the place of the track title.
        assertTrue(AppRunner.waitFor(() -> text(activity, R.id.player_title).equals("The track could not be loaded."), 10000));
        AppRunner.waitFor(() -> false, 700);
        // The panel stays open so the error can be seen.
        assertEquals(0, panelMargin(activity));
    }
}
