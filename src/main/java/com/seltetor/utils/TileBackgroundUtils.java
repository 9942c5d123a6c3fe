package com.seltetor.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.seltetor.models.MenuItem;
import com.seltetor.widgets.RectButton;

/**
 * Loads a home tile's background image (the first execute argument) off the main thread and sets
 * it on the tile. The tile keeps its label.
 */
public class TileBackgroundUtils extends AsyncTask<String, Void, Bitmap> {

    private final RectButton button;

    /**
     * Only the tile is used: the image URL alone decides the background.
     */
    public TileBackgroundUtils(RectButton button, MenuItem item, boolean transparent) {
        this.button = button;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // Only the first URL is read, so execute needs at least one. This call blocks, which is
        // why it runs off the main thread.
        return ImageLoader.getInstance().loadImageSync(urls[0], options);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A failed load leaves the tile's colour background in place.
        if (bitmap != null) {
            // This replaces only the tile's background. The icon and label are child views and
            // stay.
            button.setBackground(new BitmapDrawable(button.getResources(), bitmap));
        }
    }
}
