/*
 * Maps a detected object label and a few image statistics to a ranked list of candidate materials.
 * infer lower-cases the label, picks one category branch by substring match and adds that branch's
 * fixed set of materials, with confidences that switch between two preset values when texture
 * energy, saturation, specular ratio or brightness crosses a threshold. add clamps each confidence
 * to 0 to 0.75, and the list is sorted by descending confidence before it is returned. Hypothesis
 * is the immutable record the consensus tracker also builds and averages.
 */
package com.solmeno.questvision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Returns ranked material taxonomy hypotheses with capped confidence scores
 * instead of claiming a single deterministic material.
 */
public final class MaterialHypothesisEngine {
    /**
     * One candidate: material name, broader family, confidence (0 to 0.75 when made through add)
     * and a short text naming the evidence.
     */
    public static final class Hypothesis {
        public final String material;
        public final String family;
        public final float confidence;
        public final String basis;

        Hypothesis(String material, String family, float confidence, String basis) {
            this.material = material;
            this.family = family;
            this.confidence = confidence;
            this.basis = basis;
        }
    }

    private MaterialHypothesisEngine() {}

    public static List<Hypothesis> infer(String label, float textureEnergy,
                                         float saturation, float specularRatio) {
        // Passes 0.5 as brightness; since 0.5 exceeds 0.45, the ceramic score then depends on
        // texture energy alone.
        return infer(label, textureEnergy, saturation, specularRatio, 0.5f);
    }

