/*
 * Opens the "Comments" list and checks each row's author, text and date, that the avatar image
 * loads, and the timestamp colour.
 */
package com.evlalor.cashew.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.evlalor.cashew.R;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.host.AppRunner;

import org.junit.Test;

public class CommentsTest extends ListTest {

    @Test
    public void aCommentListShowsAuthorAvatarTextAndTime() {
        CashewActivity activity = open("Lists", "Comments");
        // texts() joins every visible line with a newline: author, text and date for each row in
        // turn.
        assertEquals("anna\nLovely garden!\nNovember 15, 2011\nben\nThe market was busy.\nNovember 16, 2011\n",
                texts(activity));
        View first = list(activity).getChildAt(0);
        ImageView avatar = first.findViewById(R.id.picture);
        assertTrue(AppRunner.waitFor(() -> avatar.getDrawable() != null, 10000));
        // The timestamp is drawn in opaque grey.
        assertEquals(0xFF888888, ((android.widget.TextView) first.findViewById(R.id.timestamp)).getCurrentTextColor());
    }
}
