/*
 * Overrides a detector's primary label for a few known confusions. It uses two inputs: secondary
 * labelled evidence with scores, and the box's size and vertical position relative to the frame.
 * resolve first checks the evidence alone, and a strong air purifier, air conditioner or
 * writing-board match wins whatever the primary label was. After that it applies geometry rules
 * only to remote and toilet predictions. resolveWithAssociatedText reconsiders weak laptop
 * predictions that carry OCR text, and every path returns a Result whose reason names the rule
 * applied.
 */
package com.solmeno.questvision;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Label-level correction for the common failures that appear in wearable
 * camera feeds: an upper wall appliance is misread as a remote, an elongated
 * floor appliance is misread as a toilet, or a large written pedagogical
 * surface is accepted as a laptop only because OCR recognized text inside it.
 */
final class FineGrainedObjectResolver {
    /**
     * Holds one secondary label and its score. The label is normalized on construction so it can
     * match the lowercase needles passed to best.
     */
    static final class Evidence {
        final String label;
        final float confidence;

        Evidence(String label, float confidence) {
            this.label = normalize(label);
            this.confidence = confidence;
        }
    }

    static final class Result {
        final String label;
        final float confidence;
        final boolean refined;
        final String reason;

        /**
         * The label is normalized and the confidence clamped to 0..1 here, so even an unchanged
         * primary result is bounded.
         */
        Result(String label, float confidence, boolean refined, String reason) {
            this.label = normalize(label);
            this.confidence = clamp(confidence);
            this.refined = refined;
            this.reason = reason;
        }
    }

    private FineGrainedObjectResolver() {
    }

    static Result resolve(
            String primaryLabel,
            float primaryConfidence,
            List<Evidence> evidence,
            float boxWidth,
            float boxHeight,
            float boxCenterY,
            int frameWidth,
            int frameHeight) {
        String primary = normalize(primaryLabel);
        List<Evidence> labels = evidence == null ? Collections.emptyList() : evidence;
        float airPurifier = best(labels, "air purifier", "air cleaner", "air purification");
        float airConditioner = best(labels, "air conditioner", "air conditioning", "hvac",
                "heat pump", "climate control");
        float display = best(labels, "television", "flat panel display", "display device",
                "computer monitor", "tv");
        float board = best(labels, "whiteboard", "white board", "blackboard", "writing board",
                "presentation board", "dry erase board");
        float appliance = best(labels, "home appliance", "household appliance", "major appliance",
                "appliance", "electronics", "electronic device", "machine");
        float bathroom = best(labels, "toilet", "bathroom", "plumbing fixture", "sanitary",
                "bathroom fixture");

        // These checks run in this order, so when evidence supports several categories, air
        // purifier beats air conditioner, which beats board.
        if (airPurifier >= 0.46f) {
            return refined("air purifier", airPurifier, "semantic_air_purifier");
        }
        if (airConditioner >= 0.46f) {
            return refined("air conditioner", airConditioner, "semantic_air_conditioner");
        }
        if (board >= 0.40f) {
            return refined("whiteboard", board, "semantic_writing_board");
        }

        // Frame sizes are floored at 1, so a zero or negative size cannot divide by zero.
        float safeWidth = Math.max(1, frameWidth);
        float safeHeight = Math.max(1, frameHeight);
        float relativeWidth = Math.max(0f, boxWidth) / safeWidth;
        float relativeHeight = Math.max(0f, boxHeight) / safeHeight;
        float relativeArea = relativeWidth * relativeHeight;
        // Aspect uses pixel sizes, not the relative ones, with the height floored at 1.
        float aspect = Math.max(0f, boxWidth) / Math.max(1f, boxHeight);
        float centerRatio = boxCenterY / safeHeight;
        // Example: a 200x100 box centred at y 150 in a 640x480 frame gives aspect 2.0, area about
        // 0.065 and centre ratio about 0.31. That makes it a wide upper appliance.
        boolean wideUpperAppliance = aspect >= 1.55f
                && relativeArea >= 0.025f
                && centerRatio <= 0.58f;
        // Example: a 150x300 box centred at y 300 in a 640x480 frame gives aspect 0.5, relative
        // height 0.625 and centre ratio 0.625, so it qualifies as a tall floor appliance.
        boolean tallFloorAppliance = aspect <= 0.92f
                && relativeHeight >= 0.22f
                && centerRatio >= 0.42f;

        if ("remote".equals(primary) && wideUpperAppliance) {
            if (display >= 0.48f) {
                return refined("tv", display, "large_display_not_remote");
            }
            if (appliance >= 0.38f) {
                // Confidence is held to 0.50..0.62, so appliance 0.40 gives 0.50 and 0.70 gives
                // 0.62.
                return refined("air conditioner",
                        Math.min(0.62f, Math.max(0.50f, appliance)),
                        "wall_appliance_not_remote");
            }
            // Without supporting evidence, the primary score is scaled by 0.72 and held to
            // 0.46..0.54. For example, 0.60 becomes 0.432, which is raised to 0.46.
            return refined("wall appliance",
                    Math.min(0.54f, Math.max(0.46f, primaryConfidence * 0.72f)),
                    "geometry_not_remote");
        }

        // Bathroom evidence of 0.48 or more keeps the toilet label.
        if ("toilet".equals(primary)
                && tallFloorAppliance
                && bathroom < 0.48f) {
            if (appliance >= 0.38f) {
                return refined("air purifier",
                        Math.min(0.61f, Math.max(0.49f, appliance)),
                        "tall_appliance_not_toilet");
            }
            return refined("home appliance",
                    Math.min(0.53f, Math.max(0.45f, primaryConfidence * 0.70f)),
                    "geometry_not_toilet");
        }
        // No rule applied, so the primary label comes back normalized with refined false.
        return new Result(primary, primaryConfidence, false, "primary_kept");
    }

