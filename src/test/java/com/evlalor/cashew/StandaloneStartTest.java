package com.evlalor.cashew;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;

import com.evlalor.cashew.activity.CashewActivity;

import org.junit.Test;

public class StandaloneStartTest extends BackendTest {

    @Test
    public void startShowsTheTabsAndTheFirstList() {
        Activity activity = launch();
        assertTrue(activity instanceof CashewActivity);
        String screen = screen(activity);
        assertTrue(screen, screen.contains("Home\nMore\nAbout"));
        assertTrue(screen, screen.contains("Welcome\nMore rows"));
        ImageView icon = activity.findViewById(R.id.tab_image);
        assertTrue(icon.isShown() && icon.getDrawable() != null && icon.getWidth() > 0);
        assertTrue(server.getRequestLog().contains("GET /getItemContent/1/details/home/0/0/ 200"));
    }
}