    public static List<Hypothesis> infer(String label, float textureEnergy,
                                         float saturation, float specularRatio,
                                         float brightness) {
        // A null label becomes empty, which matches no branch and ends in the generic fallback.
        String safe = label == null ? "" : label.toLowerCase(Locale.US);
        List<Hypothesis> result = new ArrayList<>();
        // Branches are tested in order and only the first match applies. Substring matching means,
        // for example, "tie" also matches longer words containing it, and "car" matches "card".
        // The detector's "keyboard" and "carrot" are kept out of the furniture and vehicle
        // branches, whose "board" and "car" they contain.
        if (containsAny(safe, "shirt", "clothing", "dress", "coat", "tie", "textile", "fabric")) {
            // Example: texture 0.25, saturation 0.30 and specular 0.05 give cotton 0.50, polyester
            // 0.35, blend 0.44, denim 0.42, nylon 0.22 and wool 0.20, so the sorted order starts
            // cotton, blend, denim.
            add(result, "katun", "tekstil", textureEnergy > 0.16f ? 0.50f : 0.38f, "kelas tekstil + tekstur visual");
            add(result, "polyester", "tekstil", specularRatio > 0.08f ? 0.48f : 0.35f, "kelas tekstil + pantulan visual");
            add(result, "campuran katun/polyester", "tekstil", 0.44f, "material umum untuk pakaian");
            add(result, "denim", "tekstil", textureEnergy > 0.23f && saturation < 0.45f ? 0.42f : 0.23f, "anyaman kasar + kelas tekstil");
            add(result, "nylon", "tekstil", specularRatio > 0.12f ? 0.39f : 0.22f, "pantulan tekstil sintetis");
            add(result, "wol", "tekstil", textureEnergy > 0.30f ? 0.37f : 0.20f, "tekstur serat tampak kasar");
        } else if (containsAny(safe, "chair", "table", "bench", "cabinet", "desk", "door", "board")
                && !safe.contains("keyboard")) {
            // Solid wood and veneer use the same 0.20 texture threshold in opposite directions; at
            // exactly 0.20 neither gets its high value (0.32 and 0.36).
            add(result, "kayu solid", "kayu", textureEnergy > 0.20f ? 0.52f : 0.32f, "kelas furnitur + pola tekstur");
            add(result, "veneer/laminasi motif kayu", "kayu olahan", textureEnergy < 0.20f ? 0.49f : 0.36f, "permukaan furnitur relatif seragam");
            add(result, "MDF/plywood berlapis", "kayu olahan", 0.39f, "kelas furnitur + tekstur permukaan");
            add(result, "plastik cetak", "plastik", saturation > 0.25f ? 0.40f : 0.30f, "kelas furnitur + warna permukaan");
            add(result, "baja/besi bercat", "logam", specularRatio > 0.08f ? 0.44f : 0.27f, "kelas furnitur + pantulan terang");
        } else if (containsAny(safe, "tv", "monitor", "laptop", "phone", "remote", "keyboard", "mouse")) {
            // Plastic and screen glass have fixed scores, so only metal reacts to the image, and
            // at most 0.42 it never outranks them.
            add(result, "ABS/polycarbonate", "plastik", 0.58f, "casing elektronik umum");
            add(result, "kaca layar", "kaca", 0.52f, "permukaan layar elektronik");
            add(result, "aluminium/stainless", "logam", specularRatio > 0.07f ? 0.42f : 0.30f, "rangka elektronik + pantulan visual");
        } else if (containsAny(safe, "bottle", "cup", "bowl", "vase", "container")) {
            add(result, "PET/polypropylene", "plastik", saturation > 0.20f ? 0.49f : 0.37f, "kelas wadah");
            add(result, "kaca", "kaca", specularRatio > 0.06f ? 0.50f : 0.32f, "kelas wadah + pantulan visual");
            add(result, "stainless/aluminium", "logam", specularRatio > 0.12f ? 0.45f : 0.22f, "kelas wadah + pantulan kuat");
            // Ceramic is the only score that uses brightness, and it needs both low texture and
            // brightness above 0.45.
            add(result, "keramik", "mineral", textureEnergy < 0.14f && brightness > 0.45f ? 0.39f : 0.24f, "permukaan wadah halus dan terang");
        } else if (containsAny(safe, "car", "truck", "bus", "motorcycle", "bicycle")
                && !safe.contains("carrot")) {
            // Vehicle scores are constant, so the image statistics have no effect in this branch
            // or the living-thing branch.
            add(result, "baja/aluminium dicat", "logam", 0.57f, "kelas kendaraan");
            add(result, "plastik teknik", "plastik", 0.42f, "komponen kendaraan umum");
            add(result, "karet", "elastomer", 0.38f, "ban/komponen kendaraan");
        } else if (containsAny(safe, "person", "dog", "cat", "bird", "horse")) {
            add(result, "objek biologis / pakaian", "biologis", 0.64f, "kelas makhluk hidup");
        } else {
            // Generic fallback: every score here is 0.35 or lower, below most category-specific
            // values.
            add(result, "plastik", "plastik", 0.30f, "prior benda umum");
            add(result, "kayu/olahan kayu", "kayu", textureEnergy > 0.15f ? 0.32f : 0.22f, "tekstur visual");
            add(result, "logam", "logam", specularRatio > 0.10f ? 0.35f : 0.20f, "pantulan visual");
            add(result, "kaca", "kaca", specularRatio > 0.16f && saturation < 0.20f ? 0.34f : 0.16f, "pantulan terang + warna rendah");
        }
        // The sort is stable, so equal confidences keep the order in which they were added.
        Collections.sort(result, Comparator.comparingDouble((Hypothesis h) -> h.confidence).reversed());
        return result;
    }

    /**
     * Plain substring test with no word boundaries; source must not be null, which infer ensures.
     */
    private static boolean containsAny(String source, String... needles) {
        for (String needle : needles) {
            if (source.contains(needle)) return true;
        }
        return false;
    }

    private static void add(List<Hypothesis> target, String material, String family,
                            float confidence, String basis) {
        // Every preset value above already lies within 0 to 0.75, so the clamp only takes effect
        // if those constants change.
        target.add(new Hypothesis(material, family, Math.max(0f, Math.min(0.75f, confidence)), basis));
    }
}
