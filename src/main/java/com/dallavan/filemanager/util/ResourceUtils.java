package com.dallavan.filemanager.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class ResourceUtils {

    /**
     * The theme colour that lists, icons and bars are drawn in.
     */
    public static int themeColor;

    /**
     * @return {width, height} of the screen in pixels
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
