/*
 * Runnable that carries an ImageView, a Bitmap, a path, a name, info text and a count view. When
 * run, it passes them to MainActivity.loadStorageImage.
 */
package com.fennenor.chengdu;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

public final class LoadStorageImageTask implements Runnable {
    private final MainActivity activity;
    private final ImageView imageView;
    private final Bitmap bitmap;
    private final String path, name, info; private final TextView countView;
    public LoadStorageImageTask(MainActivity activity, ImageView imageView, Bitmap bitmap, String path, String name, TextView countView, String info) {
        this.activity = activity; this.imageView = imageView; this.bitmap = bitmap; this.path = path; this.name = name; this.countView = countView; this.info = info;
    }
    /**
     * The Bitmap is supplied by whoever builds the task, so run itself loads no image before
     * handing it over.
     */
    @Override public void run() { activity.loadStorageImage(imageView, bitmap, path, name, countView, info); }
}
