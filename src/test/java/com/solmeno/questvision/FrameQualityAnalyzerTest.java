/*
 * Checks that frame analysis of packed ARGB pixels reports one hint at a time, in this order:
 * brightness, then contrast, then blur. It also checks the luma and edge figures. An empty hint
 * means no problem was found.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class FrameQualityAnalyzerTest {
    private static int gray(int value) {
        // Packs an opaque grey: alpha 0xFF, with the same value in red, green and blue.
        return 0xFF000000 | value << 16 | value << 8 | value;
    }

    private static int[] filled(int count, int color) {
        int[] pixels = new int[count];
        Arrays.fill(pixels, color);
        return pixels;
    }

    @Test
    public void hintsAreRankedBrightnessThenContrastThenBlur() {
        // Zero pixels and a zero size give the empty-frame hint instead of dividing by zero.
        assertEquals("frame kosong", FrameQualityAnalyzer.analyzePixels(new int[0], 0, 0).hint);
        assertEquals("terlalu gelap", FrameQualityAnalyzer.analyzePixels(filled(100, gray(20)), 10, 10).hint);
        assertEquals("terlalu terang/silau", FrameQualityAnalyzer.analyzePixels(filled(100, gray(240)), 10, 10).hint);
        assertEquals("kontras rendah", FrameQualityAnalyzer.analyzePixels(filled(100, gray(128)), 10, 10).hint);
        // Left half 100, right half 160: contrast 30, but only one sharp step per row.
        int[] halves = new int[100];
        int[] checker = new int[100];
        for (int i = 0; i < 100; i++) {
            halves[i] = gray(i % 10 < 5 ? 100 : 160);
            // A checkerboard in which each horizontal and vertical neighbour differs by 60.
            checker[i] = gray((i % 10 + i / 10) % 2 == 0 ? 100 : 160);
        }
        FrameQualityAnalyzer.Result blurred = FrameQualityAnalyzer.analyzePixels(halves, 10, 10);
        assertEquals(30f, blurred.contrast, 1e-3f);
        // Ten rows with one 60-level step each sum to 600, spread over 90 horizontal plus 90
        // vertical neighbour pairs.
        assertEquals(600f / 180f, blurred.edgeStrength, 1e-3f);
        assertEquals("gambar buram atau tidak fokus", blurred.hint);
        // Same two levels and contrast, but strong edges everywhere, so there is no hint.
        assertEquals("", FrameQualityAnalyzer.analyzePixels(checker, 10, 10).hint);
    }

    @Test
    public void lumaUsesRec709Weights() {
        // Pure green gives 0.7152 times 255.
        assertEquals(0.7152f * 255f, FrameQualityAnalyzer.analyzePixels(filled(4, 0xFF00FF00), 2, 2).meanLuma, 1e-3f);
        // A single pixel has no neighbour pairs, so edge strength is 0.
        assertEquals(0f, FrameQualityAnalyzer.analyzePixels(filled(1, gray(128)), 1, 1).edgeStrength, 0f);
    }
}
