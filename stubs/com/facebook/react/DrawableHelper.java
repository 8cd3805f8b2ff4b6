// Stand-in for the MRN host's DrawableHelper (the host cannot run here): it hands the load of a
// drawable from a URI on to Picasso, which fetches and decodes it off the main thread and answers
// the listener on the main thread. Only the members the project calls.
package com.facebook.react;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class DrawableHelper {

    public interface ImageListener {
        void onSuccess(Drawable drawable);

        void onFailure(Exception e);
    }

    private static DrawableHelper sInstance;
    private final Context mContext;
    /** Picasso holds its targets weakly, so each pending target is held here until it answers. */
    private final Set<Target> mPendingTargets = new HashSet<>();

    private DrawableHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized DrawableHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DrawableHelper(context);
        }
        return sInstance;
    }

    public void getImageCache(final Uri uri, final ImageListener listener) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                mPendingTargets.remove(this);
                listener.onSuccess(new BitmapDrawable(mContext.getResources(), bitmap));
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                mPendingTargets.remove(this);
                listener.onFailure(new IOException("failed to load " + uri));
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        mPendingTargets.add(target);
        Picasso.with(mContext).load(uri).into(target);
    }
}
