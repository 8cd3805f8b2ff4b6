/*
 * Receives the outcome of a view-less image load: a bitmap or an exception.
 */
package com.drarevel.android.image.service;

import android.graphics.Bitmap;

public interface ImageLoadCallBack {

    void onLoadSuccess(Bitmap bitmap);

    void onLoadFailed(Exception e);
}
