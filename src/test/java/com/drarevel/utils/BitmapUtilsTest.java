/*
 * Robolectric tests of BitmapUtils on a 12 x 4 bitmap, black on the left and white on the right:
 * how far the blur spreads at two radii, the drawable with a translucent colour laid over a copy,
 * drawing a laid-out View into a bitmap with or without a background fill, and writing a PNG over
 * an existing file or to a path that cannot exist.
 */
package com.drarevel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Left half black, right half white, 12 x 4. */
    private static Bitmap halves() {
        Bitmap src = Bitmap.createBitmap(12, 4, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 12; x++) {
            for (int y = 0; y < 4; y++) {
                // Columns 0 to 5 are black and 6 to 11 white, so on every row the edge lies
                // between columns 5 and 6.
                src.setPixel(x, y, x < 6 ? Color.BLACK : Color.WHITE);
            }
        }
        return src;
    }

    @Test
    public void blurBitmapSpreadsTheEdgeByTheRadius() {
        Bitmap src = halves();
        Bitmap r1 = BitmapUtils.blurBitmap(src, 1);
        Bitmap r3 = BitmapUtils.blurBitmap(src, 3);
        // Radius 1: weights 1,2,1 over 4, so the two columns beside the edge turn grey, the rest stays.
        assertEquals(Color.rgb(64, 64, 64), r1.getPixel(5, 1));
        // Column 6 takes 2 + 1 of white over 4: 255 * 3 / 4 = 191.25, kept as 191.
        assertEquals(Color.rgb(191, 191, 191), r1.getPixel(6, 1));
        // Column 4's window, columns 3 to 5, holds no white, so it stays black.
        assertEquals(Color.BLACK, r1.getPixel(4, 2));
        // Radius 3: weights 1,2,3,4,3,2,1 over 16; column 4 sees 1 + 2 of white (3/16 of 255).
        assertEquals(Color.rgb(48, 48, 48), r3.getPixel(4, 2));
        // At radius 3, column 2 spans columns -1 to 5 and column 11 spans 8 to 14, so each sees
        // one colour only and keeps it.
        assertEquals(Color.BLACK, r3.getPixel(2, 0));
        assertEquals(Color.WHITE, r3.getPixel(11, 3));
        // The source keeps its pixels, so the blur is expected in a new bitmap.
        assertEquals(Color.BLACK, src.getPixel(5, 1));
    }

    /**
     * Native graphics mode draws real pixels, which the blended colour checked below needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void alphaDrawableIsACopyInTheGivenConfig() {
        Bitmap src = halves();
        BitmapDrawable drawable = (BitmapDrawable) BitmapUtils.getAlphaDrawable(src, Color.argb(128, 0, 0, 0));
        assertNotSame(src, drawable.getBitmap());
        // Half-opaque black over white gives 255 * (255 - 128) / 255 = 127, or 0x7f, and the
        // result stays opaque.
        assertEquals(0xff7f7f7f, drawable.getBitmap().getPixel(8, 1));
        assertEquals(Bitmap.Config.ARGB_8888, drawable.getBitmap().getConfig());
        BitmapDrawable rgb565 = (BitmapDrawable) BitmapUtils.getAlphaDrawable(src, Color.BLACK, Bitmap.Config.RGB_565);
        assertEquals(Bitmap.Config.RGB_565, rgb565.getBitmap().getConfig());
        assertEquals(12, rgb565.getIntrinsicWidth());
    }

    @Test
    public void bitmapFromViewDrawsTheView() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setBackgroundColor(Color.BLUE);
        // Layout gives the view its 8 x 6 size, which the bitmap takes.
        view.layout(0, 0, 8, 6);
        Bitmap bitmap = BitmapUtils.getBitmapFromView(view);
        assertEquals(8, bitmap.getWidth());
        assertEquals(6, bitmap.getHeight());
        assertEquals(Color.BLUE, bitmap.getPixel(3, 3));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bitmapFromViewFillsAnOpaqueBackground() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 8, 6);
        // With no view background, pixel (3, 3) shows only the fill colour passed in.
        assertEquals(Color.BLACK, BitmapUtils.getBitmapFromView(view, Bitmap.Config.ARGB_8888, Color.BLACK).getPixel(3, 3));
        assertEquals(Color.WHITE, BitmapUtils.getBitmapFromView(view, Bitmap.Config.ARGB_8888, Color.WHITE).getPixel(3, 3));
        // The one-argument form still leaves the background as the view draws it.
        assertEquals(Color.TRANSPARENT, BitmapUtils.getBitmapFromView(view).getPixel(3, 3));
    }

    @Test
    public void saveBitmapReplacesAnExistingFile() throws Exception {
        File out = folder.newFile("shot.png");
        try (FileOutputStream old = new FileOutputStream(out)) {
            // 100000 zero bytes, far more than a 12 x 4 PNG needs, so the length checks that the
            // new image replaced them.
            old.write(new byte[100000]);
        }
        Bitmap src = halves();
        assertTrue(BitmapUtils.saveBitmapToLocal(src, Bitmap.CompressFormat.PNG, 100, out));
        Bitmap read = BitmapFactory.decodeFile(out.getPath());
        assertNotEquals(100000L, out.length());
        assertEquals(Color.WHITE, read.getPixel(9, 2));

        // The parent path is a file, not a folder, so the save is expected to return false rather
        // than throw.
        assertFalse(BitmapUtils.saveBitmapToLocal(src, Bitmap.CompressFormat.PNG, 100, new File(out, "no/dir.png")));
    }
}
