/*
 * Static helpers that blur a bitmap, paint a flat color over a copy of one, render a View into a
 * new bitmap and write a bitmap to a file; the methods share no state, and each overload without a
 * config uses ARGB_8888.
 */
package com.drarevel.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
    public static Bitmap blurBitmap(Bitmap src, int radius) {
        // Builds a StackBlurManager on src and passes radius straight to its process call.
        return new StackBlurManager(src).process(radius);
    }

    public static Drawable getAlphaDrawable(Bitmap src, int color) {
        return getAlphaDrawable(src, color, Bitmap.Config.ARGB_8888);
    }

    public static Drawable getAlphaDrawable(Bitmap src, int color, Bitmap.Config config) {
        Bitmap bitmap = Bitmap.createBitmap(src.copy(config, true));
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        // The rectangle spans the full size of src, so color covers the whole copy: a translucent
        // color tints the image, while an opaque one hides it.
        canvas.drawRect(0, 0, src.getWidth(), src.getHeight(), paint);
        return new BitmapDrawable(bitmap);
    }

    public static Bitmap getBitmapFromView(View view, Bitmap.Config config, int bgColor) {
        // The view must already be laid out, because the bitmap takes its current width and
        // height, and a zero size makes createBitmap throw.
        Bitmap toReturn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), config);
        Canvas canvas = new Canvas(toReturn);
        // Any color other than 0 (transparent, the default) fills the background before the view
        // draws; opaque colors are negative ints, and -1 is white.
        if (bgColor != 0)
            canvas.drawColor(bgColor);
        view.draw(canvas);
        return toReturn;
    }

    public static Bitmap getBitmapFromView(View view) {
        return getBitmapFromView(view, Bitmap.Config.ARGB_8888, 0);
    }

    public static boolean saveBitmapToLocal(Bitmap bmp, Bitmap.CompressFormat format, int quality, File outputFile) {
        boolean result = false;
        FileOutputStream fos = null;
        try {
            // Any existing file is removed before writing. True means no exception was raised
            // while opening the stream and compressing; otherwise the stack trace is printed and
            // false is returned.
            if (outputFile.exists()) {
                outputFile.delete();
            }
            fos = new FileOutputStream(outputFile);
            bmp.compress(format, quality, fos);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    // failures while closing do not change the result
                }
            }
        }
        return result;
    }
}
