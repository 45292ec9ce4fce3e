/*
 * Exercises the slideshow screens opened from the media list: swiping between pictures, pinch zoom
 * and refitting of a TouchImageView, the thumbnail grid, and returning from a thumbnail to the
 * slideshow at that picture. Touch input is built as raw MotionEvents dispatched straight to
 * views, and each new screen is reached by following the intent the previous one started. The
 * checks expect the sample slideshow to hold exactly two pictures, the first showing Blue.
 */
package com.evlalor.cashew.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.evlalor.cashew.R;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.item.slideshow.SlideShowActivity;
import com.evlalor.cashew.item.slideshow.SlideShowLayout;
import com.evlalor.cashew.item.slideshow.SlideShowPreviewActivity;
import com.evlalor.cashew.item.slideshow.TouchImageView;

import org.junit.Test;

public class SlideshowTest extends MediaListTest {

    /** A touch event with one pointer per (x, y) pair. */
    private static MotionEvent touch(int action, float... xy) {
        // Coordinates come as x,y pairs, so an odd-length array drops its last value; two pairs
        // give a two-finger event with pointer ids 0 and 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time, event time, meta and button state, device id, edge flags, source and flags
        // are all 0, with x and y precision 1.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static TouchImageView image(SlideShowLayout layout, int page) {
        // Pages are the layout's children in order, so page 0 is the first picture; the child must
        // already have been added.
        return (TouchImageView) layout.getChildAt(page).findViewById(R.id.image);
    }

    @Test
    public void theSlideShowSwipesZoomsAndOpensTheGridAndBack() {
        CashewActivity activity = openMediaList();
        tap(activity, "Slide show");
        Activity slides = AppRunner.follow(nextStarted(activity, 5000));
        assertTrue(slides instanceof SlideShowActivity);
        SlideShowLayout layout = (SlideShowLayout) slides.findViewById(R.id.slideshow);
        // Waits until the counter reads 1/2 and both pages hold a drawable, so the swipe and zoom
        // below act on loaded images.
        assertTrue(AppRunner.waitFor(() -> screen(slides).contains("1/2") && layout.getChildCount() > 1
                && image(layout, 0).hasDrawable() && image(layout, 1).hasDrawable(), 10000));
        assertTrue(screen(slides), screen(slides).contains("Blue"));

        // Swipe left to the second picture
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 250, 200));
        // The finger travels left 230 pixels in two steps, from x=250 to x=20, and the assertion
        // below expects the layout to settle on index 1 once it lifts.
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 200));
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 200));
        layout.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 20, 200));
        assertTrue(AppRunner.waitFor(() -> layout.getCurrentIndex() == 1 && screen(slides).contains("2/2"), 5000));

        // Pinch to zoom it twice
        TouchImageView red = image(layout, 1);
        // fit is the scale the picture has before any gesture and is the baseline for the zoom
        // check.
        float fit = red.getCurrentScale();
        red.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
        // The second finger goes down at x=200, so the pointers start 100 pixels apart; the index
        // shift puts pointer index 1 into the action.
        red.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200));
        red.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 200, 250, 200));
        // Moving the fingers to 50 and 250 widens the gap to 200, twice the starting 100, so the
        // scale must double.
        assertEquals(2 * fit, red.getCurrentScale(), 0.001f);
        assertFalse(red.isAtMinScale());
        red.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 200, 250, 200));
        red.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 200));

        // A later layout, at another size, fits it again, centred
        red.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // Laying out at 640x400 must refit the picture centred: for example a 320-wide bitmap at
        // scale 1.5 gives x = (640 - 480) / 2 = 80.
        red.layout(0, 0, 640, 400);
        Bitmap bitmap = ((BitmapDrawable) red.getDrawable()).getBitmap();
        float scale = red.getCurrentScale();
        assertEquals((640 - scale * bitmap.getWidth()) / 2, red.getCurrentTranslation().x, 0.5f);
        assertEquals((400 - scale * bitmap.getHeight()) / 2, red.getCurrentTranslation().y, 0.5f);

        // The list button opens the grid of thumbnails
        slides.findViewById(R.id.button_list).performClick();
        Activity grid = AppRunner.follow(nextStarted(slides, 5000));
        assertTrue(grid instanceof SlideShowPreviewActivity);
        ListView rows = (ListView) grid.findViewById(android.R.id.list);
        assertTrue(AppRunner.waitFor(() -> rows.getChildCount() == 1
                && ((ImageView) rows.getChildAt(0).findViewById(R.id.image_2)).getDrawable() != null, 10000));
        ViewGroup row = (ViewGroup) rows.getChildAt(0);
        // Two pictures fill one grid row, the second in image_2; image_3 is GONE because there is
        // no third picture.
        assertEquals(View.GONE, row.findViewById(R.id.image_3).getVisibility());

        // A tap on a thumbnail shows that picture
        row.findViewById(R.id.image_2).performClick();
        Activity again = AppRunner.follow(nextStarted(grid, 5000));
        assertTrue(again instanceof SlideShowActivity);
        SlideShowLayout shown = (SlideShowLayout) again.findViewById(R.id.slideshow);
        // Reopened from the grid, the slideshow starts at index 1, the thumbnail that was tapped.
        assertTrue(AppRunner.waitFor(() -> screen(again).contains("2/2") && shown.getCurrentIndex() == 1, 10000));
    }
}
