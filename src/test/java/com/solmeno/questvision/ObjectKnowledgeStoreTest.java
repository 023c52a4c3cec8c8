/*
 * Tests ObjectKnowledgeStore against the JSONL and JSON files it keeps in vision_inventory under
 * the app's files directory. record appends an observation bound to an object id, keeping one id
 * per track and re-identifying a new track whose box nearly matches an earlier object's; invalid
 * input is rejected before any row is written. Opening the store migrates an older inventory to
 * version 4, logging the upgrade once, and refuses a newer one. applyCanonicalContext replaces the
 * site and room ids, keeping the earlier site id as legacy, and later observations carry the new
 * room.
 */
package com.solmeno.questvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.RectF;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObjectKnowledgeStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File root = new File(context.getFilesDir(), "vision_inventory");
    /**
     * Every record uses this one profile, so only the track and the box differ between
     * observations.
     */
    private static final VisualObjectProfile PROFILE = new VisualObjectProfile("merah", "#B01010",
            Collections.emptyList(), 0.5f, 0.5f, 0f, 0f, "kompak", Collections.emptyList(), Collections.emptyList(),
            Float.NaN, Float.NaN, "unavailable", 0f, 0.8f, 0f, 1f, 0f, "gray_world_clamped_v1", 1);

    /**
     * Parses each line of a store file as one JSON object; a missing file gives an empty list.
     */
    private List<JSONObject> rows(String name) throws Exception {
        List<JSONObject> rows = new java.util.ArrayList<>();
        File file = new File(root, name);
        if (!file.exists()) return rows;
        for (String line : Files.readAllLines(file.toPath())) rows.add(new JSONObject(line));
        return rows;
    }

    private static DetectionItem cup(int track, RectF box) {
        return new DetectionItem("cup", "Gelas", 0.8f, box, track, Float.NaN, false);
    }

    @Test
    public void tracksKeepTheirObjectAndMatchingFingerprintsAreReidentified() throws Exception {
        ObjectKnowledgeStore store = new ObjectKnowledgeStore(context, true);
        store.record(cup(1, new RectF(100, 100, 200, 200)), PROFILE, 640, 480, null, false);
        // Track 1 jumps far across the frame yet keeps its object id.
        store.record(cup(1, new RectF(400, 300, 600, 460)), PROFILE, 640, 480, null, false);
        // Track 2 is new, but its box lies within 2 px of the first box, so it is re-identified as
        // the same object and logged once as heuristic_reidentified.
        store.record(cup(2, new RectF(102, 98, 202, 198)), PROFILE, 640, 480, null, false);
        // Track 3 sits elsewhere with a different size and becomes a second object, giving two
        // rows in objects.jsonl.
        store.record(cup(3, new RectF(400, 10, 500, 60)), PROFILE, 640, 480, null, false);
        List<JSONObject> observations = rows("observations.jsonl");
        String first = observations.get(0).getString("object_id");
        assertEquals(first, observations.get(1).getString("object_id"));
        assertEquals(first, observations.get(2).getString("object_id"));
        assertNotEquals(first, observations.get(3).getString("object_id"));
        assertEquals(2, rows("objects.jsonl").size());
        long reidentified = rows("object_history.jsonl").stream()
                .filter(row -> row.optString("event_type").equals("heuristic_reidentified")).count();
        assertEquals(1, reidentified);
    }

    @Test
    public void invalidObservationsAreRefusedBeforeAnythingIsAppended() throws Exception {
        ObjectKnowledgeStore store = new ObjectKnowledgeStore(context, true);
        try {
            // left 400 exceeds right 200; the IOException wraps a cause carrying the message, and
            // no observation is counted afterwards.
            store.record(cup(1, new RectF(400, 100, 200, 300)), PROFILE, 640, 480, null, false);
            fail("inverted box accepted");
        } catch (IOException expected) {
            assertEquals("Bounding box observasi tidak valid", expected.getCause().getMessage());
        }
        assertEquals(0, store.observationCount());
        try {
            // A site id that is not a UUID is refused with the message on the IOException itself.
            store.applyCanonicalContext("bukan-uuid", "Gedung", UUID.randomUUID().toString(), "Ruang", null);
            fail("non-UUID site accepted");
        } catch (IOException expected) {
            assertEquals("Konteks enrollment KIM tidak valid", expected.getMessage());
        }
    }

    @Test
    public void olderInventoriesAreMigratedAndNewerOnesRefused() throws Exception {
        // mkdirs must create the folder, so no store has written here earlier in this test.
        assertTrue(root.mkdirs());
        // An inventory holding a schema 2 row and no schema_state.json is migrated from 2 to 4
        // just by opening the store.
        Files.write(new File(root, "observations.jsonl").toPath(), "{\"schema\":2}\n".getBytes(StandardCharsets.UTF_8));
        new ObjectKnowledgeStore(context, false);
        JSONObject migration = rows("schema_migrations.jsonl").get(0);
        assertEquals(2, migration.getInt("from_version"));
        assertEquals(4, migration.getInt("to_version"));
        String state = new String(Files.readAllBytes(new File(root, "schema_state.json").toPath()), StandardCharsets.UTF_8);
        assertEquals(4, new JSONObject(state).getInt("schema_version"));
        assertEquals(0, rows("sessions.jsonl").size());
        // A restart at version 4 logs no further migration.
        new ObjectKnowledgeStore(context, true);
        assertEquals(1, rows("schema_migrations.jsonl").size());
        // A stored version 5 is newer than 4, so the constructor fails with an
        // IllegalStateException whose cause names the version.
        Files.write(new File(root, "schema_state.json").toPath(), "{\"schema_version\":5}".getBytes(StandardCharsets.UTF_8));
        try {
            new ObjectKnowledgeStore(context, true);
            fail("newer inventory accepted");
        } catch (IllegalStateException expected) {
            assertEquals("Versi inventaris tidak didukung: 5", expected.getCause().getMessage());
        }
    }

    @Test
    public void canonicalContextKeepsOldIdsAsLegacyAndRebindsNewRows() throws Exception {
        ObjectKnowledgeStore store = new ObjectKnowledgeStore(context, true);
        // The site id written when the store was opened.
        String oldSite = new JSONObject(new String(Files.readAllBytes(new File(root, "inventory_context.json").toPath()),
                StandardCharsets.UTF_8)).getString("site_id");
        String site = UUID.randomUUID().toString();
        String room = UUID.randomUUID().toString();
        store.applyCanonicalContext(site, "Gedung A", room, "Ruang 1", "lantai-2");
        // Applying the same context again must neither add the new id nor repeat the old one in
        // legacy_site_ids.
        store.applyCanonicalContext(site, "Gedung A", room, "Ruang 1", "lantai-2");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(root, "inventory_context.json").toPath()),
                StandardCharsets.UTF_8));
        assertEquals(site, saved.getString("site_id"));
        assertEquals(1, saved.getJSONArray("legacy_site_ids").length());
        assertEquals(oldSite, saved.getJSONArray("legacy_site_ids").getString(0));
        store.record(cup(4, new RectF(10, 10, 60, 60)), PROFILE, 640, 480, null, false);
        // The next observation is stamped with the new room id.
        assertEquals(room, rows("observations.jsonl").get(0).getString("room_id"));
    }
}
