/*
 * Builds the launcher list in code, with no layout file, and opens the matching activity when a
 * row is tapped. The two static arrays are read side by side by position.
 */
package com.dorsalio.mdfsdas.sarewe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the app's screens by title; a tap opens that screen. */
public class Dashboard extends Activity {

    /**
     * This must keep the same order and length as TITLES. The click listener uses the tapped row's
     * position as an index here, so a mismatch opens the wrong screen or goes out of bounds.
     */
    static final Class<?>[] SCREENS = {
        Audio481352.class,
        Audio491430.class,
        Audio491431.class,
        Gallery188838.class,
    };
    static final int[] TITLES = {
        R.string.Audio481352_activity_title,
        R.string.Audio491430_activity_title,
        R.string.Audio491431_activity_title,
        R.string.Gallery188838_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolves each string resource id to text, because the adapter shows plain strings.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, SCREENS[position])));
        setContentView(list);
    }
}
