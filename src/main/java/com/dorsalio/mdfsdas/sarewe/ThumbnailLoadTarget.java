package com.dorsalio.mdfsdas.sarewe;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Where ImageCache delivers a drawable it loaded later: the view that asked for it, as long as the
 * view's tag still names that url (a view bound to another url since then is left alone).
 */
public class ThumbnailLoadTarget {
    private final ImageView view;
    private final String url;

    public ThumbnailLoadTarget(ImageView view, String url) {
        this.view = view;
        this.url = url;
    }

    public void onLoaded(BitmapDrawable drawable) {
        // A view rebound to another url since the request keeps its current image.
        if (url.equals(view.getTag())) {
            view.setImageDrawable(drawable);
            // Clearing the tag makes a second delivery for the same url do nothing.
            view.setTag(null);
        }
    }
}
