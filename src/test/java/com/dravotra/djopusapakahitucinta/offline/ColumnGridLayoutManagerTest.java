/*
 * Robolectric tests that a ColumnGridLayoutManager built for 2 columns changes its column count on
 * a large screen and keeps it on a normal one. Each test lays out a RecyclerView twice the screen
 * width and then reads the span count.
 */
package com.dravotra.djopusapakahitucinta.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** The column count, from 2, of a list twice as wide as the screen once it is laid out. */
    private static int columnsOfAListTwiceTheScreenWide() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        // Making the list twice the screen width keeps the expected count independent of the width
        // of the emulated screen.
        activity.setContentView(list, new ViewGroup.LayoutParams(
                2 * ScreenUtils.getScreenWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT));
        // Running the pending main-looper tasks performs the layout pass, so the manager has
        // measured the list before getSpanCount is read.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "large")
    public void aLargeScreenTakesTheCountWhoseCellsAreClosestToTheScreensCells() {
        // Screen width W over 2 columns gives cells of W/2; a list 2W wide gets them with 4.
        assertEquals(4, columnsOfAListTwiceTheScreenWide());
    }

    @Test
    public void aNormalScreenKeepsTheCount() {
        // The default configuration is not large, so the count stays at 2 even though the list is
        // twice as wide.
        assertEquals(2, columnsOfAListTwiceTheScreenWide());
    }
}
