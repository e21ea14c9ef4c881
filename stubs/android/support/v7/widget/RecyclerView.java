package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's RecyclerView: a plain view group that creates and binds one
 * row per adapter position through the adapter, and places the rows in the layout manager's
 * columns with each item decoration's offsets. Rows are not recycled.
 */
public class RecyclerView extends ViewGroup {

    public static final int NO_POSITION = -1;

    private Adapter adapter;
    private LayoutManager layoutManager;
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final List<ViewHolder> holders = new ArrayList<>();
    private int contentHeight;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Rows are sized by the layout manager either way. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        layout.recyclerView = this;
        requestLayout();
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        requestLayout();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        rebuild();
    }

    /** Drops every row and creates and binds one row per adapter position. */
    @SuppressWarnings("unchecked")
    void rebuild() {
        for (ViewHolder holder : holders) {
            holder.position = NO_POSITION;
        }
        holders.clear();
        removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int position = 0; position < adapter.getItemCount(); position++) {
            // View type is always 0 here; the library passes getItemViewType(position).
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            holder.position = position;
            holders.add(holder);
            addView(holder.itemView);
            adapter.onBindViewHolder(holder, position);
        }
    }

    private int spans() {
        return layoutManager == null ? 1 : layoutManager.getSpanCount();
    }

    private Rect offsets(View child) {
        Rect total = new Rect();
        Rect outRect = new Rect();
        for (ItemDecoration decoration : decorations) {
            outRect.setEmpty();
            decoration.getItemOffsets(outRect, child, this);
            total.left += outRect.left;
            total.top += outRect.top;
            total.right += outRect.right;
            total.bottom += outRect.bottom;
        }
        return total;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int spans = spans();
        int cell = (width - getPaddingLeft() - getPaddingRight()) / spans;
        int cellSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        int height = getPaddingTop() + getPaddingBottom();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Rect insets = offsets(child);
            LayoutParams lp = child.getLayoutParams();
            child.measure(getChildMeasureSpec(cellSpec, insets.left + insets.right, lp.width),
                    getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                            insets.top + insets.bottom, lp.height));
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + insets.top + insets.bottom);
            if (i % spans == spans - 1 || i == getChildCount() - 1) {
                height += rowHeight;
                rowHeight = 0;
            }
        }
        contentHeight = height;
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int spans = spans();
        int cell = (r - l - getPaddingLeft() - getPaddingRight()) / spans;
        int top = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Rect insets = offsets(child);
            int left = getPaddingLeft() + (i % spans) * cell + insets.left;
            child.layout(left, top + insets.top, left + child.getMeasuredWidth(),
                    top + insets.top + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + insets.top + insets.bottom);
            if (i % spans == spans - 1) {
                top += rowHeight;
                rowHeight = 0;
            }
        }
    }

    /** Scrolls so that the row at this position is at the top, as far as the content allows. */
    void scrollToRow(int position) {
        if (position < 0 || position >= getChildCount()) {
            return;
        }
        int max = Math.max(0, contentHeight - getHeight());
        int top = getChildAt(position).getTop() - getPaddingTop();
        scrollTo(0, Math.max(0, Math.min(top, max)));
    }

    /** The first row wholly inside the visible part, or NO_POSITION. */
    int firstCompletelyVisibleRow() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getTop() >= getScrollY() && child.getBottom() <= getScrollY() + getHeight()) {
                return i;
            }
        }
        return NO_POSITION;
    }

    /** Supplies the rows: creates a holder for a row and binds it to a position. */
    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        /** Creates and binds every row again. */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // Rebuilds at once with new holders; the library rebinds existing rows on the next
                // layout.
                recyclerView.rebuild();
            }
        }
    }

    /** One row's view and the adapter position it is bound to. */
    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The position this row is bound to, or NO_POSITION once its row has been dropped. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    /** Tells the view group how many columns to place the rows in. */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        abstract int getSpanCount();
    }

    /** Adds space around each row. */
    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent) {
        }
    }
}
