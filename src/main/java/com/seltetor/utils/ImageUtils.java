package com.seltetor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.seltetor.models.BackgroundImageOptions;

/**
 * Image loading through Universal Image Loader, which the application initialises.
 */
public class ImageUtils {

    /**
     * Each call builds new options that cache in memory and on disk. The preload depends on the
     * disk cache so that a later display of the same URL finds the image there.
     */
    private static DisplayImageOptions cachedOptions() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    /**
     * Fetches an image (the digital key help GIF) into the disk cache, so the screen that shows
     * it later finds it there.
     */
    public static void PreloadGifFromUrl(Context context, String url) {
        // There is no listener: the bitmap is loaded only for its cache entries, and nothing is
        // shown.
        ImageLoader.getInstance().loadImage(url, cachedOptions(), null);
    }

    public static void LoadImageFromUrl(Context context, ImageView imageView, String url) {
        ImageLoader.getInstance().displayImage(url, imageView, cachedOptions());
    }

    /**
     * Loads the image of the options and sets it as the view's background, with the options'
     * opacity (0.0 to 1.0).
     */
    public static void LoadBackgroundImageFromUrl(final Context context, final View view, final BackgroundImageOptions options) {
        ImageLoader.getInstance().loadImage(options.getBackgroundImageUrl(), cachedOptions(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View imageView, Bitmap loadedImage) {
                // A load with no bitmap leaves the view's current background in place.
                if (loadedImage == null) {
                    return;
                }
                BitmapDrawable background = new BitmapDrawable(context.getResources(), loadedImage);
                // Opacity from 0.0 to 1.0 is scaled to the 0 to 255 alpha range. For example, 0.5
                // gives round(127.5) = 128.
                background.setAlpha((int) Math.round(255 * options.getBackgroundImageOpacity()));
                view.setBackground(background);
            }
        });
    }
}
