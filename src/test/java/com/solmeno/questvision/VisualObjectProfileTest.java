/*
 * Builds profiles that differ only in size and material hypotheses and checks how the summary
 * prints the size and material lines.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class VisualObjectProfileTest {
    private static VisualObjectProfile profile(float width, float height, List<MaterialHypothesisEngine.Hypothesis> materials) {
        // Of the five floats after bbox, the last four appear in the PBR line at two decimals, and
        // the final 2 as konsensus sudut: 2.
        return new VisualObjectProfile("biru", "#3050D0", Collections.emptyList(), 0.5f, 0.5f, 0f, 0f, "kompak",
                List.of("terang", "warna kuat"), materials, width, height, "bbox", 0.3f, 0.5f, 0.1f, 0.9f, 0.2f,
                "gray_world_clamped_v1", 2);
    }

    @Test
    public void summaryShowsSizeOnlyWhenBothSidesAreKnownAndAtMostThreeMaterials() {
        // The material line lists only three of the chair hypotheses from infer, highest first.
        List<MaterialHypothesisEngine.Hypothesis> four = MaterialHypothesisEngine.infer("chair", 0.3f, 0.3f, 0.1f);
        String known = profile(0.5f, 0.25f, four).summary();
        assertTrue(known, known.startsWith("Warna utama: biru (#3050D0)\nBentuk: kompak\nCiri terlihat: terang, warna kuat"
                + "\nDimensi dugaan: 0.50 m x 0.25 m\nMaterial dugaan: kayu solid 52%, baja/besi bercat 44%, plastik cetak 40%\n"));
        assertTrue(known, known.contains("konsensus sudut: 2\n\nSemua material"));
        // One NaN side is enough to drop the size, and no hypotheses leave the material line
        // empty.
        String unknown = profile(0.5f, Float.NaN, Collections.emptyList()).summary();
        assertTrue(unknown, unknown.contains("\nDimensi: belum cukup data\nMaterial dugaan: \nPBR dugaan: roughness 0.50, "
                + "metallic 0.10, opacity 0.90, normal 0.20"));
    }
}
