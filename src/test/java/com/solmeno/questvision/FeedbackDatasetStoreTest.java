/*
 * Checks that the feedback store normalises detection boxes to the frame, and that the exported
 * zip's class list holds only labels from confirmed or corrected rows. Four rows go into a store
 * in the app's files directory, one for each verdict. The test then reads the first JSON line of
 * the annotations file and walks the zip that writeZip produces.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedbackDatasetStoreTest {
    @Test
    public void rowsNormaliseBoxesAndClassesHoldCorrectedOrConfirmedLabels() throws Exception {
        FeedbackDatasetStore store = new FeedbackDatasetStore(RuntimeEnvironment.getApplication());
        DetectionItem cup = new DetectionItem("cup", "Gelas", 0.7f, new RectF(160, 120, 700, 360));
        // The fourth argument is null in every call, and the counts and first row below show no
        // stored image and a false consent flag, even though this first call passes true last.
        store.record(cup, "correct", null, null, 640, 480, true);
        store.record(cup, "corrected", "mug", null, 640, 480, false);
        store.record(cup, "incorrect", null, null, 640, 480, false);
        store.record(cup, "unknown", null, null, 640, 480, false);
        // All four verdicts count as rows, incorrect and unknown included.
        assertEquals(4, store.rowCount());
        assertEquals(0, store.imageCount());
        File annotations = new File(RuntimeEnvironment.getApplication().getFilesDir(), "vision_training/annotations.jsonl");
        JSONObject first = new JSONObject(Files.readAllLines(annotations.toPath()).get(0));
        // 160 / 640 = 0.25, and the right edge, 700 / 640, is above 1, so it is clamped to 1.0.
        assertEquals(0.25, first.getJSONObject("box").getDouble("left"), 1e-9);
        assertEquals(1.0, first.getJSONObject("box").getDouble("right"), 1e-9);
        assertEquals(JSONObject.NULL, first.get("image"));
        assertEquals(false, first.getBoolean("raw_frame_saved_by_consent"));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        store.writeZip(zip);
        String classes = null;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            // Scans every entry; if none is named classes.txt, classes stays null and the trim
            // below throws.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.getName().equals("classes.txt")) classes = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        // The lines are compared as sets, so their order is free; the incorrect and unknown rows
        // add no class.
        assertEquals(new HashSet<>(List.of("cup", "mug")), new HashSet<>(Arrays.asList(classes.trim().split("\n"))));
        assertTrue(classes.endsWith("\n"));
    }
}
