/*
 * Checks that DetectionItem copies its box and that withTracking and withAssociatedText return new
 * items changing only their own fields.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetectionItemTest {
    @Test
    public void trackingReplacesBoxScoreAndTrackButKeepsTheRest() {
        RectF box = new RectF(0, 0, 10, 10);
        DetectionItem item = new DetectionItem("cup", "Gelas", 0.5f, box, -1, 2f, true, "ABC");
        // Moving the caller's RectF after construction leaves item.box unchanged, so the
        // constructor keeps its own copy.
        box.offset(100, 100);
        assertEquals(new RectF(0, 0, 10, 10), item.box);
        // withTracking replaces the track id, box and score. The labels, distance, OCR flag and
        // associated text carry over.
        DetectionItem tracked = item.withTracking(7, new RectF(1, 1, 11, 11), 0.9f);
        assertEquals(7, tracked.trackId);
        assertEquals(0.9f, tracked.score, 0f);
        assertEquals(new RectF(1, 1, 11, 11), tracked.box);
        assertEquals("cup", tracked.rawLabel);
        assertEquals("Gelas", tracked.displayLabel);
        assertEquals(2f, tracked.distanceMeters, 0f);
        assertTrue(tracked.ocrText);
        assertEquals("ABC", tracked.associatedText);
    }

    @Test
    public void associatedTextReplacesTextAndNullBecomesEmpty() {
        // The short constructor is used here, and the track id set by withTracking must survive
        // the later withAssociatedText call.
        DetectionItem item = new DetectionItem("tv", "TV", 0.5f, new RectF(0, 0, 4, 4)).withTracking(3, new RectF(0, 0, 4, 4), 0.5f);
        assertEquals("LG", item.withAssociatedText("LG").associatedText);
        assertEquals(3, item.withAssociatedText("LG").trackId);
        // A null text is stored as an empty string.
        assertEquals("", item.withAssociatedText(null).associatedText);
        // Without a distance argument, distanceMeters is NaN rather than 0.
        assertTrue(Float.isNaN(new DetectionItem("tv", "TV", 0.5f, new RectF()).distanceMeters));
    }
}
