/*
 * Picks a photo file name from a string-array resource by the intent's index, decodes that asset
 * into the ImageView, and names Gallery188838 as the parent for Up navigation.
 */
package com.dorsalio.mdfsdas.sarewe;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import java.io.IOException;
import java.io.InputStream;

/** The photo screen: shows the photo of Gallery188838 at the "index_position" extra; Up returns to the gallery. */
public class Gallery188838_Content extends AndromoActivity {

    private static final AndromoActivity.NavigationHelper navHelper =
            new AndromoActivity.NavigationHelper();

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery188838_activity_title);
        // A missing extra means index 0, the first photo. An index outside the array leaves the
        // screen with only its title and no photo.
        int index = getIntent().getIntExtra("index_position", 0);
        String[] files = getResources().getStringArray(R.array.Gallery188838_photo_files);
        if (index < 0 || index >= files.length) {
            return;
        }
        ImageView photo = findViewById(R.id.photo);
        try (InputStream in = getAssets().open("Gallery188838/gallery_885812_714959_188838/" + files[index])) {
            // decodeStream returns null for data it cannot decode, which leaves the ImageView
            // empty instead of failing.
            photo.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            // An unreadable photo leaves the screen empty.
        }
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Up navigation leads only to the gallery list screen.
        return new String[] {Gallery188838.class.getName()};
    }
}
