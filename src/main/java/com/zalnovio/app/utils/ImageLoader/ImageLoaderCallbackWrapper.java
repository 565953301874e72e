/*
 * Gives both ImageLoaderCallback outcomes empty bodies, so an anonymous subclass can override only
 * success or only fail.
 */
package com.zalnovio.app.utils.ImageLoader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** An ImageLoaderCallback that does nothing: override what you need. */
public class ImageLoaderCallbackWrapper implements ImageLoader.ImageLoaderCallback {

    @Override
    public void success(String imageUrl, ImageView view, Bitmap bitmap, int statusCode) {
    }

    @Override
    public void fail(Exception e, Drawable errorDrawable) {
    }
}
