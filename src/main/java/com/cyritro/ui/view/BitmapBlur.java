package com.cyritro.ui.view;

import android.graphics.Bitmap;

/**
 * Blurs bitmaps in memory. Three box blur passes in each direction come close to a Gaussian blur
 * of the same radius.
 */
public final class BitmapBlur {

    private static final int PASSES = 3;

    private BitmapBlur() {
    }

    /**
     * Returns a blurred copy; the source bitmap is left unchanged. A radius below 1 gives a plain
     * copy.
     */
    public static Bitmap blur(Bitmap source, int radius) {
        final int width = source.getWidth();
        final int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        if (radius > 0) {
            int[] buffer = new int[pixels.length];
            for (int pass = 0; pass < PASSES; pass++) {
                // Each call writes the blurred rows transposed, so two calls blur both directions
                // and bring the image back upright.
                boxBlurTransposed(pixels, buffer, width, height, radius);
                boxBlurTransposed(buffer, pixels, height, width, radius);
            }
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Averages each pixel of every row with radius neighbours on each side (edges repeat the
     * border pixel) and writes row y of in as column y of out.
     */
    private static void boxBlurTransposed(int[] in, int[] out, int width, int height, int radius) {
        final int window = radius * 2 + 1;
        for (int y = 0; y < height; y++) {
            final int row = y * width;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[row + clamp(i, width)];
                a += p >>> 24;
                r += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                b += p & 0xFF;
            }
            for (int x = 0; x < width; x++) {
                out[x * height + y] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int added = in[row + clamp(x + radius + 1, width)];
                int removed = in[row + clamp(x - radius, width)];
                a += (added >>> 24) - (removed >>> 24);
                r += ((added >> 16) & 0xFF) - ((removed >> 16) & 0xFF);
                g += ((added >> 8) & 0xFF) - ((removed >> 8) & 0xFF);
                b += (added & 0xFF) - (removed & 0xFF);
            }
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }
}