    static Result resolveWithAssociatedText(
            String primaryLabel,
            float primaryConfidence,
            String associatedText,
            float boxWidth,
            float boxHeight,
            float boxCenterY,
            int frameWidth,
            int frameHeight) {
        String primary = normalize(primaryLabel);
        String text = associatedText == null ? "" : associatedText.trim();
        // Only laptop calls scoring 0.52 or less with at least 5 characters of trimmed text are
        // reconsidered. All others come back unchanged.
        if (!"laptop".equals(primary)
                || primaryConfidence > 0.52f
                || text.length() < 5) {
            return new Result(primary, primaryConfidence, false, "ocr_context_not_applicable");
        }

        float safeWidth = Math.max(1, frameWidth);
        float safeHeight = Math.max(1, frameHeight);
        float relativeWidth = Math.max(0f, boxWidth) / safeWidth;
        float relativeHeight = Math.max(0f, boxHeight) / safeHeight;
        float relativeArea = relativeWidth * relativeHeight;
        float centerRatio = boxCenterY / safeHeight;
        // To pass as a written surface, the box must be wide, tall and large enough, and centred
        // no lower than 62% of the frame height.
        boolean writtenSurface = relativeWidth >= 0.28f
                && relativeHeight >= 0.16f
                && relativeArea >= 0.075f
                && centerRatio <= 0.62f;
        if (!writtenSurface) {
            return new Result(primary, primaryConfidence, false, "ocr_geometry_not_board");
        }
        // Adds 0.08 to the primary score and holds it to 0.46..0.56. So 0.40 gives 0.48, 0.50
        // gives 0.58 capped to 0.56, and 0.30 gives 0.38 raised to 0.46.
        return refined("whiteboard",
                Math.min(0.56f, Math.max(0.46f, primaryConfidence + 0.08f)),
                "large_written_surface_not_laptop");
    }

    private static Result refined(String label, float confidence, String reason) {
        return new Result(label, confidence, true, reason);
    }

    /**
     * A needle inside a longer evidence label also counts, e.g. "machine" in "washing machine".
     * An evidence label inside a needle does not, so a generic word such as "white" or "device"
     * cannot stand for a whole category. Returns the highest matching confidence, or 0.
     */
    private static float best(List<Evidence> evidence, String... needles) {
        float best = 0f;
        for (Evidence item : evidence) {
            for (String needle : needles) {
                if (item.label.equals(needle)
                        || item.label.contains(needle)) {
                    best = Math.max(best, item.confidence);
                }
            }
        }
        return best;
    }

    private static String normalize(String label) {
        // Null or blank labels become object, and Locale.US keeps lowercasing independent of the
        // device language.
        return label == null || label.trim().isEmpty()
                ? "object"
                : label.trim().toLowerCase(Locale.US);
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
