package com.drarevel.android.image.service;

import android.widget.ImageView;

/**
 * The image loading service that views get from MovieServiceLoader.
 */
public interface ImageLoader {

    void load(ImageView imageView, String url);

    /**
     * The placeholder shows while the image loads and stays when the load fails.
     */
    void loadWithPlaceHolder(ImageView imageView, String url, int placeHolderResId);

    /**
     * Loads the image without a view; the result goes to the callback on the main thread.
     */
    void loadTarget(String url, ImageLoadCallBack callBack);
}
