/*
 * Merges material hypotheses from successive views of one target into a single averaged ranking.
 * Each update for a target key counts one more view, adds each hypothesis's confidence into a
 * per-material running sum and keeps that material's latest family and basis text. It then returns
 * every material seen so far for the key, averaged over all views, capped at 0.75 and sorted
 * highest first. Per-key state lasts as long as the tracker, and update is synchronized so
 * concurrent calls for the same key do not interleave their counts.
 */
package com.solmeno.questvision;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MaterialConsensusTracker {
    static final class Result {
        final List<MaterialHypothesisEngine.Hypothesis> hypotheses;
        /**
         * Number of update calls made for the target so far, the current one included.
         */
        final int views;

        Result(List<MaterialHypothesisEngine.Hypothesis> hypotheses, int views) {
            this.hypotheses = hypotheses;
            this.views = views;
        }
    }

    /**
     * Running totals for one target key; sums, families and bases all use the material name as
     * key.
     */
    private static final class Accumulator {
        int views;
        final Map<String, Float> sums = new HashMap<>();
        final Map<String, String> families = new HashMap<>();
        final Map<String, String> bases = new HashMap<>();
    }

    private final Map<String, Accumulator> accumulators = new HashMap<>();

    synchronized Result update(String targetKey,
                               List<MaterialHypothesisEngine.Hypothesis> currentViewHypotheses) {
        Accumulator accumulator = accumulators.computeIfAbsent(targetKey, ignored -> new Accumulator());
        accumulator.views++;
        for (MaterialHypothesisEngine.Hypothesis hypothesis : currentViewHypotheses) {
            float current = accumulator.sums.getOrDefault(hypothesis.material, 0f);
            accumulator.sums.put(hypothesis.material, current + hypothesis.confidence);
            // Later views overwrite family and basis, so the result carries the most recent text.
            accumulator.families.put(hypothesis.material, hypothesis.family);
            accumulator.bases.put(hypothesis.material, hypothesis.basis);
        }
        List<MaterialHypothesisEngine.Hypothesis> consensus = new ArrayList<>();
        for (Map.Entry<String, Float> entry : accumulator.sums.entrySet()) {
            // The divisor is all views, not only the views that named this material, so a material
            // scored 0.6 in just one of three views averages 0.2.
            float average = entry.getValue() / accumulator.views;
            consensus.add(new MaterialHypothesisEngine.Hypothesis(
                    entry.getKey(), accumulator.families.get(entry.getKey()),
                    Math.min(0.75f, average),
                    accumulator.bases.get(entry.getKey()) + " + konsensus multi-sudut"));
        }
        consensus.sort(Comparator.comparingDouble(
                (MaterialHypothesisEngine.Hypothesis hypothesis) -> hypothesis.confidence)
                .reversed());
        return new Result(consensus, accumulator.views);
    }
}
