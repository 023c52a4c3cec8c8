/*
 * Checks the label memory. Geometry buckets are built from shape, size and vertical position, and
 * a correction is recalled only for the same normalised detector label in the same bucket.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalLabelMemoryTest {
    @Test
    public void geometryBucketsByShapeSizeAndHeight() {
        // In a 1000x1000 frame, 300x150 is wide and medium, and a centre at y 100 is upper;
        // 100x200 centred at y 900 is tall, small and lower.
        assertEquals("wide_medium_upper", LocalLabelMemory.geometryBucket(300, 150, 100, 1000, 1000));
        assertEquals("tall_small_lower", LocalLabelMemory.geometryBucket(100, 200, 900, 1000, 1000));
        assertEquals("square_large_middle", LocalLabelMemory.geometryBucket(500, 500, 500, 1000, 1000));
        // A null box falls back to square, small and middle.
        assertEquals("square_small_middle", LocalLabelMemory.geometryBucket(null, 1000, 1000));
    }

    @Test
    public void correctionIsRecalledForTheSameLabelAndBucketOnly() {
        LocalLabelMemory memory = new LocalLabelMemory(
                RuntimeEnvironment.getApplication().getSharedPreferences("memory", Context.MODE_PRIVATE));
        RectF box = new RectF(100, 50, 400, 200);
        // The correction is stored trimmed and lower-cased, and the blank correction after it does
        // not replace it.
        memory.record("Cell Phone", " Ponsel Lipat ", box, 1000, 1000);
        memory.record("Cell Phone", "  ", box, 1000, 1000);
        // cell-phone finds the entry saved under Cell Phone, and the shifted box stays in the same
        // bucket.
        assertEquals("ponsel lipat", memory.recall("cell-phone", new RectF(120, 60, 420, 210), 1000, 1000));
        // The same box moved to centre y 775 falls in another bucket, so recall returns an empty
        // string.
        assertEquals("", memory.recall("cell phone", new RectF(100, 700, 400, 850), 1000, 1000));
        assertEquals("", memory.recall("remote", box, 1000, 1000));
    }
}
