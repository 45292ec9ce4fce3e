package com.evlalor.cashew.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evlalor.cashew.R;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.host.AppRunner;

import org.junit.Test;

public class ListBrowseTest extends ListTest {

    @Test
    public void everyRowKindShowsStyledFromTheTabWhileScrolling() {
        CashewActivity activity = open("Lists", "All row kinds");
        View page = page(activity);
        ListView list = list(activity);
        float density = activity.getResources().getDisplayMetrics().density;

        // kTableView: page colour, separator; the header row on the separator colour at half alpha
        assertEquals(0xFFF4F1EC, ((ColorDrawable) ((View) list.getParent()).getBackground()).getColor());
        assertEquals(0xFFC8C8C8, ((ColorDrawable) list.getDivider()).getColor());
        TextView header = find(page, "Row kinds");
        assertEquals(0x80C8C8C8, ((ColorDrawable) header.getBackground()).getColor());
        // kCellTitle and kCellDetails: colour, and size one less than configured
        TextView title = find(page, "Section 2");
        assertEquals(0xFF222222, title.getCurrentTextColor());
        assertEquals(16 * density, title.getTextSize(), 0.01);
        assertEquals(0xFF555555, find(page, "Text of section 2").getCurrentTextColor());

        // the row's image is fetched, and the accessory shows on the row with a URL only
        View row = list.getChildAt(1);
        ImageView picture = row.findViewById(R.id.picture);
        assertTrue(AppRunner.waitFor(() -> picture.getDrawable() != null, 10000));
        assertEquals(View.VISIBLE, row.findViewById(R.id.accessory).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.accessory).getVisibility());
        // an image without a size in its file name takes the bitmap's size
        ImageView unsized = list.getChildAt(2).findViewById(R.id.picture);
        assertTrue(AppRunner.waitFor(() -> unsized.getDrawable() != null && unsized.getWidth() > 0 && unsized.getHeight() > 0, 10000));

        // scrolling recycles rows of one kind for others
        StringBuilder seen = new StringBuilder(texts(activity));
        for (int i = 0; i < 60 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(40);
            AppRunner.waitFor(() -> false, 20);
            seen.append(texts(activity));
        }
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
        for (int type : new int[] {2, 4, 5, 6, 7, 12, 13, 15, 16, 17, 18, 22, 24, 25}) {
            assertTrue(seen.toString(), seen.indexOf("Section " + type + "\nText of section " + type + "\n") >= 0);
        }
        assertTrue(seen.indexOf("Picture caption\n") >= 0);
        assertTrue(seen.indexOf("Bold and italic\nsecond line\n") >= 0);
        assertTrue(seen.indexOf(activity.getString(R.string.item_not_supported_by_renderer)) >= 0);
    }
}
