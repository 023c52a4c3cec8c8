/*
 * Checks DetectionDisplayPolicy: how mode strings are normalised and which overlays each mode
 * draws.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DetectionDisplayPolicyTest {
    @Test
    public void unknownModesFallBackToTechnical() {
        // null and unknown strings fall back to TECHNICAL, while a known name maps to its
        // constant.
        assertEquals(DetectionDisplayPolicy.TECHNICAL, DetectionDisplayPolicy.normalize(null));
        assertEquals(DetectionDisplayPolicy.TECHNICAL, DetectionDisplayPolicy.normalize("fokus"));
        assertEquals(DetectionDisplayPolicy.AUDIT, DetectionDisplayPolicy.normalize("audit"));
    }

    @Test
    public void tapFocusDrawsOnlyTheSelectedTrackAndItsPose() {
        // TAP_FOCUS draws an object only when its two track ids are equal. Even -1 against -1 is
        // refused, so -1 means nothing is selected. TECHNICAL draws whatever the ids are.
        assertFalse(DetectionDisplayPolicy.drawsObject(DetectionDisplayPolicy.TAP_FOCUS, -1, -1));
        assertTrue(DetectionDisplayPolicy.drawsObject(DetectionDisplayPolicy.TAP_FOCUS, 3, 3));
        assertFalse(DetectionDisplayPolicy.drawsObject(DetectionDisplayPolicy.TAP_FOCUS, 3, 4));
        assertTrue(DetectionDisplayPolicy.drawsObject(DetectionDisplayPolicy.TECHNICAL, -1, 5));
        // Under TAP_FOCUS pose drawing follows the flag, while MINIMAL draws poses even when the
        // flag is false.
        assertFalse(DetectionDisplayPolicy.drawsPose(DetectionDisplayPolicy.TAP_FOCUS, false));
        assertTrue(DetectionDisplayPolicy.drawsPose(DetectionDisplayPolicy.TAP_FOCUS, true));
        assertTrue(DetectionDisplayPolicy.drawsPose(DetectionDisplayPolicy.MINIMAL, false));
        // Segmentation is off in TAP_FOCUS and on in AUDIT.
        assertFalse(DetectionDisplayPolicy.drawsSegmentation(DetectionDisplayPolicy.TAP_FOCUS));
        assertTrue(DetectionDisplayPolicy.drawsSegmentation(DetectionDisplayPolicy.AUDIT));
    }
}
