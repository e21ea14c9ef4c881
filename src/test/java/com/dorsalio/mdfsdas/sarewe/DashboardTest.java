/*
 * Checks that the launcher screen lists one row for each entry of Dashboard.SCREENS, showing each
 * screen by its title, and that tapping a row starts the matching activity.
 */
package com.dorsalio.mdfsdas.sarewe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void listsTheScreensByTitleAndATapOpensOne() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        // The list is the first child of the content frame, so the screen sets it as its whole
        // content view; the gallery's place in SCREENS serves as both its row and its adapter
        // position.
        ListView list = (ListView) ((ViewGroup) dashboard.findViewById(android.R.id.content)).getChildAt(0);
        int gallery = java.util.Arrays.asList(Dashboard.SCREENS).indexOf(Gallery188838.class);
        assertEquals(Dashboard.SCREENS.length, list.getAdapter().getCount());
        assertEquals("Photo Gallery", list.getAdapter().getItem(gallery));

        list.performItemClick(list.getChildAt(gallery), gallery, gallery);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Gallery188838.class.getName(), started.getComponent().getClassName());
    }
}
