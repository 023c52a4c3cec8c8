/*
 * Checks material guesses per detector label. A chain of class branches picks candidate materials,
 * three cue values and an optional brightness shift their scores, and the list comes back sorted
 * highest first.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class MaterialHypothesisEngineTest {
    private static String first(List<MaterialHypothesisEngine.Hypothesis> hypotheses) {
        return hypotheses.get(0).material;
    }

    @Test
    public void classBranchesApplyInOrderBySubstring() {
        // A person gets a single hypothesis at 0.64, whatever the cues.
        List<MaterialHypothesisEngine.Hypothesis> person = MaterialHypothesisEngine.infer("person", 0f, 0f, 0f);
        assertEquals(1, person.size());
        assertEquals(0.64f, person.get(0).confidence, 0f);
        // "card" holds "car": the vehicle branch.
        assertEquals("baja/aluminium dicat", first(MaterialHypothesisEngine.infer("card", 0f, 0f, 0f)));
        // Class matching ignores case.
        assertEquals("katun", first(MaterialHypothesisEngine.infer("Shirt", 0.2f, 0.3f, 0.1f)));
        assertEquals("ABS/polycarbonate", first(MaterialHypothesisEngine.infer("tv", 0f, 0f, 0f)));
        // The detector's "keyboard" holds "board" and "carrot" holds "car"; neither is furniture
        // or a vehicle.
        assertEquals("ABS/polycarbonate", first(MaterialHypothesisEngine.infer("keyboard", 0f, 0f, 0f)));
        assertEquals("plastik", first(MaterialHypothesisEngine.infer("carrot", 0f, 0f, 0f)));
        // A null label gives four hypotheses.
        assertEquals(4, MaterialHypothesisEngine.infer(null, 0f, 0f, 0f).size());
    }

    @Test
    public void cuesMoveScoresAndTheListIsSortedHighestFirst() {
        // A first cue of 0.3 puts solid wood first at 0.52; at 0.1, veneer leads instead.
        List<MaterialHypothesisEngine.Hypothesis> rough = MaterialHypothesisEngine.infer("chair", 0.3f, 0.1f, 0f);
        assertEquals("kayu solid", rough.get(0).material);
        assertEquals(0.52f, rough.get(0).confidence, 0f);
        List<MaterialHypothesisEngine.Hypothesis> smooth = MaterialHypothesisEngine.infer("chair", 0.1f, 0.1f, 0f);
        assertEquals("veneer/laminasi motif kayu", smooth.get(0).material);
        // The four-argument call uses brightness 0.5, enough for the ceramic cue.
        List<MaterialHypothesisEngine.Hypothesis> cup = MaterialHypothesisEngine.infer("cup", 0.1f, 0.1f, 0f);
        assertEquals("keramik", cup.get(0).material);
        // Ceramic at 0.39 ranks ahead of PET.
        assertEquals(0.39f, cup.get(0).confidence, 0f);
        assertEquals("PET/polypropylene", cup.get(1).material);
        // With brightness 0.4, the third entry falls to 0.24.
        assertEquals(0.24f, MaterialHypothesisEngine.infer("cup", 0.1f, 0.1f, 0f, 0.4f).get(2).confidence, 0f);
    }
}
