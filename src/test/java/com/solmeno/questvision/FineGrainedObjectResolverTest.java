/*
 * Exercises the resolver that may swap a detector label for a finer one, using semantic evidence
 * labels, the box's geometry within the frame, and associated text. Every case checks the returned
 * label, confidence and reason code. A change to a threshold or to the order of rules therefore
 * shows up as a different reason.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class FineGrainedObjectResolverTest {
    /**
     * Wraps one label and confidence pair as the whole evidence list.
     */
    private static List<FineGrainedObjectResolver.Evidence> evidence(String label, float confidence) {
        return List.of(new FineGrainedObjectResolver.Evidence(label, confidence));
    }

    // A 320x160 box centred at y 120 in a 640x480 frame: wide, not tiny, in the upper part.
    private static FineGrainedObjectResolver.Result wideUpper(String label, float confidence,
                                                              List<FineGrainedObjectResolver.Evidence> evidence) {
        // Argument order: primary label, confidence, evidence, box width, box height, box centre
        // y, frame width, frame height.
        return FineGrainedObjectResolver.resolve(label, confidence, evidence, 320, 160, 120, 640, 480);
    }

    private static void assertResult(String label, float confidence, String reason, FineGrainedObjectResolver.Result result) {
        assertEquals(label, result.label);
        assertEquals(confidence, result.confidence, 1e-6f);
        assertEquals(reason, result.reason);
    }

    @Test
    public void semanticEvidenceWinsInItsOrder() {
        // Semantic evidence replaces a 0.9 chair even in a 10x10 box, so no geometry is needed.
        // The result takes 0.5 from the matching Air Cleaner entry, not 0.9 from the later entry.
        assertResult("air purifier", 0.5f, "semantic_air_purifier", FineGrainedObjectResolver.resolve("chair", 0.9f,
                List.of(new FineGrainedObjectResolver.Evidence("Air Cleaner", 0.5f),
                        new FineGrainedObjectResolver.Evidence("HVAC", 0.9f)), 10, 10, 5, 640, 480));
        assertResult("whiteboard", 0.4f, "semantic_writing_board", wideUpper("laptop", 0.9f, evidence("white board", 0.4f)));
        // The whiteboard evidence is accepted at 0.4 and refused at 0.39, so the bar lies between
        // the two.
        assertResult("laptop", 0.9f, "primary_kept", wideUpper("laptop", 0.9f, evidence("white board", 0.39f)));
        // A colour inside a needle ("white" in "whiteboard") is no evidence for that category.
        assertResult("chair", 0.9f, "primary_kept", wideUpper("chair", 0.9f, evidence("White", 0.9f)));
    }

    @Test
    public void wideUpperRemoteBecomesADisplayOrAnAppliance() {
        // In the wide upper box a remote becomes a display or an appliance. With generic evidence
        // at 0.9 the result is 0.62, not the evidence's value; with no evidence, 0.5 becomes 0.46.
        assertResult("tv", 0.6f, "large_display_not_remote", wideUpper("remote", 0.8f, evidence("television", 0.6f)));
        assertResult("air conditioner", 0.62f, "wall_appliance_not_remote", wideUpper("remote", 0.8f, evidence("machine", 0.9f)));
        assertResult("wall appliance", 0.46f, "geometry_not_remote", wideUpper("remote", 0.5f, Collections.emptyList()));
        // A centre at y 400 of 480 puts the same box in the lower part, so the label stays; null
        // evidence is accepted.
        FineGrainedObjectResolver.Result low = FineGrainedObjectResolver.resolve("remote", 0.8f, null, 320, 160, 400, 640, 480);
        assertFalse(low.refined);
        assertEquals("remote", low.label);
    }

    @Test
    public void tallFloorToiletBecomesAnApplianceUnlessTheBathroomIsClear() {
        // A 100x300 box centred at y 330 is tall and low. The capitalised label still matches, and
        // confidence drops from 0.7 to 0.49.
        assertResult("home appliance", 0.49f, "geometry_not_toilet",
                FineGrainedObjectResolver.resolve("Toilet", 0.7f, null, 100, 300, 330, 640, 480));
        assertResult("air purifier", 0.49f, "tall_appliance_not_toilet",
                FineGrainedObjectResolver.resolve("toilet", 0.7f, evidence("appliance", 0.4f), 100, 300, 330, 640, 480));
        // Bathroom evidence keeps the primary label at its own confidence.
        assertResult("toilet", 0.7f, "primary_kept",
                FineGrainedObjectResolver.resolve("toilet", 0.7f, evidence("bathroom", 0.5f), 100, 300, 330, 640, 480));
    }

    @Test
    public void writtenSurfaceTurnsAWeakLaptopIntoAWhiteboard() {
        // A 300x150 box with text around it turns a 0.4 laptop into a whiteboard at 0.48.
        FineGrainedObjectResolver.Result board = FineGrainedObjectResolver.resolveWithAssociatedText(
                "laptop", 0.4f, " Rapat jam 9 ", 300, 150, 150, 640, 480);
        assertTrue(board.refined);
        assertResult("whiteboard", 0.48f, "large_written_surface_not_laptop", board);
        // The same text leaves a 0.6 laptop alone, and the text " abc " does not count; both give
        // the not-applicable reason. A 100x60 box fails on geometry instead.
        assertResult("laptop", 0.6f, "ocr_context_not_applicable", FineGrainedObjectResolver.resolveWithAssociatedText(
                "laptop", 0.6f, "Rapat jam 9", 300, 150, 150, 640, 480));
        assertResult("laptop", 0.4f, "ocr_context_not_applicable", FineGrainedObjectResolver.resolveWithAssociatedText(
                "laptop", 0.4f, " abc ", 300, 150, 150, 640, 480));
        assertResult("laptop", 0.4f, "ocr_geometry_not_board", FineGrainedObjectResolver.resolveWithAssociatedText(
                "laptop", 0.4f, "Rapat jam 9", 100, 60, 150, 640, 480));
        // A null label with null text falls back to the label object.
        assertEquals("object", FineGrainedObjectResolver.resolveWithAssociatedText(null, 0.4f, null, 1, 1, 1, 1, 1).label);
    }
}
