/*
 * Checks the pose snapshot's rules for usability, average likelihood and padded bounds. Each of
 * these takes a minimum likelihood that decides which landmarks count.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HumanPoseSnapshotTest {
    private static HumanPoseSnapshot.Landmark at(int type, float x, float y, float likelihood) {
        // z is always 0 here; only type, x, y and likelihood matter to these tests.
        return new HumanPoseSnapshot.Landmark(type, x, y, 0f, likelihood);
    }

    @Test
    public void usableNeedsFiveConfidentMajorLandmarks() {
        List<HumanPoseSnapshot.Landmark> points = new ArrayList<>();
        points.add(at(HumanPoseSnapshot.NOSE, 0, 0, 0.9f));
        points.add(at(HumanPoseSnapshot.LEFT_SHOULDER, 0, 0, 0.9f));
        points.add(at(HumanPoseSnapshot.RIGHT_SHOULDER, 0, 0, 0.9f));
        points.add(at(HumanPoseSnapshot.LEFT_HIP, 0, 0, 0.9f));
        points.add(at(HumanPoseSnapshot.RIGHT_HIP, 0, 0, 0.9f));
        points.add(at(HumanPoseSnapshot.LEFT_KNEE, 0, 0, 0.4f));
        // Five landmarks at 0.9 plus one at 0.4 are not enough at a minimum of 0.5.
        assertFalse(new HumanPoseSnapshot(points).isUsable(0.5f));
        points.add(at(HumanPoseSnapshot.RIGHT_KNEE, 0, 0, 0.5f));
        // Adding one landmark at exactly 0.5 makes the pose usable, so the minimum is inclusive.
        assertTrue(new HumanPoseSnapshot(points).isUsable(0.5f));
        // An empty snapshot is unusable even with a minimum of 0.
        assertFalse(HumanPoseSnapshot.empty().isUsable(0f));
    }

    @Test
    public void averageLikelihoodCountsOnlyLandmarksAtTheMinimum() {
        List<HumanPoseSnapshot.Landmark> points = List.of(at(0, 0, 0, 0.9f), at(11, 0, 0, 0.7f), at(12, 0, 0, 0.3f));
        // (0.9 + 0.7) / 2 = 0.8; the 0.3 landmark is left out.
        assertEquals(0.8f, new HumanPoseSnapshot(points).averageLikelihood(0.5f), 1e-6f);
        // No landmark reaches 0.95, and the result is 0 rather than a division by zero.
        assertEquals(0f, new HumanPoseSnapshot(points).averageLikelihood(0.95f), 0f);
        // A likelihood above 1 is clamped to 1.
        assertEquals(1f, at(0, 0, 0, 1.5f).likelihood, 0f);
    }

    @Test
    public void boundsArePaddedAndClampedToTheImage() {
        HumanPoseSnapshot pose = new HumanPoseSnapshot(List.of(
                at(11, 100, 100, 0.9f), at(27, 300, 500, 0.9f), at(0, 600, 10, 0.2f)));
        // 200 x 400 body: 24 px of padding left and right, 32 px above and below.
        assertEquals(new RectF(76f, 68f, 324f, 480f), pose.bounds(0.5f, 640, 480));
        HumanPoseSnapshot single = new HumanPoseSnapshot(List.of(at(0, 50, 50, 0.9f)));
        // A single point has zero extent; padding of 0.12 and 0.08 matches the same fractions of a
        // one-pixel extent.
        assertEquals(new RectF(49.88f, 49.92f, 50.12f, 50.08f), single.bounds(0.5f, 640, 480));
        // With no landmark at the minimum, the bounds are empty.
        assertTrue(pose.bounds(0.95f, 640, 480).isEmpty());
    }
}
