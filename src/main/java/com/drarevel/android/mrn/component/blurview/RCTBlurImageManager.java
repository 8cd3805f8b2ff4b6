/*
 * Each prop setter records its value on the view and marks it dirty; after the transaction the
 * manager starts one view-less load with the view as callback, and the view blurs the bitmap it
 * receives.
 */
package com.drarevel.android.mrn.component.blurview;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.appcompat.widget.AppCompatImageView;

import com.drarevel.android.image.service.ImageLoadCallBack;
import com.drarevel.android.image.service.ImageLoader;
import com.drarevel.android.serviceloader.MovieServiceLoader;
import com.drarevel.utils.BitmapUtils;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import javax.annotation.Nullable;

/**
 * Shows the image of {@code source} ({url}) blurred by {@code blurRadius}. The image is loaded
 * once per update transaction that changed either prop.
 */
public class RCTBlurImageManager extends SimpleViewManager<RCTBlurImageManager.BlurImageView> {

    private static final String REACT_CLASS = "RCTBlurImage";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected BlurImageView createViewInstance(ThemedReactContext reactContext) {
        return new BlurImageView(reactContext);
    }

    @ReactProp(name = "source")
    public void setSource(BlurImageView view, @Nullable ReadableMap source) {
        // A missing map or url key clears the url, which stops further loads but keeps the image
        // already shown.
        view.mUrl = source != null && source.hasKey("url") ? source.getString("url") : null;
        view.mDirty = true;
    }

    @ReactProp(name = "blurRadius")
    public void setBlurRadius(BlurImageView view, float blurRadius) {
        // The radius is rounded to whole pixels, e.g. 2.6 becomes 3.
        view.mBlurRadius = Math.round(blurRadius);
        view.mDirty = true;
    }

    @Override
    protected void onAfterUpdateTransaction(BlurImageView view) {
        // With no url the dirty flag stays set, so a url arriving in a later transaction still
        // triggers the load; setting both props in one transaction loads once.
        if (view.mDirty && view.mUrl != null) {
            view.mDirty = false;
            view.mImageLoader.loadTarget(view.mUrl, view);
        }
    }

    public static class BlurImageView extends AppCompatImageView implements ImageLoadCallBack {

        private final ImageLoader mImageLoader;
        private String mUrl;
        private int mBlurRadius;
        private boolean mDirty;

        public BlurImageView(Context context) {
            super(context);
            mImageLoader = MovieServiceLoader.getService(context, ImageLoader.class);
        }

        @Override
        public void onLoadSuccess(Bitmap bitmap) {
            // The radius used is the one current when the bitmap arrives, not the one at load
            // start.
            setImageBitmap(BitmapUtils.blurBitmap(bitmap, mBlurRadius));
        }

        @Override
        public void onLoadFailed(Exception e) {
        }
    }
}
