/*
 * Plain JUnit checks of CameraRotation's angle helpers, which return whole quarter turns.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CameraRotationTest {
    @Test
    public void backCameraCompensationNormalisesAndRoundsToQuarterTurns() {
        // From the cases below, results land on 0, 90, 180 or 270: -90 becomes 270, 450 wraps to
        // 90, 45 rounds up to 90 and 44 rounds down to 0.
        assertEquals(180, CameraRotation.backCameraCompensation(90, 270));
        assertEquals(90, CameraRotation.backCameraCompensation(90, 0));
        assertEquals(270, CameraRotation.backCameraCompensation(-90, 0));
        assertEquals(90, CameraRotation.backCameraCompensation(45, 0));
        assertEquals(0, CameraRotation.backCameraCompensation(44, 0));
        assertEquals(0, CameraRotation.backCameraCompensation(0, 315));
        assertEquals(90, CameraRotation.backCameraCompensation(450, 0));
    }

    @Test
    public void previewRotationMirrorsTheSideTurns() {
        // Side turns come back with opposite sign, and -90 is handled like 270. 180 and 0 are
        // returned unchanged.
        assertEquals(-90, CameraRotation.previewTextureRotation(90));
        assertEquals(90, CameraRotation.previewTextureRotation(270));
        assertEquals(90, CameraRotation.previewTextureRotation(-90));
        assertEquals(180, CameraRotation.previewTextureRotation(180));
        assertEquals(0, CameraRotation.previewTextureRotation(0));
    }
}
