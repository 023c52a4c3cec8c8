/*
 * Checks the fit-center transform from a source frame into a view: uniform scale, centring
 * offsets, forward mapping of rectangles and inverse mapping of points.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraViewportTransformTest {
    @Test
    public void fitCenterLetterboxesAndMapsBothWays() {
        // Scale is min(1000/640, 1000/480) = 1.5625, so the frame is 1000 by 750 and offsetY is
        // (1000-750)/2 = 125.
        CameraViewportTransform transform = CameraViewportTransform.fitCenter(640, 480, 1000, 1000);
        assertEquals(1.5625f, transform.scale, 1e-6f);
        assertEquals(0f, transform.offsetX, 1e-6f);
        assertEquals(125f, transform.offsetY, 1e-6f);
        assertEquals(new RectF(0f, 125f, 1000f, 875f), transform.map(new RectF(0, 0, 640, 480)));
        // The inverse uses (500-0)/1.5625 = 320 and (125-125)/1.5625 = 0.
        assertEquals(320f, transform.sourceX(500f), 1e-4f);
        assertEquals(0f, transform.sourceY(125f), 1e-4f);
        assertTrue(transform.containsViewPoint(500f, 500f));
        // y=100 lies in the top letterbox band above 125, so it is outside the image.
        assertFalse(transform.containsViewPoint(500f, 100f));
    }

    @Test
    public void emptySizesCountAsOnePixel() {
        // Zero sizes act as 1 pixel: scale = min(100/1, 50/1) = 50, width 50, so offsetX =
        // (100-50)/2 = 25.
        CameraViewportTransform transform = CameraViewportTransform.fitCenter(0, 0, 100, 50);
        assertEquals(50f, transform.scale, 1e-6f);
        assertEquals(25f, transform.offsetX, 1e-6f);
        assertEquals(0f, transform.offsetY, 1e-6f);
    }
}
