/*
 * Immutable description of one detected object: colour, shape, surface cues, estimated size,
 * material guesses and PBR-style parameters. Fields are public and final, and the list fields hold
 * unmodifiable copies. The two with-methods build new profiles instead of changing this one: one
 * swaps the material hypotheses and the consensus view count, and the other rescales the
 * dimensions from a user-measured reference. summary renders the profile as Indonesian display
 * text.
 */
package com.solmeno.questvision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class VisualObjectProfile {
    public final String primaryColorName;
    public final String primaryColorHex;
    /**
     * Three hex colours, most frequent histogram bucket first.
     */
    public final List<String> paletteHex;
    public final float brightness;
    public final float saturation;
    public final float textureScore;
    public final float highlightRatio;
    public final String shape;
    public final List<String> visibleFeatures;
    public final List<MaterialHypothesisEngine.Hypothesis> materialHypotheses;
    /**
     * NaN when no positive distance and focal length were available; summary then reports that
     * there is not enough data.
     */
    public final float estimatedWidthM;
    public final float estimatedHeightM;
    /**
     * Records how the size was obtained; withMetricScale appends the reference label and timestamp
     * to it.
     */
    public final String dimensionBasis;
    public final float dimensionConfidence;
    public final float estimatedRoughness;
    public final float estimatedMetallic;
    public final float estimatedOpacity;
    public final float estimatedNormalStrength;
    public final String lightingNormalization;
    /**
     * The number of views behind the material hypotheses, 1 for a single analysis.
     */
    public final int materialConsensusViews;

    /**
     * The lists are copied before wrapping, so later changes to the caller's lists do not reach
     * the profile.
     */
    VisualObjectProfile(String primaryColorName, String primaryColorHex, List<String> paletteHex,
                        float brightness, float saturation, float textureScore, float highlightRatio,
                        String shape, List<String> visibleFeatures,
                        List<MaterialHypothesisEngine.Hypothesis> materialHypotheses,
                        float estimatedWidthM, float estimatedHeightM, String dimensionBasis, float dimensionConfidence,
                        float estimatedRoughness, float estimatedMetallic, float estimatedOpacity, float estimatedNormalStrength,
                        String lightingNormalization, int materialConsensusViews) {
        this.primaryColorName = primaryColorName;
        this.primaryColorHex = primaryColorHex;
        this.paletteHex = Collections.unmodifiableList(new ArrayList<>(paletteHex));
        this.brightness = brightness;
        this.saturation = saturation;
        this.textureScore = textureScore;
        this.highlightRatio = highlightRatio;
        this.shape = shape;
        this.visibleFeatures = Collections.unmodifiableList(new ArrayList<>(visibleFeatures));
        this.materialHypotheses = Collections.unmodifiableList(new ArrayList<>(materialHypotheses));
        this.estimatedWidthM = estimatedWidthM;
        this.estimatedHeightM = estimatedHeightM;
        this.dimensionBasis = dimensionBasis;
        this.dimensionConfidence = dimensionConfidence;
        this.estimatedRoughness = estimatedRoughness;
        this.estimatedMetallic = estimatedMetallic;
        this.estimatedOpacity = estimatedOpacity;
        this.estimatedNormalStrength = estimatedNormalStrength;
        this.lightingNormalization = lightingNormalization;
        this.materialConsensusViews = materialConsensusViews;
    }

    /**
     * Replaces only the hypotheses and view count; metallic and opacity keep the values derived
     * from the first analysis.
     */
    VisualObjectProfile withMaterials(List<MaterialHypothesisEngine.Hypothesis> hypotheses, int consensusViews) {
        return new VisualObjectProfile(primaryColorName, primaryColorHex, paletteHex, brightness, saturation,
                textureScore, highlightRatio, shape, visibleFeatures, hypotheses, estimatedWidthM,
                estimatedHeightM, dimensionBasis, dimensionConfidence,
                estimatedRoughness, estimatedMetallic, estimatedOpacity, estimatedNormalStrength,
                lightingNormalization, consensusViews);
    }

    /**
     * NaN dimensions stay NaN, and known ones are multiplied: 0.5 m at scale 1.2 becomes 0.6 m.
     * Confidence is raised to at least .62 and never lowered.
     */
    VisualObjectProfile withMetricScale(float scale, String referenceLabel, long timestampMs) {
        return new VisualObjectProfile(primaryColorName, primaryColorHex, paletteHex, brightness, saturation,
                textureScore, highlightRatio, shape, visibleFeatures, materialHypotheses,
                Float.isNaN(estimatedWidthM) ? Float.NaN : estimatedWidthM * scale,
                Float.isNaN(estimatedHeightM) ? Float.NaN : estimatedHeightM * scale,
                dimensionBasis + "+user_measured_reference(" + referenceLabel + "," + timestampMs + ")",
                Math.max(dimensionConfidence, .62f),
                estimatedRoughness, estimatedMetallic, estimatedOpacity, estimatedNormalStrength,
                lightingNormalization, materialConsensusViews);
    }

    /**
     * Builds line-separated Indonesian text; dimensions appear only when both width and height are
     * known.
     */
    public String summary() {
        StringBuilder text = new StringBuilder()
                .append("Warna utama: ").append(primaryColorName).append(" (").append(primaryColorHex).append(")")
                .append("\nBentuk: ").append(shape)
                .append("\nCiri terlihat: ").append(String.join(", ", visibleFeatures));
        if (!Float.isNaN(estimatedWidthM) && !Float.isNaN(estimatedHeightM)) {
            text.append(String.format(Locale.US, "\nDimensi dugaan: %.2f m x %.2f m",
                    estimatedWidthM, estimatedHeightM));
        } else {
            text.append("\nDimensi: belum cukup data");
        }
        text.append("\nMaterial dugaan: ");
        // Lists at most the first three hypotheses in stored order, showing confidence as a whole
        // percent (0.47 becomes "47%"); an empty list leaves the heading with nothing after it.
        int max = Math.min(3, materialHypotheses.size());
        for (int i = 0; i < max; i++) {
            if (i > 0) text.append(", ");
            MaterialHypothesisEngine.Hypothesis item = materialHypotheses.get(i);
            text.append(item.material).append(String.format(Locale.US, " %.0f%%", item.confidence * 100f));
        }
        text.append(String.format(Locale.US,
                "\nPBR dugaan: roughness %.2f, metallic %.2f, opacity %.2f, normal %.2f",
                estimatedRoughness, estimatedMetallic, estimatedOpacity, estimatedNormalStrength));
        text.append("\nNormalisasi warna: ").append(lightingNormalization)
                .append(" | konsensus sudut: ").append(materialConsensusViews);
        // The closing disclaimer is always added, stating that materials and sizes are visual
        // assumptions.
        text.append("\n\nSemua material dan dimensi di atas adalah asumsi visual, bukan hasil uji fisik.");
        return text.toString();
    }
}
