/*
 * Each method builds a Picasso request from the context set in init; view loads go straight into
 * the view, while loadTarget wraps the callback in a target that reports success or failure and
 * then lets go of itself.
 */
package com.drarevel.android.image.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.drarevel.android.serviceloader.IProvider;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The program's {@link ImageLoader}, registered for MovieServiceLoader in META-INF/services, which
 * hands it the application context. It hands every load on to Picasso.
 */
public class PicassoImageLoader implements ImageLoader, IProvider {

    /**
     * Picasso keeps only weak references to its targets, so each pending target is held here
     * until its result arrives.
     */
    private final Set<Target> mPendingTargets = new HashSet<>();
    /**
     * Set by init; every load reads it, so init must run before the first load.
     */
    private Context mContext;

    @Override
    public void init(Context context) {
        mContext = context;
    }

    @Override
    public void load(ImageView imageView, String url) {
        Picasso.with(mContext).load(url).into(imageView);
    }

    @Override
    public void loadWithPlaceHolder(ImageView imageView, String url, int placeHolderResId) {
        Picasso.with(mContext).load(url).placeholder(placeHolderResId).error(placeHolderResId).into(imageView);
    }

    @Override
    public void loadTarget(final String url, final ImageLoadCallBack callBack) {
        // A null or empty url fails at once on the calling thread, without reaching Picasso.
        if (TextUtils.isEmpty(url)) {
            callBack.onLoadFailed(new IllegalArgumentException("no url"));
            return;
        }
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Removing the target drops the only strong reference now that the result has
                // arrived.
                mPendingTargets.remove(this);
                callBack.onLoadSuccess(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                mPendingTargets.remove(this);
                callBack.onLoadFailed(new IOException("failed to load " + url));
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // The target is held before into() because Picasso can call it synchronously from its
        // memory cache; added afterwards, it would stay in the set forever.
        mPendingTargets.add(target);
        Picasso.with(mContext).load(url).into(target);
    }
}
