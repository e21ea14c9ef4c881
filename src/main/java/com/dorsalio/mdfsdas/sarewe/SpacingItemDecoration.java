package com.dorsalio.mdfsdas.sarewe;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Puts a gap of the given size in dp between the items of a grid (half on each side of each item). */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int half;

    public SpacingItemDecoration(Context context, float spacingDp) {
        half = Math.round(spacingDp * context.getResources().getDisplayMetrics().density / 2f);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent) {
        outRect.set(half, half, half, half);
    }
}
