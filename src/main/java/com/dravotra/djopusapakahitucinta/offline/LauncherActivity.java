/*
 * Lists one title for each entry of TITLES and starts the matching screen when an entry is tapped.
 * SCREENS and TITLES are paired by index, and TITLES has one entry more than SCREENS. That last
 * row has no activity and instead runs Googleplay_1598616947_30287fd78d's runIntent.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start screen: one entry for each player screen, and one for Google Play.
 */
public class LauncherActivity extends ListActivity {

    /**
     * To add a screen, add its class here and its title at the same index in TITLES, before that
     * array's final entry.
     */
    static final Class<?>[] SCREENS = {
            Audioplayer_1598380627_68dd025ff3.class,
            Audioplayer_1598380821_432099b11c.class,
            Audioplayer_1598381244_3ff0ab91ae.class,
            Audioplayer_1598381565_f0088b619a.class,
            Audioplayer_1598381833_3a6932a23e.class,
    };

    private static final int[] TITLES = {
            R.string.Audioplayer_1598380627_68dd025ff3_title,
            R.string.Audioplayer_1598380821_432099b11c_title,
            R.string.Audioplayer_1598381244_3ff0ab91ae_title,
            R.string.Audioplayer_1598381565_f0088b619a_title,
            R.string.Audioplayer_1598381833_3a6932a23e_title,
            R.string.Googleplay_1598616947_30287fd78d_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] entries = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            entries[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Positions 0 to 4 index SCREENS, and position 5, the last title, falls through to the
        // else branch.
        if (position < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[position]));
        } else {
            new Googleplay_1598616947_30287fd78d().runIntent(this);
        }
    }
}
