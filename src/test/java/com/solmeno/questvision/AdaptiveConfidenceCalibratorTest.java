/*
 * Checks AdaptiveConfidenceCalibrator, whose static calibrate blends a raw score with a posterior
 * smoothed from counts of right and wrong outcomes. The instance form records those outcomes in
 * SharedPreferences under a label key, and its lookups use the same key. The expected numbers fit
 * a posterior of (right+2)/(total+4), weighted by total/40 and capped at 0.55.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdaptiveConfidenceCalibratorTest {
    @Test
    public void historyBlendsTowardTheSmoothedPosterior() {
        // With no history the score passes through unchanged, 1.5 is clamped to 1, and negative
        // counts behave like no history.
        assertEquals(0.8f, AdaptiveConfidenceCalibrator.calibrate(0.8f, 0, 0), 0f);
        assertEquals(1f, AdaptiveConfidenceCalibrator.calibrate(1.5f, 0, 0), 0f);
        assertEquals(0.7f, AdaptiveConfidenceCalibrator.calibrate(0.7f, -3, -1), 0f);
        // 3 right, 1 wrong: posterior 5/8 with weight 4/40.
        assertEquals(0.9f * 0.6f + 0.1f * 0.625f, AdaptiveConfidenceCalibrator.calibrate(0.6f, 3, 1), 1e-6f);
        // The weight caps at 0.55.
        assertEquals(0.45f * 0.2f + 0.55f * 42f / 44f, AdaptiveConfidenceCalibrator.calibrate(0.2f, 40, 0), 1e-6f);
    }

    @Test
    public void labelsDifferingInCaseOrPunctuationShareCounters() {
        AdaptiveConfidenceCalibrator calibrator = new AdaptiveConfidenceCalibrator(
                RuntimeEnvironment.getApplication().getSharedPreferences("calibration", Context.MODE_PRIVATE));
        // A single right outcome gives posterior (1+2)/(1+4) = 3/5 with weight 1/40 = 0.025, and
        // "traffic light" reads it back because case and the hyphen are normalised away.
        calibrator.record("Traffic-Light", true);
        assertEquals(0.975f * 0.4f + 0.025f * 3f / 5f, calibrator.calibrate("traffic light", 0.4f), 1e-6f);
        // "traffic" is a different key with no history, so the score comes back as is.
        assertEquals(0.4f, calibrator.calibrate("traffic", 0.4f), 0f);
    }
}
