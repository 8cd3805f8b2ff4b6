package com.drarevel.utils;

import android.graphics.Bitmap;

/**
 * Stack blur: each channel is weighted by a triangle of the given radius (the centre weighs
 * radius + 1, each step out one less), first along the rows, then along the columns. Running sums
 * keep the cost independent of the radius; pixels past the edge repeat the edge pixel.
 */
public class StackBlurManager {

    private final Bitmap mSource;

    public StackBlurManager(Bitmap source) {
        mSource = source;
    }

    /**
     * @return a new blurred bitmap; the source stays as it is
     */
    public Bitmap process(int radius) {
        int w = mSource.getWidth();
        int h = mSource.getHeight();
        int[] pixels = new int[w * h];
        mSource.getPixels(pixels, 0, w, 0, 0, w, h);
        if (radius > 0) {
            int[] line = new int[Math.max(w, h)];
            for (int y = 0; y < h; y++) {
                blurLine(pixels, y * w, 1, w, radius, line);
            }
            for (int x = 0; x < w; x++) {
                blurLine(pixels, x, w, h, radius, line);
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    private static void blurLine(int[] pixels, int start, int step, int length, int radius, int[] line) {
        for (int i = 0; i < length; i++) {
            line[i] = pixels[start + i * step];
        }
        int divisor = (radius + 1) * (radius + 1);
        for (int shift = 0; shift < 32; shift += 8) {
            // sum: the weighted window around i; outSum: i and the radius before it; inSum: the
            // radius after it. Moving on by one takes outSum off and puts inSum and the next pixel on.
            long sum = 0;
            long outSum = 0;
            long inSum = 0;
            for (int k = -radius; k <= radius; k++) {
                int c = channel(line, k, length, shift);
                sum += (long) c * (radius + 1 - Math.abs(k));
                if (k <= 0) {
                    outSum += c;
                } else {
                    inSum += c;
                }
            }
            for (int i = 0; i < length; i++) {
                int index = start + i * step;
                int value = (int) ((sum + divisor / 2) / divisor);
                pixels[index] = (pixels[index] & ~(0xff << shift)) | (value << shift);
                int next = channel(line, i + radius + 1, length, shift);
                int enter = channel(line, i + 1, length, shift);
                sum += inSum - outSum + next;
                outSum += enter - channel(line, i - radius, length, shift);
                inSum += next - enter;
            }
        }
    }

    private static int channel(int[] line, int i, int length, int shift) {
        int clamped = i < 0 ? 0 : (i >= length ? length - 1 : i);
        return (line[clamped] >>> shift) & 0xff;
    }
}
