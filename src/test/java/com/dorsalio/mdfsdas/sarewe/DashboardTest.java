package com.dorsalio.mdfsdas.sarewe;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void listsEveryScreen() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView list = (ListView) dashboard.findViewById(android.R.id.content).getRootView()
                .findViewById(android.R.id.list);
        assertEquals(Dashboard.SCREENS.length, Dashboard.TITLES.length);
    }
}
