/*
 * Robolectric tests of the LauncherActivity list. It has six entries: the first five start the
 * screens in LauncherActivity.SCREENS in order, and the last one opens the app's store page. The
 * store entry first tries a market link, falls back to an http address when only a browser can
 * handle it, and shows a toast when nothing can. A final test checks that MarketLauncher.getAppId
 * takes the id parameter out of a store sublink.
 */
package com.dravotra.djopusapakahitucinta.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private static final String STORE_PAGE = "details?id=com.dravotra.djopusapakahitucinta.offline";

    /**
     * JUnit makes a new test instance for each test method, so every test starts with a freshly
     * set-up launcher.
     */
    private final LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);

    private Intent click(int position) {
        ListView list = launcher.getListView();
        // populateItems makes the ListView create its child views, so getChildAt(position) returns
        // a real row for the click.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, position);
        // Returns the next activity the launcher started, or null if it started none.
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void eachPlayerEntryOpensItsScreen() {
        ListView list = launcher.getListView();
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Audio player 1", list.getAdapter().getItem(0));
        assertEquals("Google Play", list.getAdapter().getItem(5));
        for (int i = 0; i < LauncherActivity.SCREENS.length; i++) {
            assertEquals(LauncherActivity.SCREENS[i].getName(), click(i).getComponent().getClassName());
        }
    }

    @Test
    public void googlePlayEntryOpensTheMarketLink() {
        Intent intent = click(5);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://" + STORE_PAGE, intent.getDataString());
    }

    @Test
    public void googlePlayEntryFallsBackToTheWebAddress() {
        // checkActivities(true) makes startActivity fail for any intent that no registered
        // activity resolves. Without it, Robolectric records every intent as started and the
        // market link would always win.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("browser", "browser.Main");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // This registers one activity that handles http VIEW intents. The market link then has no
        // handler and is refused, while the http fallback resolves.
        packageManager.addActivityIfNotPresent(browser);
        packageManager.addIntentFilterForActivity(browser, httpFilter());
        Intent intent = click(5);
        assertEquals("http://play.google.com/store/apps/" + STORE_PAGE, intent.getDataString());
    }

    @Test
    public void googlePlayEntryShowsAMessageWhenNothingOpensTheLink() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        // With no handler for either link, nothing is started and the launcher falls back to a
        // toast.
        assertNull(click(5));
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
    }

    private static IntentFilter httpFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        return filter;
    }

    @Test
    public void appIdIsTheSublinksIdParameter() {
        assertEquals("com.dravotra.djopusapakahitucinta.offline", MarketLauncher.getAppId(STORE_PAGE));
        // The id is found even when other parameters come before it.
        assertEquals("a.b", MarketLauncher.getAppId("details?hl=en&id=a.b"));
        // A sublink without an id parameter gives an empty string.
        assertEquals("", MarketLauncher.getAppId("developer?name=someone"));
    }
}
