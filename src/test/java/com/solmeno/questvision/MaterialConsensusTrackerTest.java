/*
 * Checks that the tracker averages material hypotheses over every view of one target and sorts the
 * result highest first. A view without a given material counts as zero for it, and each target key
 * keeps its own state.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MaterialConsensusTrackerTest {
    private static MaterialHypothesisEngine.Hypothesis hypothesis(String material, float confidence) {
        return new MaterialHypothesisEngine.Hypothesis(material, "keluarga", confidence, "dasar");
    }

    @Test
    public void averagesOverAllViewsOfATargetAndSortsThem() {
        MaterialConsensusTracker tracker = new MaterialConsensusTracker();
        tracker.update("track-1", List.of(hypothesis("kaca", 0.6f)));
        tracker.update("track-1", List.of(hypothesis("logam", 0.9f)));
        MaterialConsensusTracker.Result result = tracker.update("track-1", Collections.emptyList());
        // Three views: logam 0.9 / 3 = 0.3 and kaca 0.6 / 3 = 0.2, with the empty view adding zero
        // to both.
        assertEquals(3, result.views);
        assertEquals("logam", result.hypotheses.get(0).material);
        assertEquals(0.3f, result.hypotheses.get(0).confidence, 1e-6f);
        assertEquals(0.2f, result.hypotheses.get(1).confidence, 1e-6f);
        // Averaged entries get the consensus suffix on their basis.
        assertEquals("dasar + konsensus multi-sudut", result.hypotheses.get(1).basis);
        MaterialConsensusTracker.Result other = tracker.update("track-2", List.of(hypothesis("kayu", 0.9f)));
        assertEquals(1, other.views);
        // A single view gives 0.75 rather than its 0.9, and track-1's views do not affect track-2.
        assertEquals(0.75f, other.hypotheses.get(0).confidence, 0f);
    }
}
