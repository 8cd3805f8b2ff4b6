// Stand-in for the MRN host's DrawableHelper (the host cannot run here): it loads a drawable from
// a URI on a background thread and hands it to the listener on the main thread. Only the members
// the project calls.
package com.facebook.react;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

public class DrawableHelper {

    public interface ImageListener {
        void onSuccess(Drawable drawable);

        void onFailure(Exception e);
    }

    private static DrawableHelper sInstance;
    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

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
        new Thread(new Runnable() {
            @Override
            public void run() {
                String scheme = uri.getScheme();
                try (InputStream in = "http".equals(scheme) || "https".equals(scheme)
                        ? new URL(uri.toString()).openStream()
                        : mContext.getContentResolver().openInputStream(uri)) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap == null) {
                        throw new IllegalArgumentException("not an image: " + uri);
                    }
                    final Drawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(drawable);
                        }
                    });
                } catch (final Exception e) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(e);
                        }
                    });
                }
            }
        }).start();
    }
}
