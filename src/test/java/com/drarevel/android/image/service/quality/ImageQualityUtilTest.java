/*
 * Pins how ImageQualityUtil rewrites image URLs. V1 puts a width.height segment right after the
 * host, replacing a "w.h" placeholder. V2 appends an "@…w_…h…" tail built from a size array, and
 * the webp variants add a ".webp" marker for jpg images. An AdditionalRateProvider scales the
 * sizes; it is set through a static method and would outlive a test, so @After puts the rate back
 * to 1.0. Non-http URLs, empty strings, empty or null sizes and a null URL come back unchanged.
 */
package com.drarevel.android.image.service.quality;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Density is 1 (mdpi), so dp and px sizes are the same. */
@RunWith(RobolectricTestRunner.class)
public class ImageQualityUtilTest {

    /**
     * Ends in a slash, so appended paths sit directly after the host.
     */
    private static final String HOST = "http://p0.img.net/";

    private static void setRate(final double rate) {
        ImageQualityUtil.setAdditionalRateProvider(new AdditionalRateProvider() {
            @Override
            public double getImageQualityRate() {
                return rate;
            }
        });
    }

    @After
    public void resetRate() {
        setRate(1.0);
    }

    @Test
    public void qualityV1() {
        // The "w.h" placeholder is replaced by the given size without its surrounding slashes.
        assertEquals(HOST + "300.200/movie/a.jpg", ImageQualityUtil.addQualityV1(HOST + "w.h/movie/a.jpg", "/300.200/"));
        String inserted = ImageQualityUtil.addQualityV1(HOST + "movie/a.jpg", "/300.200/");
        assertEquals(HOST + "300.200/movie/a.jpg", inserted);
        // A size already after the host is not inserted twice.
        assertEquals(inserted, ImageQualityUtil.addQualityV1(inserted, "/100.100/"));
        // A size of just "/" yields 0.0, and the jpg gains the .webp marker.
        assertEquals(HOST + "0.0/movie/a.jpg.webp", ImageQualityUtil.addQualityV1WithWebp(HOST + "movie/a.jpg", "/"));
        // A file URL is left alone even though it contains "w.h".
        assertEquals("file:///sdcard/w.h/a.jpg", ImageQualityUtil.addQualityV1("file:///sdcard/w.h/a.jpg", "/300.200/"));
        setRate(1.5);
        // A rate of 1.5 scales 300 by 200 to 450 by 300.
        assertEquals(HOST + "450.300/a.jpg", ImageQualityUtil.addQualityV1(HOST + "w.h/a.jpg", "/300.200/"));
    }

    @Test
    public void qualityV2Tails() {
        String url = HOST + "a.jpg";
        // A single element gives the width only, ending with "_1l".
        assertEquals(url + "@100w_1l", ImageQualityUtil.addQualityV2(url, new int[]{100}));
        // Two elements add the height plus "1e" and "1c".
        assertEquals(url + "@100w_50h_1e_1c_1l", ImageQualityUtil.addQualityV2(url, new int[]{100, 50}));
        // A third element of 1 drops "1c" and appends "%7C1sc", an encoded "|".
        assertEquals(url + "@100w_50h_1e_1l%7C1sc", ImageQualityUtil.addQualityV2(url, new int[]{100, 50, 1}));
        assertEquals(url + "@100w_50h_0e_1l", ImageQualityUtil.addQualityV2(url, new int[]{100, 50, 2}));
        // An unlisted third value such as 7 gives the same tail as 1 without its "%7C1sc" part.
        assertEquals(url + "@100w_50h_1e_1l", ImageQualityUtil.addQualityV2(url, new int[]{100, 50, 7}));
        // An existing tail, also an encoded one, is replaced; a V1 placeholder collapses.
        assertEquals(url + "@100w_1l", ImageQualityUtil.addQualityV2(url + "@10w_10h_1e_1c_1l", new int[]{100}));
        // "%40" is an encoded "@", so an encoded tail is found and replaced too.
        assertEquals(url + "@100w_1l", ImageQualityUtil.addQualityV2(url + "%4010w_1l", new int[]{100}));
        // In V2 the V1 "w.h" placeholder is removed rather than filled.
        assertEquals(url + "@100w_1l", ImageQualityUtil.addQualityV2(HOST + "w.h/a.jpg", new int[]{100}));
        // A path with no scheme gets no tail.
        assertEquals("/sdcard/a.jpg", ImageQualityUtil.addQualityV2("/sdcard/a.jpg", new int[]{100}));
    }

    @Test
    public void rateScalesWidthAndHeightOnly() {
        setRate(1.5);
        // Passing null leaves the 1.5 rate in force, as the expected tail below shows.
        ImageQualityUtil.setAdditionalRateProvider(null);
        int[] size = {101, 33, 1};
        // Width 101 × 1.5 = 151.5 gives 152, and height 33 × 1.5 = 49.5 gives 50. The third
        // element, the mode, is not scaled.
        assertEquals(HOST + "a.jpg@152w_50h_1e_1l%7C1sc", ImageQualityUtil.addQualityV2(HOST + "a.jpg", size));
        // The caller's array keeps its values, so scaling works on a copy.
        assertArrayEquals(new int[]{101, 33, 1}, size);
    }

    @Test
    public void webp() {
        // The webp marker follows the tail, also one that a given tail already carried.
        assertEquals(HOST + "a.jpg@100w_1l.webp", ImageQualityUtil.addQualityV2WithWebp(HOST + "a.jpg", new int[]{100}));
        // The old tail is replaced, and ".webp" appears once after the new tail.
        assertEquals(HOST + "a.jpg@100w_1l.webp", ImageQualityUtil.addQualityV2WithWebp(HOST + "a.jpg@10w_1l.webp", new int[]{100}));
        // A png gets the tail but no webp marker.
        assertEquals(HOST + "a.png@100w_1l", ImageQualityUtil.addQualityV2WithWebp(HOST + "a.png", new int[]{100}));
        assertEquals("a.jpg.webp", ImageQualityUtil.addWebpSuffix("a.jpg"));
        // An upper-case ".WEBP" already counts as webp, so nothing is appended.
        assertEquals("a.WEBP", ImageQualityUtil.addWebpSuffix("a.WEBP"));
        assertEquals("a.PNG", ImageQualityUtil.addWebpSuffix("a.PNG"));
    }

    @Test
    public void emptyUrlOrSizesComeBackUnchanged() {
        String url = HOST + "a.jpg";
        assertEquals("", ImageQualityUtil.addQualityV2("", new int[]{100}));
        assertEquals(url, ImageQualityUtil.addQualityV2(url, new int[0]));
        // A null size array is treated like an empty one.
        assertEquals(url, ImageQualityUtil.addQualityV2WithWebp(url, null));
        assertEquals(url, ImageQualityUtil.addQualityV1(url, ""));
        // A null URL is returned as null rather than throwing.
        assertNull(ImageQualityUtil.addQualityV1WithWebp(null, "/300.200/"));
    }
}
