/*
 * Turns one detection box in a camera frame into a VisualObjectProfile of colour, shape, surface
 * cues, rough metric size and guessed materials. analyze crops the box, clamped to the frame,
 * scales the crop to a fixed square and frees the intermediates. analyzeSample then white-balances
 * the pixels, builds a coarse colour histogram and averages brightness, saturation, highlight and
 * edge measures. Those scores pick the descriptive words, feed MaterialHypothesisEngine.infer and
 * set PBR-style estimates. Size comes from the pinhole relation, and only when both the distance
 * and the focal length are positive.
 */
package com.solmeno.questvision;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class VisualObjectAnalyzer {
    /**
     * Every box is resampled to 48x48 = 2304 pixels, so the thresholds below act on per-pixel
     * averages whatever the box's original size.
     */
    private static final int ANALYSIS_SIZE = 48;
    private VisualObjectAnalyzer() {}

    public static VisualObjectProfile analyze(Bitmap frame, DetectionItem item, float focalLengthPx) {
        // The clamped rectangle is always at least 1x1 and inside the frame, so createBitmap gets
        // a valid region even for boxes lying partly or wholly off-frame.
        Rect crop = clamp(item, frame.getWidth(), frame.getHeight());
        Bitmap raw = Bitmap.createBitmap(frame, crop.left, crop.top, crop.width(), crop.height());
        Bitmap scaled = Bitmap.createScaledBitmap(raw, ANALYSIS_SIZE, ANALYSIS_SIZE, true);
        // The crop is recycled only when scaling made a new bitmap, so the bitmap that is returned
        // is never freed twice. A crop of a whole immutable frame is the frame itself, which
        // belongs to the caller and is never recycled here.
        if (scaled != raw && raw != frame) raw.recycle();
        try {
            return analyzeSample(scaled, item, focalLengthPx);
        } finally {
            // Runs even when analysis throws, so the scaled sample is freed on every path.
            if (scaled != frame) scaled.recycle();
        }
    }

    private static VisualObjectProfile analyzeSample(Bitmap bitmap, DetectionItem item, float focalLengthPx) {
        int count = bitmap.getWidth() * bitmap.getHeight();
        int[] pixels = new int[count];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        double sumR = 0, sumG = 0, sumB = 0;
        for (int pixel : pixels) {
            sumR += Color.red(pixel);
            sumG += Color.green(pixel);
            sumB += Color.blue(pixel);
        }
        double meanR = sumR / Math.max(1, count);
        double meanG = sumG / Math.max(1, count);
        double meanB = sumB / Math.max(1, count);
        double gray = (meanR + meanG + meanB) / 3.0;
        // Gray-world balance pulls each channel mean toward the mean of all three: means R 150, G
        // 100, B 50 give gray 100 and gains .72 (0.667 clamped), 1.0 and 1.38 (2.0 clamped).
        float gainR = gain(gray, meanR), gainG = gain(gray, meanG), gainB = gain(gray, meanB);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = Color.rgb(channel(Color.red(p) * gainR), channel(Color.green(p) * gainG), channel(Color.blue(p) * gainB));
        }

        int[] histogram = new int[512];
        float brightnessSum = 0f;
        float saturationSum = 0f;
        float edgeSum = 0f;
        int highlightCount = 0;
        float[] hsv = new float[3];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = pixels[y * bitmap.getWidth() + x];
                int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
                // The top three bits of each channel form a 9-bit bucket from 0 to 511: (200, 100,
                // 30) gives levels 6, 3, 0 and bucket 6*64 + 3*8 + 0 = 408.
                int bucket = ((r >> 5) << 6) | ((g >> 5) << 3) | (b >> 5);
                histogram[bucket]++;
                Color.RGBToHSV(r, g, b, hsv);
                brightnessSum += hsv[2];
                saturationSum += hsv[1];
                // Counts bright, nearly colourless pixels as specular highlights.
                if (hsv[2] > .84f && hsv[1] < .22f) highlightCount++;
                // The edge sum adds the absolute luma step to the left neighbour and to the upper
                // neighbour, so the first row and the first column contribute fewer terms.
                if (x > 0) edgeSum += Math.abs(luma(pixel) - luma(pixels[y * bitmap.getWidth() + x - 1]));
                if (y > 0) edgeSum += Math.abs(luma(pixel) - luma(pixels[(y - 1) * bitmap.getWidth() + x]));
            }
        }

        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < histogram.length; i++) indices.add(i);
        // The sort puts the fullest buckets first and is stable, so buckets with equal counts keep
        // ascending index order.
        indices.sort(Comparator.comparingInt((Integer index) -> histogram[index]).reversed());
        List<String> palette = new ArrayList<>();
        // The top three buckets are always taken, even when some of them are empty, so the palette
        // always has three entries.
        for (int i = 0; i < 3; i++) palette.add(bucketHex(indices.get(i)));
        String primary = palette.get(0);
        int primaryColor = Color.parseColor(primary);
        float brightness = brightnessSum / Math.max(1, count);
        float saturation = saturationSum / Math.max(1, count);
        // The divisor assumes two comparisons per pixel, each scaled by 64, so the 0.18 texture
        // threshold is about an 11.5 average luma step; the result is capped at 1.
        float texture = Math.min(1f, edgeSum / Math.max(1f, count * 2f * 64f));
        float highlight = (float) highlightCount / Math.max(1, count);
        // Uses the original box rather than the crop, and a floor of 1 on height avoids dividing
        // by zero: a 200x100 box gives 2.0, which is wide.
        float ratio = item.box.width() / Math.max(1f, item.box.height());
        String shape = ratio > 1.65f ? "lebar/mendatar" : ratio < .62f ? "tinggi/memanjang" : "kompak/mendekati persegi";

        List<String> features = new ArrayList<>();
        features.add(brightness > .62f ? "terang" : brightness < .32f ? "gelap" : "kecerahan sedang");
        features.add(saturation > .42f ? "warna kuat" : "warna netral");
        features.add(texture > .18f ? "bertekstur" : "permukaan tampak halus");
        features.add(highlight > .09f ? "cukup mengilap" : "cenderung matte");

        float widthM = Float.NaN, heightM = Float.NaN;
        String widthSource = "unavailable";
        float confidence = 0f;
        // Pinhole relation: size = pixels × distance / focal length, so a box 300 px wide at 2 m
        // with a 1000 px focal length is 0.6 m. Otherwise both sizes stay NaN, the basis stays
        // "unavailable" and confidence stays 0.
        if (!Float.isNaN(item.distanceMeters) && item.distanceMeters > 0f && !Float.isNaN(focalLengthPx) && focalLengthPx > 0f) {
            widthM = item.box.width() * item.distanceMeters / focalLengthPx;
            heightM = item.box.height() * item.distanceMeters / focalLengthPx;
            widthSource = "bbox_plus_class_prior_distance";
            confidence = .30f;
        }

        List<MaterialHypothesisEngine.Hypothesis> materials = MaterialHypothesisEngine.infer(item.rawLabel, texture, saturation, highlight, brightness);
        float materialMetallic = 0f;
        float materialOpacity = 1f;
        // Metallic follows the strongest logam hypothesis times .85, and opacity drops with the
        // strongest kaca one: a kaca confidence of 0.6 gives 1 − 0.33 = 0.67.
        for (MaterialHypothesisEngine.Hypothesis material : materials) {
            if (material.family.equals("logam")) materialMetallic = Math.max(materialMetallic, material.confidence * .85f);
            if (material.family.equals("kaca")) materialOpacity = Math.min(materialOpacity, 1f - material.confidence * .55f);
        }
        // Highlights lower roughness and texture raises it: highlight .10 and texture .20 give .88
        // − .24 + .04 = .68.
        float roughness = clamp01(.88f - 2.4f * highlight + .20f * texture);
        // Normal strength saturates at 1 once texture reaches about 0.556.
        float normal = clamp01(1.8f * texture);
        // A fresh profile counts one view; VisualObjectProfile.withMaterials can replace that
        // count together with the hypotheses.
        return new VisualObjectProfile(colorName(primaryColor), primary, palette, brightness, saturation, texture, highlight,
                shape, features, materials, widthM, heightM, widthSource, confidence, roughness, materialMetallic,
                materialOpacity, normal, "gray_world_clamped_v1", 1);
    }

    private static float gain(double gray, double channel) {
        // A channel whose mean is 1 or less keeps gain 1, so near-black channels do not produce
        // huge ratios.
        if (channel <= 1.0) return 1f;
        return (float) Math.max(.72, Math.min(1.38, gray / channel));
    }
    private static int channel(float value) { return Math.max(0, Math.min(255, Math.round(value))); }
    private static float clamp01(float value) { return Math.max(0f, Math.min(1f, value)); }
    /**
     * Left and top stay within [0, size−1], and right and bottom stay at least one past them,
     * capped at the frame size.
     */
    private static Rect clamp(DetectionItem item, int width, int height) {
        int left = Math.max(0, Math.min(width - 1, Math.round(item.box.left)));
        int top = Math.max(0, Math.min(height - 1, Math.round(item.box.top)));
        int right = Math.max(left + 1, Math.min(width, Math.round(item.box.right)));
        int bottom = Math.max(top + 1, Math.min(height, Math.round(item.box.bottom)));
        return new Rect(left, top, right, bottom);
    }
    /**
     * Rec. 709 luma weights, so green dominates the edge measure.
     */
    private static float luma(int color) { return 0.2126f * Color.red(color) + 0.7152f * Color.green(color) + 0.0722f * Color.blue(color); }
    private static String bucketHex(int bucket) {
        // Maps each 3-bit level to the middle of its range, level*32 + 16: bucket 408 becomes
        // #D07010.
        int r = ((bucket >> 6) & 7) * 32 + 16, g = ((bucket >> 3) & 7) * 32 + 16, b = (bucket & 7) * 32 + 16;
        return String.format(Locale.US, "#%02X%02X%02X", r, g, b);
    }
    /**
     * The order of the checks matters: near-black first, then white, then grays, then hue bands in
     * degrees; the band from 15 to 45 splits into brown or orange by value.
     */
    private static String colorName(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        if (hsv[2] < .16f) return "hitam";
        if (hsv[1] < .12f && hsv[2] > .84f) return "putih";
        if (hsv[1] < .18f) return hsv[2] < .48f ? "abu-abu gelap" : "abu-abu";
        float h = hsv[0];
        if (h < 15 || h >= 345) return "merah";
        if (h < 45) return hsv[2] < .55f ? "cokelat" : "oranye";
        if (h < 70) return "kuning";
        if (h < 165) return "hijau";
        if (h < 200) return "cyan";
        if (h < 255) return "biru";
        if (h < 290) return "ungu";
        return "merah muda";
    }
}
