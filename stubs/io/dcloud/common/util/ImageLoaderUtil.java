package io.dcloud.common.util;

import android.content.Context;

/**
 * Stand-in for the web-app host's image loader: the stand-in shows no web images, so there is
 * nothing to set up.
 */
public class ImageLoaderUtil {

    public static void initImageLoaderL(Context context) {
    }
}
