/*
 * isLargeScreen masks the size class out of screenLayout and compares it with >=, so extra-large
 * screens also count as large. The width is in raw pixels, not dp.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that ColumnGridLayoutManager lays its columns out by.
 */
public class ScreenUtils {

    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
