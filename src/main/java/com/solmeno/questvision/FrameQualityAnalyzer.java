/*
 * Scores a frame's exposure, contrast and sharpness on a grid of at most 64x64 pixels. analyze
 * shrinks the bitmap and passes its pixels to analyzePixels. That method computes mean luma, the
 * luma standard deviation and the mean neighbour difference, and picks at most one hint from them.
 */
package com.solmeno.questvision;

import android.graphics.Bitmap;

final class FrameQualityAnalyzer {
    static final class Result {
        final float meanLuma;
        final float contrast;
        final float edgeStrength;
        final String hint;
        Result(float meanLuma, float contrast, float edgeStrength, String hint) {
            this.meanLuma = meanLuma; this.contrast = contrast;
            this.edgeStrength = edgeStrength; this.hint = hint;
        }
    }

    static Result analyze(Bitmap bitmap) {
        // Each side is capped at 64 separately, so the aspect ratio is not kept, and a smaller
        // side keeps its size.
        int width = Math.min(64, bitmap.getWidth());
        int height = Math.min(64, bitmap.getHeight());
        int[] pixels = new int[width * height];
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, false);
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        // Recycled only when scaling produced a new bitmap, so the caller's bitmap stays usable.
        if (small != bitmap) small.recycle();
        return analyzePixels(pixels, width, height);
    }

    static Result analyzePixels(int[] pixels, int width, int height) {
        // Expects pixels.length to equal width times height. Empty input returns zeros and the
        // empty-frame hint.
        if (pixels.length == 0 || width <= 0 || height <= 0) {
            return new Result(0f, 0f, 0f, "frame kosong");
        }
        float[] luma = new float[pixels.length];
        double sum = 0.0;
        for (int index = 0; index < pixels.length; index++) {
            int color = pixels[index];
            // Luma applies the Rec. 709 weights to the red, green and blue bytes and ignores
            // alpha.
            float value = 0.2126f * ((color >> 16) & 0xff)
                    + 0.7152f * ((color >> 8) & 0xff)
                    + 0.0722f * (color & 0xff);
            luma[index] = value;
            sum += value;
        }
        float mean = (float) (sum / pixels.length);
        double variance = 0.0;
        double edge = 0.0;
        int edgePairs = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int offset = y * width + x;
                double delta = luma[offset] - mean;
                variance += delta * delta;
                // Each pixel is compared with its left and upper neighbours, so a 64x64 grid
                // yields 8064 pairs.
                if (x > 0) {
                    edge += Math.abs(luma[offset] - luma[offset - 1]);
                    edgePairs++;
                }
                if (y > 0) {
                    edge += Math.abs(luma[offset] - luma[offset - width]);
                    edgePairs++;
                }
            }
        }
        float contrast = (float) Math.sqrt(variance / pixels.length);
        float edgeStrength = edgePairs == 0 ? 0f : (float) (edge / edgePairs);
        String hint = "";
        // Only the first failing check sets the hint, in the order dark, bright, low contrast,
        // blurry. An empty hint means none applied.
        if (mean < 38f) hint = "terlalu gelap";
        else if (mean > 225f) hint = "terlalu terang/silau";
        else if (contrast < 14f) hint = "kontras rendah";
        else if (edgeStrength < 5.5f) hint = "gambar buram atau tidak fokus";
        return new Result(mean, contrast, edgeStrength, hint);
    }

    private FrameQualityAnalyzer() {}
}
