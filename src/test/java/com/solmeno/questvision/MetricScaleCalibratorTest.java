/*
 * Checks that MetricScaleCalibrator multiplies successive width corrections into one factor shown
 * by summary(), throws IllegalArgumentException for the corrections it refuses without changing
 * that factor, and has apply return the profile untouched until a calibration exists and a
 * rescaled copy after. The calibrator keeps its factor through a SharedPreferences file, and the
 * first assertion needs that file to start uncalibrated.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetricScaleCalibratorTest {
    private final SharedPreferences preferences =
            RuntimeEnvironment.getApplication().getSharedPreferences("scale", Context.MODE_PRIVATE);

    /**
     * Passes only if calibrate throws IllegalArgumentException; otherwise it fails with the
     * estimate and known size in the message.
     */
    private static void refused(MetricScaleCalibrator calibrator, float estimated, float known) {
        try {
            calibrator.calibrate("x", estimated, known);
            fail(estimated + " -> " + known);
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void correctionsCompoundAndUnsafeOnesAreRefused() {
        MetricScaleCalibrator calibrator = new MetricScaleCalibrator(preferences);
        assertEquals("belum dikalibrasi", calibrator.summary());
        calibrator.calibrate("meja", 0.5f, 0.6f);
        calibrator.calibrate(null, 1.0f, 1.5f);
        // Ratios compound: 0.6 / 0.5 = 1.2, then 1.5 / 1.0 = 1.5, and 1.2 × 1.5 = 1.8; a null
        // label is accepted.
        assertEquals("1.800x dari reference", calibrator.summary());
        // A 3x ratio would take the 1.8x factor to 5.4x; zero and NaN estimates are refused as
        // well.
        refused(calibrator, 1f, 3f);
        refused(calibrator, 0f, 1f);
        refused(calibrator, Float.NaN, 1f);
        // The refusals leave the stored factor at 1.8x.
        assertEquals("1.800x dari reference", calibrator.summary());
    }

    @Test
    public void applyScalesKnownSizesOnlyOnceCalibrated() {
        MetricScaleCalibrator calibrator = new MetricScaleCalibrator(preferences);
        VisualObjectProfile profile = new VisualObjectProfile("merah", "#B00000", Collections.emptyList(), 0.5f, 0.5f,
                0f, 0f, "kompak", Collections.emptyList(), Collections.emptyList(), 0.5f, Float.NaN, "bbox", 0.3f,
                0.8f, 0f, 1f, 0f, "gray_world_clamped_v1", 1);
        // Uncalibrated, apply hands back the very same instance rather than a copy.
        assertSame(profile, calibrator.apply(profile));
        calibrator.calibrate("meja", 0.5f, 1.0f);
        VisualObjectProfile scaled = calibrator.apply(profile);
        // Factor 1.0 / 0.5 = 2 doubles the 0.5 m width; the NaN height stays NaN, which JUnit
        // counts as equal even with zero tolerance.
        assertEquals(1.0f, scaled.estimatedWidthM, 1e-6f);
        assertEquals(Float.NaN, scaled.estimatedHeightM, 0f);
        assertEquals(0.62f, scaled.dimensionConfidence, 0f);
    }
}
