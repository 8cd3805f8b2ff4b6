/*
 * Checks that RCTBlurImageManager loads its source from a loopback ImageServer and shows a blurred
 * copy of it. The source has a black left half and a white right half. After the load, pixels far
 * from the split must keep their colour while the pixel at the split falls strictly between black
 * and white, and the server must have been hit exactly once.
 */
package com.drarevel.android.mrn.component.blurview;

import static com.drarevel.android.mrn.component.imageview.ImageServer.map;
import static com.drarevel.android.mrn.component.imageview.ImageServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.drarevel.android.mrn.component.imageview.ImageServer;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RCTBlurImageManagerTest {

    @Test
    public void showsABlurredCopyOfItsSource() throws Exception {
        // left half black, right half white
        Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // Erasing to white first and then painting columns 0 to 19 black puts the edge between
        // x=19 and x=20.
        source.eraseColor(Color.WHITE);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                source.setPixel(x, y, Color.BLACK);
            }
        }
        ImageServer server = new ImageServer();
        try {
            Application app = RuntimeEnvironment.getApplication();
            RCTBlurImageManager manager = new RCTBlurImageManager();
            RCTBlurImageManager.BlurImageView view = manager.createView(new ThemedReactContext(new ReactApplicationContext(app), app));
            // Sizes given to map are stored as doubles, as JS sends them. With radius 6, the
            // assertions expect x=0 and x=39, about 20 pixels from the edge, to stay pure.
            manager.updateProperties(view, map("source", map("url", server.serve("/edge.png", source)), "blurRadius", 6));
            // waitFor pumps the main looper until the load delivers a drawable.
            waitFor(() -> view.getDrawable() != null);

            Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
            assertEquals(Color.BLACK, shown.getPixel(0, 10));
            assertEquals(Color.WHITE, shown.getPixel(39, 10));
            // The red channel is enough because every pixel is grey: black is 0, white is 255, and
            // a blend lies in between.
            int edge = Color.red(shown.getPixel(19, 10));
            assertTrue("edge " + edge, edge > 0 && edge < 255);
            // A single request shows the image was fetched once, not once per property or per
            // pass.
            assertEquals(1, server.requests.get());
        } finally {
            server.stop();
        }
    }
}
