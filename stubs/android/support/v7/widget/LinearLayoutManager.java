package android.support.v7.widget;

import android.content.Context;

/** Stand-in for the support library's LinearLayoutManager: the rows of a RecyclerView as a list. */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    @Override
    int getSpanCount() {
        return 1;
    }

    public void scrollToPosition(int position) {
        // Dropped when unattached; the library applies it later.
        if (recyclerView != null) {
            recyclerView.scrollToRow(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.firstCompletelyVisibleRow();
    }
}
