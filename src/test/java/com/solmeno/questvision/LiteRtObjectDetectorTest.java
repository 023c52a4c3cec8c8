/*
 * Checks that decoding raw detector arrays keeps only rows that fall within the count, pass the
 * score threshold, have a known class and a non-empty box. Kept boxes are mapped from normalised
 * values to frame pixels.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiteRtObjectDetectorTest {
    @Test
    public void decodeKeepsValidRowsAndMapsBoxesToFramePixels() {
        float[][] boxes = {
                {0.25f, 0.10f, 0.75f, 0.50f}, // ymin, xmin, ymax, xmax: person
                {0.0f, 0.0f, 0.5f, 0.5f},     // under the threshold
                {0.0f, 0.0f, 0.5f, 0.5f},     // class 11 is "???" in the label map
                {-0.2f, 0.9f, 0.5f, 1.3f},    // clamped to the frame
                {0.1f, 0.1f, 0.1f, 0.2f},     // empty height
                {0.0f, 0.0f, 1.0f, 1.0f}};    // beyond count
        float[] classes = {0, 0, 11, 61, 0, 0};
        float[] scores = {0.9f, 0.2f, 0.9f, 0.8f, 0.9f, 0.9f};
        // 5f is the detection count, so the sixth row is never read.
        List<DetectionItem> items = LiteRtObjectDetector.decode(boxes, classes, scores, 5f,
                LiteRtObjectDetector.SCORE_THRESHOLD, 640, 480);
        assertEquals(2, items.size());
        assertEquals("person", items.get(0).rawLabel);
        assertEquals("Orang", items.get(0).displayLabel);
        // xmin 0.10 × 640 = 64, ymin 0.25 × 480 = 120, xmax 0.50 × 640 = 320, ymax 0.75 × 480 =
        // 360.
        assertEquals(new RectF(64f, 120f, 320f, 360f), items.get(0).box);
        assertEquals("chair", items.get(1).rawLabel);
        // 0.9 × 640 = 576; xmax 1.3 clamps to 640, ymin -0.2 clamps to 0, and ymax 0.5 × 480 =
        // 240.
        assertEquals(new RectF(576f, 0f, 640f, 240f), items.get(1).box);
        // Decoded items have no track assigned yet.
        assertEquals(-1, items.get(1).trackId);
    }
}
