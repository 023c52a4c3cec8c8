/*
 * Checks the order in which a VisionZone cycles and which detections it counts as inside, judged
 * by box centre against the frame size.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VisionZoneTest {
    @Test
    public void cycleStepsThroughTheZonesAndBackToOff() {
        VisionZone zone = new VisionZone();
        assertNull(zone.normalizedBox());
        assertEquals(VisionZone.Mode.CENTER, zone.cycle());
        assertEquals(VisionZone.Mode.LEFT, zone.cycle());
        assertEquals("Kiri", zone.label());
        assertEquals(VisionZone.Mode.RIGHT, zone.cycle());
        assertEquals(new RectF(.60f, .10f, 1f, .95f), zone.normalizedBox());
        assertEquals(VisionZone.Mode.OFF, zone.cycle());
        assertEquals("Mati", zone.label());
    }

    @Test
    public void containsTestsOnlyTheBoxCentre() {
        VisionZone zone = new VisionZone();
        DetectionItem wide = new DetectionItem("bus", "Bus", 1f, new RectF(0, 100, 640, 380));
        // Off: nothing is inside.
        assertFalse(zone.contains(wide, 640, 480));
        zone.cycle();
        // Centre: the bus spans the full width, yet its centre (320, 240) sits midway in 640 ×
        // 480.
        assertTrue(zone.contains(wide, 640, 480));
        // A frame width of 0 gives false.
        assertFalse(zone.contains(wide, 0, 480));
        zone.cycle();
        // Left: the bus centre, half-way across, is outside, while the cup's centre at x 80, 0.125
        // across, is inside.
        assertFalse(zone.contains(wide, 640, 480));
        assertTrue(zone.contains(new DetectionItem("cup", "Gelas", 1f, new RectF(40, 200, 120, 280)), 640, 480));
    }
}
