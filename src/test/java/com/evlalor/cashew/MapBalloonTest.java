/*
 * Opens the map page and the first marker's info window and checks the balloon's texts. It checks
 * that the balloon's image loads from the test server and is sized from the file name. Clicking
 * the balloon must open the place's details list with its URL and data arguments.
 */
package com.evlalor.cashew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.evlalor.cashew.host.AppRunner;
import com.evlalor.cashew.item.itemlist.ItemListFragment;

import org.junit.Test;

public class MapBalloonTest extends MapPage {

    @Test
    public void balloonShowsThePlaceItsImageOnceLoadedAndOpensTheDetails() {
        openMap();
        map().getMarkers().get(0).showInfoWindow();
        // The balloon view is the parent of its title view.
        View balloon = (View) mapView().findViewById(R.id.title).getParent();
        assertEquals("Harbour\nQuai de la Fosse\n", AppRunner.texts(balloon));
        final ImageView image = (ImageView) balloon.findViewById(R.id.image);
        // The image stays hidden until its download finishes.
        AppRunner.waitFor(() -> image.getVisibility() == View.VISIBLE, 10000);
        assertTrue(server.getRequestLog().contains("GET /images/320x160_red.png 200"));
        // Sized by the file name's "320x160_"
        assertEquals(320, image.getLayoutParams().width);
        assertEquals(160, image.getLayoutParams().height);

        balloon.performClick();
        AppRunner.waitFor(() -> top() instanceof ItemListFragment && screen(activity).contains("Boats come in"), 10000);
        assertEquals("tt://details/harbour", top().getArguments().getString("kwUrl"));
        assertEquals("harbour", top().getArguments().getBundle("bundle_data").getString("data"));
    }
}
