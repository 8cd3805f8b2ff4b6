package com.drarevel.android.mrn.component.imageview;

import static com.drarevel.android.mrn.component.imageview.ImageServer.map;
import static com.drarevel.android.mrn.component.imageview.ImageServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        return drawable == null ? 0 : ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0);
    }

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
        assertEquals(200, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(0, 0));
        // xhdpi: two pixels a dp
        assertEquals(100, view.getLayoutParams().width);
        assertEquals(80, view.getLayoutParams().height);

        Drawable image = view.getDrawable();
        mManager.updateProperties(view, map("source", map("url", "")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertSame(image, view.getDrawable());
        assertEquals(1, mServer.requests.get());
    }

    @Test
    public void oneLoadPerUpdateTransactionAndNoneWithoutChange() throws Exception {
        String url = mServer.serve("/once.png", solid(20, 20, Color.GREEN));
        MRNMovieImageView view = loaded("source", map("url", url), "resizeMode", "contain",
                "roundAsCircle", true, "roundedCornerRadius", map("cornerRadius", 4));
        assertEquals(1, mServer.requests.get());
        Drawable image = view.getDrawable();

        mManager.updateProperties(view, map("resizeMode", "cover"));
        assertSame(image, view.getDrawable());

        // a new source loads again (from Picasso's memory cache, into a new drawable)
        mManager.updateProperties(view, map("source", map("url", url)));
        assertNotSame(image, view.getDrawable());
    }

    @Test
    public void defaultResourceByNameShowsWhileLoadingAndWhenTheLoadFails() throws Exception {
        MRNMovieImageView view = mManager.createView(mContext);
        mManager.updateProperties(view, map("source", map("url", mServer.url("/missing.png")),
                "defaultResource", map("uri", "movie_image_default")));
        Drawable loading = view.getDrawable();
        assertEquals(DEFAULT_GREY, shownColor(view));

        waitFor(() -> view.getDrawable() != loading);
        assertEquals(DEFAULT_GREY, shownColor(view));
    }

    @Test
    public void defaultResourceByUriShowsWhenTheLoadFails() throws Exception {
        String placeholder = mServer.serve("/placeholder.png", solid(8, 8, Color.BLUE));
        MRNMovieImageView view = mManager.createView(mContext);
        mManager.updateProperties(view, map("source", map("url", mServer.url("/missing.png")),
                "defaultResource", map("uri", placeholder)));

        waitFor(() -> shownColor(view) == Color.BLUE);
    }

    @Test
    public void resizeModeSetsTheScaleType() {
        MRNMovieImageView view = mManager.createView(mContext);
        String[] modes = {"contain", "cover", "stretch", "center", "unknown"};
        ImageView.ScaleType[] scaleTypes = {ImageView.ScaleType.FIT_CENTER, ImageView.ScaleType.CENTER_CROP,
                ImageView.ScaleType.FIT_XY, ImageView.ScaleType.CENTER_INSIDE, ImageView.ScaleType.CENTER_CROP};
        for (int i = 0; i < modes.length; i++) {
            mManager.updateProperties(view, map("resizeMode", modes[i]));
            assertEquals(modes[i], scaleTypes[i], view.getScaleType());
        }
    }

    /** Lays the view out at 100 x 100 px and draws it on a transparent bitmap. */
    private Bitmap draw(MRNMovieImageView view) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void roundAsCircleAndRoundedCornerRadiusClipTheImage() throws Exception {
        String url = mServer.serve("/square.png", solid(100, 100, Color.RED));
        Bitmap circle = draw(loaded("source", map("url", url), "roundAsCircle", true));
        assertEquals(Color.RED, circle.getPixel(50, 50));
        assertEquals(Color.RED, circle.getPixel(50, 2));
        assertEquals(Color.TRANSPARENT, circle.getPixel(10, 10));
        assertEquals(Color.TRANSPARENT, circle.getPixel(90, 90));

        // 10 dp = 20 px on every corner
        Bitmap round = draw(loaded("source", map("url", url), "roundedCornerRadius", map("cornerRadius", 10)));
        assertEquals(Color.TRANSPARENT, round.getPixel(1, 1));
        assertEquals(Color.TRANSPARENT, round.getPixel(98, 98));
        assertEquals(Color.RED, round.getPixel(50, 1));
        assertEquals(Color.RED, round.getPixel(10, 10));

        Bitmap topLeft = draw(loaded("source", map("url", url), "roundedCornerRadius", map("cornerTopLeftRadius", 15)));
        assertEquals(Color.TRANSPARENT, topLeft.getPixel(2, 2));
        assertEquals(Color.RED, topLeft.getPixel(97, 2));
        assertEquals(Color.RED, topLeft.getPixel(97, 97));
        assertEquals(Color.RED, topLeft.getPixel(2, 97));

        // all corners zero: ignored, the plain image
        Bitmap plain = draw(loaded("source", map("url", url), "roundedCornerRadius", map("cornerRadius", 0)));
        assertEquals(Color.RED, plain.getPixel(0, 0));
    }
}
