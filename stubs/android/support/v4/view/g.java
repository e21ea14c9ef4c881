/* Stand-in: android.support.* is not served here. */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;
import com.dorsalio.mdfsdas.sarewe.R;

/** The support library's menu-item helper as the screens call it: the refresh item's progress. */
public final class g {

    private g() {
    }

    /** Stops the progress: the item shows its icon again. */
    public static MenuItem a(MenuItem item) {
        return item.setActionView((View) null);
    }

    /** Starts the progress: a spinner takes the item's place. */
    public static MenuItem b(MenuItem item) {
        return item.setActionView(R.layout.refresh_progress);
    }
}
