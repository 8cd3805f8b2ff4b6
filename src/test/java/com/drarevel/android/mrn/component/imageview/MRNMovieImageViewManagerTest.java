/*
 * Exercises MRNMovieImageViewManager against a loopback ImageServer under Robolectric at xhdpi,
 * where one dp is two pixels. Each test creates a view, pushes props built with map, and pumps the
 * main looper until the drawable changes. It then checks the loaded bitmap and layout size, the
 * server's request count, the default resource while loading and after a failure, the scale type
 * for each resizeMode, and the shape the view fills when drawn. Drawing goes to ShapeCanvas, which
 * records the path or circle and the paint instead of real pixels.
 */
package com.drarevel.android.mrn.component.imageview;

import static com.drarevel.android.mrn.component.imageview.ImageServer.map;
import static com.drarevel.android.mrn.component.imageview.ImageServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class MRNMovieImageViewManagerTest {

    /** The colour of the project's drawable movie_image_default. */
    private static final int DEFAULT_GREY = 0xff9e9e9e;

    private final MRNMovieImageViewManager mManager = new MRNMovieImageViewManager();
    private ImageServer mServer;
    private ThemedReactContext mContext;

    @Before
    public void setUp() throws Exception {
        mServer = new ImageServer();
        Application app = RuntimeEnvironment.getApplication();
        // The themed context wraps a ReactApplicationContext built on the Robolectric application.
        mContext = new ThemedReactContext(new ReactApplicationContext(app), app);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static int shownColor(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Reads the top-left pixel, so it only suits solid-colour images. It returns 0 when
        // nothing is shown, which matches none of the colours tested.
        return drawable == null ? 0 : ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0);
    }

    /**
     * Returns once the view has any drawable at all.
     */
    private MRNMovieImageView loaded(Object... props) throws InterruptedException {
        MRNMovieImageView view = mManager.createView(mContext);
        mManager.updateProperties(view, map(props));
        waitFor(() -> view.getDrawable() != null);
        return view;
    }

    @Test
    public void sourceLoadsWithItsSizeAndAnEmptyUrlKeepsTheImage() throws Exception {
        String url = mServer.serve("/wide.png", solid(200, 100, Color.RED));
        MRNMovieImageView view = loaded("source", map("url", url, "width", 50, "height", 40));

        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The bitmap keeps its own 200 px width, so the width and height in source size the view,
        // not the image.
        assertEquals(200, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(0, 0));
        // xhdpi: two pixels a dp
        assertEquals(100, view.getLayoutParams().width);
        assertEquals(80, view.getLayoutParams().height);

        Drawable image = view.getDrawable();
        // An empty url is ignored: the drawable stays the same object and no second request
        // reaches the server.
        mManager.updateProperties(view, map("source", map("url", "")));
        // Idles 500 ms so that any load the empty url might have started would have finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertSame(image, view.getDrawable());
        assertEquals(1, mServer.requests.get());
    }

    @Test
    public void oneLoadPerUpdateTransactionAndNoneWithoutChange() throws Exception {
        String url = mServer.serve("/once.png", solid(20, 20, Color.GREEN));
        MRNMovieImageView view = loaded("source", map("url", url), "resizeMode", "contain",
                "roundAsCircle", true, "roundedCornerRadius", map("cornerRadius", 4));
        // Four props in one update still make only one request.
        assertEquals(1, mServer.requests.get());
        Drawable image = view.getDrawable();

        // Changing only resizeMode keeps the same drawable object, so it does not reload.
        mManager.updateProperties(view, map("resizeMode", "cover"));
        assertSame(image, view.getDrawable());

        // a new source loads again (from Picasso's memory cache, into a new drawable)
        mManager.updateProperties(view, map("source", map("url", url)));
        assertNotSame(image, view.getDrawable());
    }

    @Test
    public void defaultResourceByNameShowsWhileLoadingAndWhenTheLoadFails() throws Exception {
        MRNMovieImageView view = mManager.createView(mContext);
        // /missing.png is never served, so the server answers 404. Here defaultResource names a
        // drawable resource by name.
        mManager.updateProperties(view, map("source", map("url", mServer.url("/missing.png")),
                "defaultResource", map("uri", "movie_image_default")));
        Drawable loading = view.getDrawable();
        // The grey is shown at once, before any reply arrives from the server.
        assertEquals(DEFAULT_GREY, shownColor(view));

        // Waits for a different drawable object after the failure, then expects grey again, so a
        // failure shows the default instead of clearing the view.
        waitFor(() -> view.getDrawable() != loading);
        assertEquals(DEFAULT_GREY, shownColor(view));
    }

    @Test
    public void defaultResourceByUriShowsWhenTheLoadFails() throws Exception {
        // Here the default is a URL, itself loaded from the same server.
        String placeholder = mServer.serve("/placeholder.png", solid(8, 8, Color.BLUE));
        MRNMovieImageView view = mManager.createView(mContext);
        mManager.updateProperties(view, map("source", map("url", mServer.url("/missing.png")),
                "defaultResource", map("uri", placeholder)));

        // Blue can only come from the placeholder URL, since the source path is never served.
        waitFor(() -> shownColor(view) == Color.BLUE);
    }

    @Test
    public void resizeModeSetsTheScaleType() {
        MRNMovieImageView view = mManager.createView(mContext);
        // modes and scaleTypes are matched by index; "unknown" gets CENTER_CROP, the same as
        // cover.
        String[] modes = {"contain", "cover", "stretch", "center", "unknown"};
        ImageView.ScaleType[] scaleTypes = {ImageView.ScaleType.FIT_CENTER, ImageView.ScaleType.CENTER_CROP,
                ImageView.ScaleType.FIT_XY, ImageView.ScaleType.CENTER_INSIDE, ImageView.ScaleType.CENTER_CROP};
        for (int i = 0; i < modes.length; i++) {
            mManager.updateProperties(view, map("resizeMode", modes[i]));
            // The mode is the assertion message, so a failure names the mode that broke.
            assertEquals(modes[i], scaleTypes[i], view.getScaleType());
        }
    }

    /** Keeps the shape that the view fills with its image (any graphics mode, no pixels needed). */
    private static class ShapeCanvas extends Canvas {
        Path path;
        float[] circle;
        Paint paint;

        ShapeCanvas() {
            // Backed by a real 100 x 100 bitmap to match the 100 x 100 px layout in draw.
            super(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            // A copy, so the recorded shape stays the same if the caller changes its Path after
            // drawing.
            this.path = new Path(path);
            this.paint = paint;
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            this.circle = new float[] {cx, cy, radius};
            this.paint = paint;
        }

        /** Whether the drawn round rect covers the pixel at x, y. */
        boolean covers(int x, int y) {
            Path pixel = new Path();
            pixel.addRect(x, y, x + 1, y + 1, Path.Direction.CW);
            // Intersecting a one-pixel square with the path leaves something only if the shape
            // overlaps that pixel. path must already be set, so call this only after a drawPath.
            pixel.op(path, Path.Op.INTERSECT);
            return !pixel.isEmpty();
        }
    }

    /** Lays the view out at 100 x 100 px and draws it. */
    private ShapeCanvas draw(MRNMovieImageView view) {
        // Runs pending main-looper work first, so the loaded image and props are applied before
        // layout.
        shadowOf(Looper.getMainLooper()).idle();
        // EXACTLY specs force a 100 x 100 px size, whatever layout params the view holds.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        ShapeCanvas canvas = new ShapeCanvas();
        view.draw(canvas);
        return canvas;
    }

    @Test
    public void roundAsCircleAndRoundedCornerRadiusClipTheImage() throws Exception {
        String url = mServer.serve("/square.png", solid(100, 100, Color.RED));
        ShapeCanvas circle = draw(loaded("source", map("url", url), "roundAsCircle", true));
        // A 100 px square view gives a circle centred at 50, 50 with radius 50.
        assertArrayEquals(new float[] {50, 50, 50}, circle.circle, 0.01f);
        // A BitmapShader on the paint shows the image itself fills the shape.
        assertTrue(circle.paint.getShader() instanceof BitmapShader);

        // 10 dp = 20 px on every corner
        ShapeCanvas round = draw(loaded("source", map("url", url), "roundedCornerRadius", map("cornerRadius", 10)));
        assertTrue(round.paint.getShader() instanceof BitmapShader);
        // With 20 px corners, (1,1) is about 27 px from the arc centre (20,20), so it lies outside
        // the arc, and so is (98,98) from (80,80). Pixel (10,10) is about 13 px from its centre,
        // so it is covered.
        assertFalse(round.covers(1, 1));
        assertFalse(round.covers(98, 98));
        assertTrue(round.covers(50, 1));
        assertTrue(round.covers(10, 10));

        ShapeCanvas topLeft = draw(loaded("source", map("url", url), "roundedCornerRadius", map("cornerTopLeftRadius", 15)));
        // Only the top-left corner rounds, 15 dp = 30 px: (2,2) lies about 38 px from the arc
        // centre (30,30) and is cut, while the other three corners stay square.
        assertFalse(topLeft.covers(2, 2));
        assertTrue(topLeft.covers(97, 2));
        assertTrue(topLeft.covers(97, 97));
        assertTrue(topLeft.covers(2, 97));

        // all corners zero: ignored, the plain image is drawn
        ShapeCanvas plain = draw(loaded("source", map("url", url), "roundedCornerRadius", map("cornerRadius", 0)));
        // With every radius zero, neither drawPath nor drawCircle is called, so both recorded
        // shapes stay null.
        assertNull(plain.path);
        assertNull(plain.circle);
    }
}
