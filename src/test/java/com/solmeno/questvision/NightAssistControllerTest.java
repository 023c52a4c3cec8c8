/*
 * Pins down NightAssistController's decisions under each Mode. observe takes two values per frame,
 * a light level and, as the flat-scene test shows, a texture level, and returns a Decision with
 * active, critical, reason and suggested exposure steps; latest() gives the last one. In AUTO the
 * controller counts frames across calls, so the order of observe calls matters. adjustConfidence,
 * resolveExposureIndex and enhancePixelsInPlace are checked against the state left by earlier
 * observations and the mode.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Range;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NightAssistControllerTest {
    @Test
    public void autoEntersAfterTwoDarkFramesAndExitsAfterFourBrightOnes() {
        NightAssistController night = new NightAssistController(NightAssistController.Mode.AUTO);
        // One dark frame at light 50 is not enough; the second one enters night mode.
        assertFalse(night.observe(50f, 30f).active);
        NightAssistController.Decision entered = night.observe(50f, 30f);
        assertTrue(entered.active);
        assertFalse(entered.critical);
        assertEquals(2, entered.suggestedExposureSteps);
        assertEquals("cahaya rendah", entered.reason);
        // Three bright frames at 80, one short of the four needed to leave.
        night.observe(80f, 30f);
        night.observe(80f, 30f);
        night.observe(80f, 30f);
        // A frame between the thresholds resets the bright count.
        assertTrue(night.observe(70f, 30f).active);
        // After the reset, three more bright frames keep it on and the fourth turns it off.
        for (int i = 0; i < 3; i++) assertTrue(night.observe(80f, 30f).active);
        assertFalse(night.observe(80f, 30f).active);
    }

    @Test
    public void flatDimScenesCountAsDark() {
        NightAssistController night = new NightAssistController(NightAssistController.Mode.AUTO);
        // At light 65 a texture of 10 counts as dark while 20 does not.
        night.observe(65f, 10f);
        assertTrue(night.observe(65f, 10f).active);
        NightAssistController textured = new NightAssistController(NightAssistController.Mode.AUTO);
        textured.observe(65f, 20f);
        assertFalse(textured.observe(65f, 20f).active);
    }

    @Test
    public void offAndOnOverrideTheLight() {
        NightAssistController night = new NightAssistController(NightAssistController.Mode.ON);
        // ON stays active even in a bright scene and suggests one exposure step, against two for a
        // dim AUTO entry.
        NightAssistController.Decision bright = night.observe(200f, 50f);
        assertTrue(bright.active);
        assertEquals(1, bright.suggestedExposureSteps);
        night.setMode(NightAssistController.Mode.OFF);
        // setMode updates latest() at once, without waiting for a new observation.
        assertEquals("dimatikan pengguna", night.latest().reason);
        // OFF ignores even a very dark frame and passes confidence through unchanged.
        assertFalse(night.observe(10f, 0f).active);
        assertEquals(0.5f, night.adjustConfidence(0.5f), 0f);
        assertEquals(NightAssistController.Mode.AUTO, NightAssistController.Mode.OFF.next());
        // parse accepts lowercase with surrounding spaces and falls back to AUTO for an unknown
        // word.
        assertEquals(NightAssistController.Mode.ON, NightAssistController.Mode.parse(" on "));
        assertEquals(NightAssistController.Mode.AUTO, NightAssistController.Mode.parse("redup"));
    }

    @Test
    public void darkerScenesLowerConfidenceAndRaiseExposure() {
        NightAssistController night = new NightAssistController(NightAssistController.Mode.ON);
        // With no exposure range available the index is 0.
        assertEquals(0, night.resolveExposureIndex(null));
        night.observe(20f, 5f);
        assertTrue(night.latest().critical);
        // Critical darkness scales confidence 0.5 down to 0.36.
        assertEquals(0.36f, night.adjustConfidence(0.5f), 1e-6f);
        // Four steps want at least 4, clamped to the range's upper 2.
        assertEquals(2, night.resolveExposureIndex(new Range<>(-2, 2)));
        night.observe(30f, 5f);
        // A slightly brighter frame at 30 gives 0.41 and an index of 7 within the ±12 range.
        assertEquals(0.41f, night.adjustConfidence(0.5f), 1e-6f);
        assertEquals(7, night.resolveExposureIndex(new Range<>(-12, 12)));
        // OFF yields 0 even with a wide range.
        assertEquals(0, new NightAssistController(NightAssistController.Mode.OFF)
                .resolveExposureIndex(new Range<>(-12, 12)));
    }

    @Test
    public void enhancementBrightensOnlyWhileActive() {
        int dark = 0xFF141414; // rgb(20, 20, 20)
        int[] pixels = {dark, dark, dark, dark};
        NightAssistController off = new NightAssistController(NightAssistController.Mode.OFF);
        off.enhancePixelsInPlace(pixels, 2, 2);
        // OFF leaves the pixels as they were.
        assertEquals(dark, pixels[0]);
        NightAssistController on = new NightAssistController(NightAssistController.Mode.ON);
        on.observe(20f, 0f);
        // Each channel becomes 20 × 3.10 = 62, which is 0x3E.
        on.enhancePixelsInPlace(pixels, 2, 2);
        // Critical: gamma 0.56 over black point 8 and range 88 asks for ~4.2x, capped at 3.10.
        assertEquals(0xFF3E3E3E, pixels[0]);
    }
}
